package fr.lorlerex.common.xmlquery;

import org.jdom2.Element;

public abstract class AsbtractSingleXMLQuery extends AbstractXMLQuery {

    private String xslFileName;

    /** {@inheritDoc} */
    @Override
    protected String getOrderedSQLTags() {
        return "params_sql,query,"+ // Wrapper closed elements
                "with,select,subselect,nested_select,set,from,where,complement,union,unionAll,groupby,orderby"; //Order relevant elements

    }

    /** {@inheritDoc} */
    @Override
    protected String getDTDFileName() {
        return "dtd/queryDefault.dtd";
    }

    /** {@inheritDoc} */
    @Override
    protected String getXSLFileName() {
        // Null until a subclass calls setXSLFileName.
        return xslFileName;
    }

    /**
     * <p>Setter for the field <code>xslFileName</code>.</p>
     *
     * @param xslFileName a {@link java.lang.String} object.
     */
    protected void setXSLFileName(String xslFileName) {
        this.xslFileName = xslFileName;
    }

    /** {@inheritDoc} */
    @Override
    public void manageRootElement() throws XMLQueryException {

        // Runs only when exactly one XML query document is loaded. With none or several, the
        // current document is left unchanged.
        if(getXmlQueryAsDocuments()!=null && getXmlQueryAsDocuments().size()==1) {
            Element root = getDocument().getRootElement();
            Element query = root.getChild(TAG_QUERY);
            // Detach root element to work on inner element 'query', for check and transformation
            getDocument().detachRootElement();
            // The serialized 'query' child is parsed again and replaces the current document.
            setDocument(getDocument(getReader(getXmlAsString(query)),TAG_QUERY));
        }
    }
}
