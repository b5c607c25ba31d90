package fr.lorlerex.common.xmlquery;

import java.io.File;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;
import org.jdom2.filter.Filter;
import org.jdom2.filter.Filters;
import org.jdom2.util.IteratorIterable;

abstract public class AbstractXMLQuery extends XMLDocument {

    private static final Log LOG = LogFactory.getLog(AbstractXMLQuery.class);

    private static final String QUERY_SEPARATOR = "\n------------------------------------------------------";

    public static final String TAG_QUERY = "query";

    public static final String TAG_SUB_QUERY = "subquery";

    public static final String TAG_WITH = "with";

    public static final String TAG_SELECT = "select";

    public static final String TAG_SUB_SELECT = "subselect";

    public static final String TAG_NESTED_SELECT = "nested_select";

    public static final String TAG_UNION = "union";

    public static final String TAG_FROM = "from";

    public static final String TAG_WHERE = "where";

    public static final String TAG_IN = "in";

    public static final String TAG_NOT_IN = "notin";

    public static final String TAG_GROUP_BY = "groupby";

    public static final String TAG_ORDER_BY = "orderby";

    public static final String TAG_INJECTION = "injection";

    public static final String ATTR_NAME = "name";

    public static final String ATTR_ALIAS = "alias";

    public static final String ATTR_TYPE = "type";

    public static final String ATTR_GROUP = "group";

    public static final String ATTR_OPERATOR = "operator";

    public static final String TYPE_DATE = "date";

    public static final String TYPE_NUMBER = "number";

    public static final String TYPE_TEXT = "text";

    public static final String ASC_SORT_DIRECTION = "ASC";

    public static final String DESC_SORT_DIRECTION = "DESC";

    private static final String DEFAULT_SORT_DIRECTION = ASC_SORT_DIRECTION;

    private static final int MAX_NB_ELEMENT_IN_LIST = 950;

    public Map<String, String> sqlParameters = null;

    private String sortDirection = DEFAULT_SORT_DIRECTION;

    private String sort = null;

    private boolean sortActive = false;

    private Set<String> deactivatedGroups = null;

    private String name = null;

    abstract protected String getOrderedSQLTags();

    abstract protected String getDTDFileName();

    abstract protected String getXSLFileName();

    @Override
    protected void finalize() throws Throwable {
        reset();
        super.finalize();
    }

    private void reset() {
        sqlParameters = null;
        sortDirection = DEFAULT_SORT_DIRECTION;
        sort = null;
        sortActive = false;
        deactivatedGroups = null;
        name = null;
    }

    public Map<String, String> getSqlParameters() {
        return sqlParameters;
    }

