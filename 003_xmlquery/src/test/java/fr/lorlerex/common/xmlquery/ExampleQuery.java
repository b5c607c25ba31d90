/*
 * Shows a caller building SQL from an XML query whose text is produced by the stylesheet
 * example/query.xsl: main loads a query with one default parameter, adds a where clause, binds a
 * year to its placeholder, sets the sort column and prints the SQL.
 */
package fr.lorlerex.common.xmlquery;

/**
 * Example of a caller: a query whose SQL is written by its own XSL (example/query.xsl)
 */
public class ExampleQuery extends AsbtractSingleXMLQuery {

    public ExampleQuery() {
        setXSLFileName("example/query.xsl");
    }

    public static void main(String[] pArgs) throws XMLQueryException {
        ExampleQuery query = new ExampleQuery();
        // In the XML source &amp;zone is the text &zone, a placeholder that the param_sql value
        // 'NORTH' fills.
        query.setQuery("<query name=\"catches\">"
                + "<params_sql><param_sql name=\"zone\">'NORTH'</param_sql></params_sql>"
                + "<select>species</select><select>SUM(weight)</select><from>catch</from>"
                + "<where>zone = &amp;zone</where><groupby>species</groupby></query>");
        query.addWhere("<where>year = &amp;year</where>");
        // Fills the &year placeholder of the where clause added just before.
        query.bind("year", "2020");
        query.setSort("species");
        System.out.println(query.getSQLQueryAsString());
    }
}
