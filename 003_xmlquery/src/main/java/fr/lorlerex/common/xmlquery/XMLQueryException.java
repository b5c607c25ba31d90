package fr.lorlerex.common.xmlquery;

/**
 * Erreur de lecture, de validation ou de transformation d'une requête XML
 */
public class XMLQueryException extends Exception {

    private static final long serialVersionUID = 1L;

    public XMLQueryException(String pMessage) {
        super(pMessage);
    }

    public XMLQueryException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