    public void setSqlParameters(Map<String, String> sqlParameters) {
        this.sqlParameters = sqlParameters;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getSortDirection() {
        return sortDirection;
    }

    public void setSortDirection(String sortDirection) {
        this.sortDirection = sortDirection;
    }

    public Document getDocumentQuery() {
        return getDocument();
    }

    public void setQuery(String pXml) throws XMLQueryException {
        setQuery(pXml, true);
    }

    public void setQuery(URL pFileURL) throws XMLQueryException {
        setQuery(pFileURL, true);
    }

    public void setQuery(String pXml, boolean pManageRootElement) throws XMLQueryException {
        setQuery(getReader(pXml), pManageRootElement);
    }

    public void setQuery(File pQueryFile) throws XMLQueryException {
        setQuery(pQueryFile, true);
    }

    public void setQuery(File pQueryFile, boolean pManageRootElement) throws XMLQueryException {
        setQuery(getReader(pQueryFile), pManageRootElement);
    }

    /**
     * Ajout du corps de la requête (select,from,where,groupby,orderby)
     * 
     * @param fileURL URL du fichier contenant la requête
     * @throws XMLQueryException
     */
    public void setQuery(URL fileURL, boolean pManageRootElement) throws XMLQueryException {
        setXml(fileURL);
        setQName(getQueryName());
        if (pManageRootElement) {
            manageRootElement();
        }
    }

    /**
     * Ajout du corps de la requête (select,from,where,groupby,orderby)
     * 
     * @param reader Objet de lecture du contenu XML de la requête
     * @throws XMLQueryException
     */
    private void setQuery(Reader reader, boolean pManageRootElement) throws XMLQueryException {
        setXml(reader);
        setQName(getQueryName());
        if (pManageRootElement) {
            manageRootElement();
        }
    }

    abstract public void manageRootElement() throws XMLQueryException;

    /**
     * Ajout de clause select
     * 
     * @param pXmlFile
     * @throws XMLQueryException
     */
    public void addSelect(File pXmlFile) throws XMLQueryException {
        addSelect(null, getReader(pXmlFile), false);
    }

    /**
     * Ajout de clause select
     * 
     * @param pXmlFileURL
     * @throws XMLQueryException
     */
    public void addSelect(URL pXmlFileURL) throws XMLQueryException {
        addSelect(null, getReader(pXmlFileURL), false);
    }

    /**
     * Ajout de clause select
     * 
     * @param pXmlFilter
     * @throws XMLQueryException
     */
    public void addSelect(String pXmlFilter) throws XMLQueryException {
        addSelect(null, getReader(pXmlFilter), false);
    }

    /**
     * Ajout de clause subselect
     * 
     * @param pXmlFile
     * @throws XMLQueryException
     */
    public void addSubSelect(File pXmlFile) throws XMLQueryException {
        addSelect(null, getReader(pXmlFile), true);
    }

    /**
     * Ajout de clause subselect
     * 
     * @param pXmlFileURL
     * @throws XMLQueryException
     */
    public void addSubSelect(URL pXmlFileURL) throws XMLQueryException {
        addSelect(null, getReader(pXmlFileURL), true);
    }

    /**
     * Ajout de clause subselect
     * 
     * @param pXmlFilter
     * @throws XMLQueryException
     */
    public void addSubSelect(String pXmlFilter) throws XMLQueryException {
        addSelect(null, getReader(pXmlFilter), true);
    }

    /**
     * Ajout de clause select
     * 
     * @param pQueryName nom de la requête cible
     * @param pXmlFile
     * @throws XMLQueryException
     */
    public void addSelect(String pQueryName, File pXmlFile) throws XMLQueryException {
        addSelect(pQueryName, getReader(pXmlFile), false);
    }

    /**
     * Ajout de clause select
     * 
     * @param pQueryName nom de la requête cible
     * @param pXmlFileURL
     * @throws XMLQueryException
     */
    public void addSelect(String pQueryName, URL pXmlFileURL) throws XMLQueryException {
        addSelect(pQueryName, getReader(pXmlFileURL), false);
    }

    /**
     * Ajout de clause select
     * 
     * @param pQueryName nom de la requête cible
     * @param pXmlFilter
     * @throws XMLQueryException
     */
    public void addSelect(String pQueryName, String pXmlFilter) throws XMLQueryException {
        addSelect(pQueryName, getReader(pXmlFilter), false);
    }

    /**
     * Ajout de clause subselect
     * 
     * @param pQueryName nom de la requête cible
     * @param pXmlFile
     * @throws XMLQueryException
     */
    public void addSubSelect(String pQueryName, File pXmlFile) throws XMLQueryException {
        addSelect(pQueryName, getReader(pXmlFile), true);
    }

    /**
     * Ajout de clause subselect
     * 
     * @param pQueryName nom de la requête cible
     * @param pXmlFileURL
     * @throws XMLQueryException
     */
    public void addSubSelect(String pQueryName, URL pXmlFileURL) throws XMLQueryException {
        addSelect(pQueryName, getReader(pXmlFileURL), true);
    }

    /**
     * Ajout de clause subselect
     * 
     * @param pQueryName nom de la requête cible
     * @param pXmlFilter
     * @throws XMLQueryException
     */
    public void addSubSelect(String pQueryName, String pXmlFilter) throws XMLQueryException {
        addSelect(pQueryName, getReader(pXmlFilter), true);
    }

    /**
     * Ajout de clause select
     * 
     * @param pQueryName nom de la requête cible ou null si pas de restriction
     * @param pXmlReader
     * @throws XMLQueryException
     */
    private void addSelect(String pQueryName, Reader pXmlReader, boolean sub) throws XMLQueryException {

        sortActive = true;

        String tag;
        if (sub) {
            tag = TAG_SUB_SELECT;
        } else {
            tag = TAG_SELECT;
        }

        Element queryRootElement = getFirstQueryTag();

        Document documentSelect = getDocument(pXmlReader, tag);
        Element selectElement = documentSelect.getRootElement();
        testElement(selectElement, tag);

        if (pQueryName == null) {
            queryRootElement.addContent(selectElement.detach());
        } else {
            Filter<Element> filter = new ElementFilter(TAG_QUERY);
            filter = (Filter) filter.or(new ElementFilter(TAG_SUB_QUERY));
            IteratorIterable<Element> descendants = queryRootElement.getDescendants(filter);
            List<Element> queries = new ArrayList<Element>();
            queries.add(queryRootElement);
            while (descendants.hasNext()) {
                Element queryElement = descendants.next();
                queries.add(queryElement);
            }

            for (Element query : queries) {
                if (pQueryName.equals(query.getAttributeValue(ATTR_NAME))) {
                    query.addContent(selectElement.clone());
                }
            }
        }
    }

    /**
     * Ajout de clause FROM
     * 
     * @param pXmlFile
     * @throws XMLQueryException
     */
    public void addFrom(File pXmlFile) throws XMLQueryException {
        addFrom(getReader(pXmlFile));
    }

    /**
     * Ajout de clause FROM
     * 
     * @param pXmlFileURL
     * @throws XMLQueryException
     */
    public void addFrom(URL pXmlFileURL) throws XMLQueryException {
        addFrom(getReader(pXmlFileURL));
    }

    /**
     * Ajout de clause FROM a la fin de la requête par défaut
     * 
     * @param pXmlFile
     * @param pTag - injection dans une query ou dans une subquery
     * @param pAttributeName
     * @param pAttributeValue
     * @throws XMLQueryException
     */
    public void addFrom(File pXmlFile, String pTag, String pAttributeName, String pAttributeValue) throws XMLQueryException {
        addFrom(getReader(pXmlFile), pTag, pAttributeName, pAttributeValue);
    }

    /**
     * Ajout de clause FROM
     * 
     * @param pXmlFileURL
     * @param pTag - injection dans une query ou dans une subquery
     * @param pAttributeName
     * @param pAttributeValue
     * @throws XMLQueryException
     */
    public void addFrom(URL pXmlFileURL, String pTag, String pAttributeName, String pAttributeValue) throws XMLQueryException {
        addFrom(getReader(pXmlFileURL), pTag, pAttributeName, pAttributeValue);
    }

    /**
     * Ajout de clause FROM
     * 
     * @param pXmlFilter
     * @throws XMLQueryException
     */
    public void addFrom(String pXmlFilter) throws XMLQueryException {
        addFrom(getReader(pXmlFilter));
    }

    /**
     * Ajout de clause FROM a la fin de la requête
     * 
     * @param pXmlReader
     * @throws XMLQueryException
     */
    private void addFrom(Reader pXmlReader) throws XMLQueryException {
        addFrom(pXmlReader, TAG_QUERY, null, null);
    }

    /**
     * Ajout de clause FROM
     * 
     * @param pXmlReader
     * @param pTag - injection dans une query ou dans une subquery
     * @param pAttributeName
     * @param pAttributeValue
     * @throws XMLQueryException
     */
    private void addFrom(Reader pXmlReader, String pTag, String pAttributeName, String pAttributeValue) throws XMLQueryException {

        sortActive = true;

        Element oTagElement = getFirstTag(getDocument().getRootElement(), pTag, pAttributeName, pAttributeValue);

        Document documentFrom = getDocument(pXmlReader, TAG_FROM);
        Element fromElement = documentFrom.getRootElement();
        testElement(fromElement, TAG_FROM);

        oTagElement.addContent(fromElement.detach());
    }

    /**
     * Ajout de filtres
     * 
     * @param pFilterFile
     * @throws XMLQueryException
     */
    public void addWhere(File pFilterFile) throws XMLQueryException {
        addWhere(null, getReader(pFilterFile));
    }

    /**
     * Ajout de filtres
     * 
     * @param pFilterFileURL
     * @throws XMLQueryException
     */
    public void addWhere(URL pFilterFileURL) throws XMLQueryException {
        addWhere(null, getReader(pFilterFileURL));
    }

    /**
     * Ajout de filtres
     * 
     * @param pXmlFilter
     * @throws XMLQueryException
     */
    public void addWhere(String pXmlFilter) throws XMLQueryException {
        addWhere(null, getReader(pXmlFilter));
    }

    /**
     * Ajout de filtres
     * 
     * @param pQueryName nom de la requête cible
     * @param pFilterFile
     * @throws XMLQueryException
     */
    public void addWhere(String pQueryName, File pFilterFile) throws XMLQueryException {
        addWhere(pQueryName, getReader(pFilterFile));
    }

    /**
     * Ajout de filtres
     * 
     * @param pQueryName nom de la requête cible
     * @param pFilterFileURL
     * @throws XMLQueryException
     */
    public void addWhere(String pQueryName, URL pFilterFileURL) throws XMLQueryException {
        addWhere(pQueryName, getReader(pFilterFileURL));
    }

    /**
     * Ajout de filtres
     * 
     * @param pQueryName nom de la requête cible
     * @param pXmlFilter
     * @throws XMLQueryException
     */
    public void addWhere(String pQueryName, String pXmlFilter) throws XMLQueryException {
        addWhere(pQueryName, getReader(pXmlFilter));
    }

    /**
     * Ajout de filtres
     * 
     * @param pQueryName nom de la requête cible ou null si pas de restriction
     * @param pXmlReader
     * @throws XMLQueryException
     */
    private void addWhere(String pQueryName, Reader pXmlReader) throws XMLQueryException {

        sortActive = true;

        Document documentFilter = getDocument(pXmlReader, TAG_WHERE);
        Element whereElement = documentFilter.getRootElement();
        testElement(whereElement, TAG_WHERE);

        Element queryRootElement = getFirstQueryTag();

        if (pQueryName == null) {
            queryRootElement.addContent(whereElement.detach());
        } else {
            Filter<Element> filter = new ElementFilter(TAG_QUERY);
            filter = (Filter) filter.or(new ElementFilter(TAG_SUB_QUERY));
            IteratorIterable<Element> descendants = queryRootElement.getDescendants(filter);
            List<Element> queries = new ArrayList<>();
            queries.add(queryRootElement);
            while (descendants.hasNext()) {
                Element queryElement = descendants.next();
                queries.add(queryElement);
            }

            for (Element query : queries) {
                if (pQueryName.equals(query.getAttributeValue(ATTR_NAME))) {
                    query.addContent(whereElement.clone());
                }
            }
        }
    }

    /**
     * Ajout de la clause groupby
     * 
     * @param pXmlFile
     * @throws XMLQueryException
     */
    public void addGroupBy(File pXmlFile) throws XMLQueryException {
        addGroupBy(getReader(pXmlFile));
    }

    /**
     * Ajout de la clause groupby
     * 
     * @param pXmlFileURL
     * @throws XMLQueryException
     */
    public void addGroupBy(URL pXmlFileURL) throws XMLQueryException {
        addGroupBy(getReader(pXmlFileURL));
    }

    /**
     * Ajout de la clause groupby
     * 
     * @param pXmlFilter
     * @throws XMLQueryException
     */
    public void addGroupBy(String pXmlFilter) throws XMLQueryException {
        addGroupBy(getReader(pXmlFilter));
    }

    /**
     * Ajout de la clause groupby
     * 
     * @param pXmlReader
     * @throws XMLQueryException
     */
    private void addGroupBy(Reader pXmlReader) throws XMLQueryException {

        sortActive = true;

        Element queryElement = getFirstQueryTag();

        Document documentFilter = getDocument(pXmlReader, TAG_GROUP_BY);
        Element groupByElement = documentFilter.getRootElement();
        testElement(groupByElement, TAG_GROUP_BY);

        queryElement.addContent(groupByElement.detach());
    }

    /**
     * Ajout d'une injection de requete
     * 
     * @param pXmlFile
     * @throws XMLQueryException
     */
    public void injectQuery(File pXmlFile) throws XMLQueryException {
        injectQuery(getReader(pXmlFile), null, null, null);
    }

    /**
     * Ajout d'une injection de requete
     * 
     * @param pXmlFileURL
     * @throws XMLQueryException
     */
    public void injectQuery(URL pXmlFileURL) throws XMLQueryException {
        injectQuery(getReader(pXmlFileURL), null, null, null);
    }

    /**
     * Ajout d'une injection de requete
     * 
     * @param pXmlFilter
     * @throws XMLQueryException
     */
    public void injectQuery(String pXmlFilter) throws XMLQueryException {
        injectQuery(getReader(pXmlFilter), null, null, null);
    }

    /**
     * Ajout d'une injection de requete
     * 
     * @param pXmlFile
     * @param injectionPointName Nom du point d'injection
     * @throws XMLQueryException
     */
    public void injectQuery(File pXmlFile, String injectionPointName) throws XMLQueryException {
        injectQuery(getReader(pXmlFile), null, null, injectionPointName);
    }

    /**
     * Ajout d'une injection de requete
     * 
     * @param pXmlFileURL
     * @param injectionPointName Nom du point d'injection
     * @throws XMLQueryException
     */
    public void injectQuery(URL pXmlFileURL, String injectionPointName) throws XMLQueryException {
        injectQuery(getReader(pXmlFileURL), null, null, injectionPointName);
    }

    /**
     * Ajout d'une injection de requete
     * 
     * @param pXmlFilter
     * @param injectionPointName Nom du point d'injection
     * @throws XMLQueryException
     */
    public void injectQuery(String pXmlFilter, String injectionPointName) throws XMLQueryException {
        injectQuery(getReader(pXmlFilter), null, null, injectionPointName);
    }

    /**
     * Ajout d'une injection de requete
     * 
     * @param pXmlFile
     * @param pattern expression remplacee dans la requete injectee
     * @param replacement valeur de remplacement
     * @throws XMLQueryException
     */
    public void injectQuery(File pXmlFile, String pattern, String replacement) throws XMLQueryException {
        injectQuery(getReader(pXmlFile), pattern, replacement, null);
    }

    /**
     * Ajout d'une injection de requete
     * 
     * @param pXmlFileURL
     * @param pattern expression remplacee dans la requete injectee
     * @param replacement valeur de remplacement
     * @throws XMLQueryException
     */
    public void injectQuery(URL pXmlFileURL, String pattern, String replacement) throws XMLQueryException {
        injectQuery(getReader(pXmlFileURL), pattern, replacement, null);
    }

    /**
     * Ajout d'une injection de requete
     * 
     * @param pXmlFilter
     * @param pattern expression remplacee dans la requete injectee
     * @param replacement valeur de remplacement
     * @throws XMLQueryException
     */
    public void injectQuery(String pXmlFilter, String pattern, String replacement) throws XMLQueryException {
        injectQuery(getReader(pXmlFilter), pattern, replacement, null);
    }

    /**
     * Ajout d'une injection de requete
     * 
     * @param pXmlFile
     * @param pattern expression remplacee dans la requete injectee
     * @param replacement valeur de remplacement
     * @param injectionPointName Nom du point d'injection
     * @throws XMLQueryException
     */
    public void injectQuery(File pXmlFile, String pattern, String replacement, String injectionPointName) throws XMLQueryException {
        injectQuery(getReader(pXmlFile), pattern, replacement, injectionPointName);
    }

    /**
     * Ajout d'une injection de requete
     * 
     * @param pXmlFileURL
     * @param pattern expression remplacee dans la requete injectee
     * @param replacement valeur de remplacement
     * @param injectionPointName Nom du point d'injection
     * @throws XMLQueryException
     */
    public void injectQuery(URL pXmlFileURL, String pattern, String replacement, String injectionPointName) throws XMLQueryException {
        injectQuery(getReader(pXmlFileURL), pattern, replacement, injectionPointName);
    }

    /**
     * Ajout d'une injection de requete
     * 
     * @param pXmlFilter
     * @param pattern expression remplacee dans la requete injectee
     * @param replacement valeur de remplacement
     * @param injectionPointName Nom du point d'injection
     * @throws XMLQueryException
     */
    public void injectQuery(String pXmlFilter, String pattern, String replacement, String injectionPointName) throws XMLQueryException {
        injectQuery(getReader(pXmlFilter), pattern, replacement, injectionPointName);
    }

    /**
     * Ajout d'une injection de requete
     * 
     * @param pXmlReader Le contenu xml de la requete
     * @param pattern expression remplacee dans la requete injectee
     * @param replacement valeur de remplacement
     * @param injectionPointName Nom du point d'injection
     * @throws XMLQueryException
     */
    private void injectQuery(Reader pXmlReader, String pattern, String replacement,
                             String injectionPointName) throws XMLQueryException {

        sortActive = true;

        Element oQueryElement = getFirstQueryTag();
        Document oSupplementQueryRoot = getDocument(pXmlReader, TAG_QUERY);
        Element oSupplementQueryElement = oSupplementQueryRoot.getRootElement();
        testElement(oSupplementQueryElement, TAG_QUERY);

        if (pattern != null && replacement != null) {

            replaceAllBindings(oSupplementQueryElement, pattern, replacement);

        }

        int nPosition = 0;
        Element oInjectionPoint = injectionPointName != null ? getFirstTag(oQueryElement, TAG_INJECTION, ATTR_NAME, injectionPointName) : null;
        if (oInjectionPoint != null) {
            nPosition = oInjectionPoint.getParentElement().indexOf(oInjectionPoint);
        }
        List<Content> oChildContents = oSupplementQueryElement.getContent();
        while (oChildContents.size() > 0) {
            Content oChildContent = oChildContents.get(0);
            if (oInjectionPoint != null &&
                    oChildContent instanceof Element &&
                    oInjectionPoint.getAttributeValue(ATTR_TYPE).equalsIgnoreCase(((Element) oChildContent).getName())) {
                oInjectionPoint.getParentElement().addContent(nPosition, oChildContent.detach());
                nPosition++;
            } else {
                oQueryElement.addContent(oChildContent.detach());
            }
        }
    }

    /**
     * Replaces all occurrences of pattern by replacement in the attributes and texts of all elements of the query.
     * 
     * @param pattern regular expression to replace
     * @param replacement replacement value
     */
    public void replaceAllBindings(String pattern, String replacement) {
        replaceAllBindings(this.getDocument().getRootElement(), pattern, replacement);
    }

    /**
     * Replaces recursively all occurrences of pattern by replacement in the attributes and texts of an element and
     * its children.
     * 
     * @param element current element.
     * @param pattern regular expression to replace
     * @param replacement replacement value
     */
    public void replaceAllBindings(Element element, String pattern, String replacement) {

        element.getAttributes().forEach(attribute -> {
            if (Pattern.compile(pattern).matcher(attribute.getValue()).find()) {
                attribute.setValue(attribute.getValue().replaceAll(pattern, replacement));
            }
        });

        element.getContent(Filters.text()).forEach(text -> {
            if (Pattern.compile(pattern).matcher(text.getText()).find()) {
                text.setText(text.getText().replaceAll(pattern, replacement));
            }
        });

        element.getChildren().forEach(child -> replaceAllBindings(child, pattern, replacement));
    }

    // TODO >> ajouter subquery
    /**
     * Ajout d'une injection de requete
     * 
     * @param pPosition Position d'injection de la requete
     * @param pXmlFile
     * @throws XMLQueryException
     */
    public int injectQuery(int pPosition, File pXmlFile) throws XMLQueryException {
        return injectQuery(pPosition, getReader(pXmlFile));
    }

    /**
     * Ajout d'une injection de requete
     * 
     * @param pPosition Position d'injection de la requete
     * @param pXmlFilter
     * @throws XMLQueryException
     */
    public int injectQuery(int pPosition, String pXmlFilter) throws XMLQueryException {
        return injectQuery(pPosition, getReader(pXmlFilter));
    }

    /**
     * Ajout d'une injection de requete a une position donnee
     * 
     * @param pPosition Position d'injection de la requete
     * @param pXmlReader Le contenu xml de la requete
     * @return la position suivant le dernier contenu injecte
     * @throws XMLQueryException
     */
    private int injectQuery(int pPosition, Reader pXmlReader) throws XMLQueryException {

        sortActive = true;

        Element oQueryElement = getFirstQueryTag();
        Document oSupplementQueryRoot = getDocument(pXmlReader, TAG_QUERY);
        Element oSupplementQueryElement = oSupplementQueryRoot.getRootElement();
        testElement(oSupplementQueryElement, TAG_QUERY);
        List<Content> oChildContents = oSupplementQueryElement.getContent();
        int nPosition = pPosition;
        while (oChildContents.size() > 0) {
            Content oChildContent = oChildContents.get(0);
            oQueryElement.addContent(nPosition, oChildContent.detach());
            nPosition++;
        }
        return nPosition;
    }

    /**
     * Obtention de la requete sous forme de texte
     * 
     * @return texte de la requete
     * @throws XMLQueryException
     */
    public String getXmlQueryAsString() throws XMLQueryException {
        return getXmlAsString();
    }

    /**
     * Obtention de la requete sous forme de documents
     * 
     * @return un document par balise query fille de la racine
     * @throws XMLQueryException
     */
    public List<Document> getXmlQueryAsDocuments() throws XMLQueryException {

        List<Document> queryAsDocumentList = new ArrayList<>();

        Document document = getDocument(getReader(getXmlQueryAsString()));
        Element root = document.getRootElement();
        List<Element> queryList = root.getChildren(TAG_QUERY);

        for (Element queryElement : queryList) {
            Document query = getDocument(getReader(getXmlAsString(queryElement)), TAG_QUERY);
            queryAsDocumentList.add(query);
        }

        return queryAsDocumentList;
    }

    /**
     * Ajout d'un parametre de bind de la requete SQL
     * 
     * le parametre (&nom) est remplacé par sa valeur dans le texte de la requête SQL
     * 
     * @param pName nom du parametre
     * @param pValue valeur du parametre
     * @throws XMLQueryException
     */
    public void bind(String pName, String pValue) throws XMLQueryException {
        if (sqlParameters == null) {
            sqlParameters = new HashMap<>();
        }
        sqlParameters.put(pName, pValue);
    }

    public String getSQLQueryAsString() throws XMLQueryException {

        /*
         * Filtrage des groupes inactifs
         */
        filterDeactivatedGroups();

        /*
         * Tri du contenu XML selon un ordre particulier
         */
        if (sortActive) {
            sortXml();
        }

        /*
         * Validation du contenu XML
         */
        validate();

        /*
         * Tri SQL
         */
        sortSQL();

        /*
         * Découpage des listes longues
         */
        splitInList();

        String xmlQuery = getXmlQueryAsString();

        String xslFileName = getXSLFileName();
        String sqlQuery;

        if (!new File(xslFileName).exists()) {
            URL urlXSL = getClass().getClassLoader().getResource(xslFileName);
            sqlQuery = XSLProcessor.processString(xmlQuery, urlXSL);
        } else {
            sqlQuery = XSLProcessor.processString(xmlQuery, xslFileName);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Query initialization :%s\n%s%s", QUERY_SEPARATOR, sqlQuery, QUERY_SEPARATOR));
        }
        if (sqlParameters != null) {
            StringBuilder buffer = new StringBuilder(sqlQuery);
            Set<String> parametersSet = sqlParameters.keySet();
            String[] parameters = parametersSet.toArray(new String[0]);

            // tri des parametres, parcourus en ordre inverse : un param contenu
            // dans un autre param est remplace apres celui-ci
            Arrays.sort(parameters);

            for (int i = parameters.length - 1; i >= 0; i--) {
                String name = parameters[i];
                String param = "&" + name;
                boolean debugLog = LOG.isDebugEnabled();
                int indexDeb = buffer.indexOf(param);
                while (indexDeb != -1) {
                    int indexFin = indexDeb + param.length();
                    String str = sqlParameters.get(name);
                    buffer.replace(indexDeb, indexFin, str);
                    if (debugLog) {
                        LOG.debug(String.format("Replace parameter &%s by %s", name, str));
                        debugLog = false;
                    }
                    // la recherche reprend apres la valeur : une valeur contenant &nom n'est pas remplacee de nouveau
                    indexDeb = buffer.indexOf(param, indexDeb + str.length());
                }
            }
            sqlQuery = buffer.toString();
        }
        return sqlQuery;
    }

    /**
     * Trie le document selon un ordre particulier
     */
    private void sortXml() {
        ElementComparator cmp = new ElementComparator(Arrays.asList(getOrderedSQLTags().split(",")));
        Element root = getDocument().getRootElement();
        sortXmlTags(root, cmp);
    }

    /**
     * Trie les enfants d'une balise et ceux de leurs sous balises selon un ordre particulier
     * 
     * @param element balise source
     * @param cmp Comparator définissant l'ordre de tri des balises
     */
    private void sortXmlTags(Element element, ElementComparator cmp) {
        List<Element> oChildren = element.getChildren();
        List<Element> oNewChildren = new ArrayList<>();

        while (oChildren.size() > 0) {
            Element oChildElement = oChildren.remove(0);

            if (oChildElement.getName().equalsIgnoreCase(TAG_INJECTION)) {
                // cas injection non residuelle, dans ce cas on enleve le noeud
                continue;
            }

            if (oChildElement.getName().equalsIgnoreCase(TAG_QUERY) ||
                oChildElement.getName().equalsIgnoreCase(TAG_SUB_QUERY) ||
                oChildElement.getName().equalsIgnoreCase(TAG_UNION) ||
                oChildElement.getName().equalsIgnoreCase(TAG_WITH)) {
                sortXmlTags(oChildElement, cmp);
            }
            oNewChildren.add(oChildElement);
        }

        oNewChildren.sort(cmp);

        element.removeContent();
        element.addContent(oNewChildren);

    }

    @Override
    public void validate() throws XMLQueryException {

        // Contrôle de la structure générale du contenu XML de la requête
        super.validate();

        // Contrôle du contenu XML de la requête selon une DTD
        String dtdFileName = getDTDFileName();
        if (StringUtils.isNotBlank(dtdFileName)) {

            // Recherche de la requête XML
            String xmlQuery = getXmlAsString();

            File dtdFile = new File(dtdFileName);
            if (dtdFile.exists()) {
                XMLValidator.validateDtd(getReader(xmlQuery), dtdFile);
            } else {
                URL urlDTD = this.getClass().getClassLoader().getResource(dtdFileName);
                if (urlDTD == null) {
                    throw new XMLQueryException(String.format("resource '%s' not found", dtdFileName));
                }
                XMLValidator.validateDtd(getReader(xmlQuery), urlDTD.toString());
            }
        }
    }

    /**
     * Supprime la balise XML si tous ses groupes sont des groupes inactifs
     */
    protected void filterDeactivatedGroups() {
        if (CollectionUtils.isNotEmpty(deactivatedGroups)) {
            final Element root = getDocument().getRootElement();
            final IteratorIterable<Element> descendants = root.getDescendants(new ElementFilter());
            List<Element> elementsToDeactivate = new ArrayList<>();

            while (descendants.hasNext()) {
                Element element = descendants.next();
                String groupName = element.getAttributeValue(ATTR_GROUP);
                if (groupName != null) {
                    StringTokenizer tokenizer = new StringTokenizer(groupName, ",");
                    boolean deactivate = true;
                    while (tokenizer.hasMoreTokens() && deactivate) {
                        groupName = tokenizer.nextToken();
                        deactivate = deactivatedGroups.contains(groupName);
                    }
                    if (deactivate) {
                        elementsToDeactivate.add(element);
                    }
                }
            }
            for (Element element : elementsToDeactivate) {
                element.detach();
            }
        }
    }

    @Override
    protected void init() throws XMLQueryException {

        reset();
        Element oQueryRoot = getDocumentQuery().getRootElement();
        Element oParamsElement = oQueryRoot.getChild("params_sql");
        if (oParamsElement != null) {
            List<Element> oParams = oParamsElement.getChildren("param_sql");
            for (Element oParam : oParams) {
                bind(oParam.getAttributeValue(ATTR_NAME), oParam.getText());
            }
            oQueryRoot.removeChild("params_sql");
        }
        super.init();
    }

    private void sortSQL() throws XMLQueryException {
        testQuery();
        if (sort != null && sort.trim().length() > 0) {
            Element queryRootElement = getDocument().getRootElement();
            queryRootElement.removeChildren(TAG_ORDER_BY);
            Element orderbyElement = new Element(TAG_ORDER_BY);
            orderbyElement.setAttribute("direction", sortDirection.toUpperCase());
            orderbyElement.setText(sort);
            queryRootElement.addContent(orderbyElement);
        }
    }

    /**
     * Splits each in / notin list bound by a parameter (&listName) into sub-lists of at most
     * MAX_NB_ELEMENT_IN_LIST values (&listName01, &listName02, ...) joined by "or field in" ("and field not in" for a
     * notin list), since an Oracle request
     * cannot contain more than 1000 items in a list.
     */
    private void splitInList() throws XMLQueryException {

        // Recherche de la balise QUERY racine
        Element oQueryRoot = getDocumentQuery().getRootElement();
        // Recherche des balises IN et NOT IN
        Filter<Element> oFilter = new ElementFilter(TAG_IN);
        oFilter = (Filter) oFilter.or(new ElementFilter(TAG_NOT_IN));
        IteratorIterable<Element> oDescendants = oQueryRoot.getDescendants(oFilter);
        List<Element> oDescendantElements = new ArrayList<>();
        while (oDescendants.hasNext()) {
            Element element = oDescendants.next();
            // the in contains either link or value
            int childrenCount = element.getChildren().size();
            final String value = element.getValue();
            if (childrenCount == 0 && value.startsWith("&")) {
                oDescendantElements.add(element);
            }
        }

        // Boucle sur les balise IN et NOT IN trouvées
        for (Element oDescendantElement : oDescendantElements) {

            String field = oDescendantElement.getAttributeValue("field");
            String oListName = oDescendantElement.getValue();
            oListName = oListName.substring(1); // delete the &

            String oListValueAsString = sqlParameters.get(oListName);
            List<String> oListValue = Arrays.asList(oListValueAsString.split(","));
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("The list &%s has %s values", oListName, oListValue.size()));
            }
            oDescendantElement.removeContent();

            int limit = MAX_NB_ELEMENT_IN_LIST;

            // example
            // an list with 2493 items must be ceiling in 3 sub list
            // 2493 / 950 = 2,62 sub lists
            int subListCount = (int) Math.ceil(oListValue.size() / (double) limit);
            int firstIndex = 0;
            int lastIndex = limit;
            int subListCounter = 0;
            while (subListCounter < subListCount) {

                if (lastIndex >= oListValue.size()) {
                    lastIndex = oListValue.size();
                }
                List<String> subListValue = oListValue.subList(firstIndex, lastIndex);
                String subListValueAsString = subListValue.toString();

                String suffix;
                if (subListCounter + 1 < 10) {
                    suffix = "0" + (subListCounter + 1);
                } else {
                    suffix = String.valueOf(subListCounter + 1);
                }
                // add the link
                String subListName = oListName + suffix;
                oDescendantElement.addContent("(&" + subListName + ") \n");
                // don't add the link if it's the last in

                if (subListCounter < subListCount - 1) {
                    oDescendantElement.addContent("\t");
                    oDescendantElement.addContent(TAG_NOT_IN.equals(oDescendantElement.getName()) ? " and " + field + " not in " : " or " + field + " in ");
                }
                // add the subList to parameters
                sqlParameters.put(subListName, subListValueAsString.substring(1, subListValueAsString.length() - 1));
                firstIndex += limit;
                lastIndex += limit;
                subListCounter++;
            }

        }
    }

    public void setGroup(String groupName, boolean active) {
        if (deactivatedGroups == null) {
            deactivatedGroups = new HashSet<>();
        }
        if (active) {
            deactivatedGroups.remove(groupName);
        } else {
            deactivatedGroups.add(groupName);
        }
    }

    @Override
    protected void testElement(Element pElement, String pName) throws XMLQueryException {
        if (pElement == null ||
                !pElement.getName().equals(pName)) {
            throw new XMLQueryException("Unexpected element : " + pName);
        }
    }

    protected void testQuery() throws XMLQueryException {
        testXml();
    }

    public String getQueryName() throws XMLQueryException {
        testQuery();
        Element queryElement = getDocumentQuery().getRootElement();
        return queryElement.getAttributeValue(ATTR_NAME);
    }

    public int getSelectCount() throws XMLQueryException {
        testQuery();
        int selectCount = 0;
        Element queryElement = getDocumentQuery().getRootElement();
        selectCount += queryElement.getChildren(TAG_SELECT).size();
        List<Element> nestedSelectElements = queryElement.getChildren(TAG_NESTED_SELECT);
        for (Element nestedSelectElement : nestedSelectElements) {
            queryElement = nestedSelectElement.getChild(TAG_QUERY);
            selectCount += queryElement.getChildren(TAG_SELECT).size();
        }
        return selectCount;
    }

    public int getSelectCountFirstLevel() throws XMLQueryException {
        testQuery();
        Element queryElement = getDocumentQuery().getRootElement();
        return queryElement.getChildren(TAG_SELECT).size();
    }

    public String getQName() {
        return name;
    }

    public void setQName(String name) {
        this.name = name;
    }

    /**
     * Retourne la premiere balise descendante de l'élément racine qui correspond aux criteres de nom de balise, de
     * nom d'attribut et de valeur d'attribut
     * 
     * @param pTag nom de la balise
     * @param pAttributeName
     * @param pAttributeValue valeur d'attribut
     * @return element
     */
    public Element getFirstTag(String pTag, String pAttributeName, String pAttributeValue) {
        return getFirstTag(getDocument().getRootElement(), pTag, pAttributeName, pAttributeValue);
    }

    /**
     * Retourne la premiere balise descendante d'un élément qui correspond aux criteres de nom de balise, de nom
     * d'attribut et de valeur d'attribut
     * 
     * @param pElement element racine
     * @param pTag nom de la balise
     * @param pAttributeName
     * @param pAttributeValue
     * @return element
     */
    public Element getFirstTag(Element pElement, String pTag, String pAttributeName, String pAttributeValue) {

        if (pElement.getName().equalsIgnoreCase(pTag)) {
            if (pAttributeValue == null ||
                    (pElement.getAttribute(pAttributeName) != null && pElement
                            .getAttribute(pAttributeName).getValue()
                            .equalsIgnoreCase(pAttributeValue))) {
                return pElement;
            }
        }
        Element oTagElement;
        List<Element> oElementChildren = pElement.getChildren();
        for (Element oChildElement : oElementChildren) {
            oTagElement = getFirstTag(oChildElement, pTag, pAttributeName, pAttributeValue);
            if (oTagElement != null) {
                return oTagElement;
            }
        }
        return null;
    }

    /**
     * Retourne la premiere balise query
     * 
     * @return element
     */
    public Element getFirstQueryTag() {
        return getFirstTag(getDocument().getRootElement(), TAG_QUERY, null, null);
    }

}
