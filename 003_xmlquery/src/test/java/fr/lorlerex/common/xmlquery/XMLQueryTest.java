/*
 * Tests SQL built by ExampleQuery and transformations run by XSLProcessor. query() loads XML text
 * into a new ExampleQuery, file() writes a temporary file, and assertFails expects an
 * XMLQueryException whose message contains the given text. The cases cover binding of &name
 * placeholders, removal of a wrapper around a single query, clauses added by query name, injection
 * at a named point or a position, where groups, sorting, long in and not in lists, select counts,
 * and XSL transformations from text, files, paths, URLs and classpath names.
 */
package fr.lorlerex.common.xmlquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLQueryTest {

    /**
     * One default parameter, zone = 'NORTH', fills the &zone placeholder of the where clause.
     */
    private static final String QUERY = "<query name=\"catches\">"
            + "<params_sql><param_sql name=\"zone\">'NORTH'</param_sql></params_sql>"
            + "<select>species</select><from>catch</from><where>zone = &amp;zone</where></query>";

    /**
     * Writes $p, an equals sign and the root element's text, so <a>1</a> with no parameter gives
     * =1.
     */
    private static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:output method=\"text\"/><xsl:param name=\"p\"/>"
            + "<xsl:template match=\"/\"><xsl:value-of select=\"concat($p, '=', *)\"/></xsl:template></xsl:stylesheet>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ExampleQuery query(String pXml) throws XMLQueryException {
        ExampleQuery query = new ExampleQuery();
        query.setQuery(pXml);
        return query;
    }

    private File file(String pName, String pContent) throws Exception {
        File file = tmp.newFile(pName);
        Files.write(file.toPath(), pContent.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Fails when no exception is thrown; an exception of any other type propagates out of the
     * test.
     */
    private static void assertFails(String pMessagePart, Callable<?> pCall) throws Exception {
        try {
            pCall.call();
            fail("expected an XMLQueryException with " + pMessagePart);
        } catch (XMLQueryException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(pMessagePart));
        }
    }

    @Test
    public void queryFromStringFileOrUrlWithBoundValues() throws Exception {
        ExampleQuery query = query(QUERY);
        // A bound value replaces the param_sql default: 'SOUTH' instead of 'NORTH'.
        query.bind("zone", "'SOUTH'");
        assertEquals("SELECT species FROM catch WHERE zone = 'SOUTH'", query.getSQLQueryAsString());

        // a wrapper around a single query is removed, its params_sql are bound
        File file = file("query.xml", "<queries><params_sql><param_sql name=\"t\">catch</param_sql></params_sql>"
                + "<query name=\"q\"><select>a</select><from>&amp;t</from></query></queries>");
        // The same query read from a file and from its URL gives the same SQL, and its name comes
        // from the inner query.
        query.setQuery(file);
        assertEquals("q", query.getQueryName());
        assertEquals("SELECT a FROM catch", query.getSQLQueryAsString());
        query.setQuery(file.toURI().toURL());
        assertEquals("SELECT a FROM catch", query.getSQLQueryAsString());
    }

    @Test
    public void clausesAreAddedSortedAndValidated() throws Exception {
        ExampleQuery query = query(QUERY);
        query.addGroupBy("<groupby>species</groupby>");
        // A clause aimed at the name catches is added, while the one aimed at other is left out of
        // the SQL.
        query.addWhere("catches", "<where>year = 2020</where>");
        query.addWhere("other", "<where>never</where>");
        query.addSubSelect("<subselect>(SELECT COUNT(*) FROM vessel)</subselect>");
        query.addFrom("<from>species</from>");
        query.addSelect("catches", "<select>name</select>");
        // Added selects and subselects follow the existing select, an added from follows catch,
        // and the added where is joined with AND.
        assertEquals("SELECT species, name, (SELECT COUNT(*) FROM vessel) FROM catch, species"
                + " WHERE zone = 'NORTH' AND year = 2020 GROUP BY species", query.getSQLQueryAsString());

        // An element whose tag does not match the clause kind is refused when it is added.
        assertFails("Unexpected element : select", () -> {
            query.addSelect("<where>x</where>");
            return null;
        });

        ExampleQuery rejected = query(QUERY);
        rejected.addWhere("<where><between>1 and 2</between></where>");
        // The between element is accepted when added and only fails when the SQL is produced.
        assertFails("between", rejected::getSQLQueryAsString);
    }

    @Test
    public void queryIsInjectedAtNamedPointOrPosition() throws Exception {
        ExampleQuery query = query("<query><select>a</select><from>t</from><where>x = 1</where>"
                + "<injection name=\"filters\" type=\"where\"/><where>z = 3</where></query>");
        // VALUE becomes 2, the where lands at the filters point between x = 1 and z = 3, and the
        // from is added after t.
        query.injectQuery("<query><where>y = VALUE</where><from>u</from></query>", "VALUE", "2", "filters");
        // Injecting at position 0 puts both selects before a; the call returns 2 here.
        assertEquals(2, query.injectQuery(0, "<query><select>first</select><select>second</select></query>"));
        assertEquals("SELECT first, second, a FROM t, u WHERE x = 1 AND y = 2 AND z = 3", query.getSQLQueryAsString());

        // an injection point inside a subquery; the replaced text keeps the elements beside it
        ExampleQuery nested = query("<query><select>a</select><from>t</from><where>id in (<subquery><select>id</select>"
                + "<from>u</from><injection name=\"f\" type=\"where\"/></subquery>)</where></query>");
        nested.injectQuery("<query><where>y = VALUE AND <in field=\"k\">(1)</in></where></query>", "VALUE", "2", "f");
        // The in element is written as k in (1) in parentheses, joined to the text before it by
        // AND.
        assertEquals("SELECT a FROM t WHERE id in (SELECT id FROM u WHERE y = 2 AND(k in (1)))", nested.getSQLQueryAsString());
    }

    @Test
    public void sortGroupsAndLongInLists() throws Exception {
        ExampleQuery query = query("<query><select>id</select><from>catch</from>"
                + "<where group=\"north\">zone = 'N'</where><where group=\"north,south\">zone &lt;&gt; 'E'</where>"
                + "<where><in field=\"id\">&amp;ids</in></where><orderby direction=\"ASC\">id</orderby></query>");
        // setSort replaces the orderby id ASC, and the direction desc is written as DESC.
        query.setSort("zone");
        query.setSortDirection("desc");
        // With group north switched off, the clause whose group is only north is dropped, while
        // the one also in south is kept.
        query.setGroup("north", false);
        StringBuilder ids = new StringBuilder("1");
        for (int i = 2; i <= 2000; i++) {
            ids.append(',').append(i);
        }
        query.bind("ids", ids.toString());
        String sql = query.getSQLQueryAsString();

        assertTrue(sql.startsWith("SELECT id FROM catch WHERE zone <> 'E' AND (id in (1, 2, 3, "));
        assertTrue(sql.contains(", 950) or id in (951, "));
        assertTrue(sql.contains(", 1900) or id in (1901, "));
        assertTrue(sql.endsWith(", 2000)) ORDER BY zone DESC"));
        // 2000 values are split into lists of at most 950 (1 to 950, 951 to 1900, 1901 to 2000),
        // giving three in lists joined by or inside parentheses.
        assertEquals(3, sql.split(" in \\(").length - 1);

        // the sub-lists of a not in list all exclude their values
        ExampleQuery excluding = query("<query><select>id</select><from>catch</from><where><notin field=\"id\">&amp;ids</notin></where></query>");
        excluding.bind("ids", ids.toString());
        String excluded = excluding.getSQLQueryAsString();
        // For not in, the sub-lists are joined by and, so every value stays excluded.
        assertTrue(excluded.contains(", 950) and id not in (951, "));
        assertTrue(excluded.contains(", 1900) and id not in (1901, "));
    }

    @Test
    public void xslProcessorTransformsFromEverySource() throws Exception {
        File xsl = file("p.xsl", XSL);
        File xml = file("a.xml", "<a>1</a>");
        // The same stylesheet applies from a file, a path string and a URL.
        assertEquals("=1", XSLProcessor.processString(xml, xsl));
        assertEquals("=2", XSLProcessor.processString("<a>2</a>", xsl.getPath()));
        assertEquals("=3", XSLProcessor.processString("<a>3</a>", xsl.toURI().toURL()));
        URL resource = getClass().getClassLoader().getResource("example/query.xsl");
        // A name not found as a file is looked up on the classpath, giving the same result as the
        // resource's URL.
        assertEquals(XSLProcessor.processString("<query><select>b</select></query>", resource),
                XSLProcessor.processString("<query><select>b</select></query>", "example/query.xsl"));

        XSLProcessor processor = new XSLProcessor();
        processor.setXsl(xsl);
        processor.setParameter("p", "v");
        processor.setXmlAsString("<a>4</a>");
        // The parameter p set to v is passed to the stylesheet, giving v=4.
        assertEquals("v=4", processor.processString());
    }

    @Test
    public void xslProcessorErrors() throws Exception {
        File xsl = file("p.xsl", XSL);
        // A missing stylesheet, a missing XML file, malformed XML and a processor with no XML set
        // each fail with their own message.
        assertFails("File not found 'none.xsl'", () -> XSLProcessor.processString("<a/>", "none.xsl"));
        assertFails("XML file not found", () -> XSLProcessor.processString(new File("none.xml"), xsl));
        assertFails("Transformation error", () -> XSLProcessor.processString("<a>", xsl));
        XSLProcessor processor = new XSLProcessor();
        processor.setXsl(xsl);
        assertFails("XML is null", processor::processString);
    }

    @Test
    public void selectCounters() throws Exception {
        ExampleQuery query = query("<query name=\"outer\"><select>a</select><nested_select><query>"
                + "<select>b</select><select>c</select></query></nested_select><from>t</from></query>");
        assertEquals("outer", query.getQueryName());
        // getSelectCount counts the selects of nested queries too, giving 3, while the first level
        // holds only a.
        assertEquals(3, query.getSelectCount());
        assertEquals(1, query.getSelectCountFirstLevel());
    }
}
