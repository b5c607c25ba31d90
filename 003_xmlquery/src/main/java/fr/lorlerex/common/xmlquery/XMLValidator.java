package fr.lorlerex.common.xmlquery;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.jdom2.DocType;
import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.jdom2.output.XMLOutputter;

/**
 * Validation d'un contenu XML, sans DOCTYPE, selon une DTD
 */
public class XMLValidator {

    public static void validateDtd(Reader pXml, File pDtd) throws XMLQueryException {
        validateDtd(pXml, pDtd.toURI().toString());
    }

    /**
     * Valide le contenu XML selon la DTD donnée pour son élément racine
     * 
     * @param pXml contenu XML
     * @param pDtdUrl adresse de la DTD
     * @throws XMLQueryException si le contenu est mal formé ou non conforme à la DTD
     */
    public static void validateDtd(Reader pXml, String pDtdUrl) throws XMLQueryException {
        try {
            Document document = new SAXBuilder().build(pXml);
            document.setDocType(new DocType(document.getRootElement().getName(), pDtdUrl));
            String xml = new XMLOutputter().outputString(document);
            new SAXBuilder(XMLReaders.DTDVALIDATING).build(new StringReader(xml));
        } catch (JDOMException | IOException e) {
            throw new XMLQueryException(e.getMessage(), e);
        }
    }
}
