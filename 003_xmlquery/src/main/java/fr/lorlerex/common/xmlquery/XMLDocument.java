/*
 * Holds one JDOM document and loads it from text, a file or a URL. The getReader overloads open a
 * reader on the source, getDocument parses it without validation and closes the reader whatever
 * the outcome, and setXml stores the result and then calls the init hook that subclasses override.
 * Subclasses supply testElement, which getDocument(Reader, String) uses to check the root
 * element's name. testXml guards validate and getXmlAsString by failing when no document with a
 * root element is loaded.
 */
package fr.lorlerex.common.xmlquery;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

/**
 * Document XML (JDOM) chargé depuis un texte, un fichier ou une adresse
 */
abstract public class XMLDocument {

    /**
     * Null until setDocument or setXml stores a document.
     */
    private Document document = null;

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document pDocument) {
        this.document = pDocument;
    }

    protected Reader getReader(String pXml) {
        return new StringReader(pXml);
    }

    protected Reader getReader(File pFile) throws XMLQueryException {
        try {
            // The file's bytes are decoded as UTF-8 here; a missing file becomes an
            // XMLQueryException naming the absolute path.
            return new InputStreamReader(new FileInputStream(pFile), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new XMLQueryException(String.format("XML file not found '%s'", pFile.getAbsolutePath()), e);
        }
    }

    protected Reader getReader(URL pUrl) throws XMLQueryException {
        try {
            // Read as UTF-8; a stream that cannot be opened becomes an XMLQueryException naming
            // the URL.
            return new InputStreamReader(pUrl.openStream(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new XMLQueryException(String.format("Unable to open XML stream '%s'", pUrl), e);
        }
    }

    /**
     * Lecture d'un document XML, sans validation
     */
    protected Document getDocument(Reader pReader) throws XMLQueryException {
        try {
            // A new builder on each call; parse and read errors are wrapped with an XML parse
            // error prefix.
            return new SAXBuilder().build(pReader);
        } catch (JDOMException | IOException e) {
            throw new XMLQueryException("XML parse error : " + e.getMessage(), e);
        } finally {
            // Closing in finally releases the file or stream after success and failure alike; a
            // failure to close is ignored.
            try {
                pReader.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /**
     * Lecture d'un document XML dont l'élément racine doit porter le nom donné
     */
    protected Document getDocument(Reader pReader, String pRootName) throws XMLQueryException {
        Document oDocument = getDocument(pReader);
        // The reader is already closed here, so a wrong root name fails with no open source left
        // behind.
        testElement(oDocument.getRootElement(), pRootName);
        return oDocument;
    }

    public void setXml(Reader pReader) throws XMLQueryException {
        // The document is stored before init runs, so init sees the new one; if parsing fails, the
        // previous document stays in place.
        setDocument(getDocument(pReader));
        init();
    }

    public void setXml(URL pUrl) throws XMLQueryException {
        setXml(getReader(pUrl));
    }

    /**
     * Appelée après chaque chargement du document
     */
    protected void init() throws XMLQueryException {
    }

    /**
     * Contrôle de la structure générale : un document est chargé
     */
    public void validate() throws XMLQueryException {
        testXml();
    }

    /**
     * Contrôle du nom d'une balise
     */
    abstract protected void testElement(Element pElement, String pName) throws XMLQueryException;

    protected void testXml() throws XMLQueryException {
        // Fails both when nothing was loaded and when the document has no root element.
        if (document == null || !document.hasRootElement()) {
            throw new XMLQueryException("XML document is null");
        }
    }

    public String getXmlAsString() throws XMLQueryException {
        testXml();
        return new XMLOutputter().outputString(document);
    }

    public String getXmlAsString(Element pElement) {
        // Writes only the given element and does not check that a document is loaded.
        return new XMLOutputter().outputString(pElement);
    }
}
