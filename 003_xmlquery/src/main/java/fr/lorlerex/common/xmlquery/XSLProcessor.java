package fr.lorlerex.common.xmlquery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Effectue une mise en forme XSL
 */
public class XSLProcessor {
    
    private Hashtable<String, String> parameters    = null;
    private Source                    xml           = null;
    private List<InputStream>         inputStreams  = null;
    private Transformer               transformer   = null;
    private boolean                   resetParametersAfterProcess = true;

    protected void finalize() 
        throws Throwable 
    {
        // Closes any streams still registered if the instance is discarded without a process() or
        // reset() call.
        this.reset();
        this.parameters    = null;
        this.xml           = null;
        this.transformer   = null;
        this.inputStreams  = null;
        this.resetParametersAfterProcess = true;
        super.finalize();
    }

    public void setXml(Source pXml) 
        throws XMLQueryException 
    {
        this.xml = pXml;
    }
    
    private void addInputStream(InputStream pIs)
        throws XMLQueryException
    {
        if (this.inputStreams == null) {
            this.inputStreams = new ArrayList<InputStream>();
        }

        // Every registered stream stays open until reset(); calling a setter twice keeps both
        // streams open until then.
        this.inputStreams.add(pIs);
    }

    /**
     * 
     * @param pPath : a file path, or else a resource path read with the class loader of this class
     * @throws XMLQueryException
     */
    public void setXml(String pPath)
        throws XMLQueryException
    {
        InputStream is = getInputStream(pPath, this.getClass().getClassLoader());
        this.addInputStream(is);
        this.xml = new StreamSource(is);
    }

    public void setXml(File pFile) 
        throws XMLQueryException 
    {
        try {
            // FileInputStream throws before anything is assigned, so a missing file leaves the
            // previous XML in place.
            InputStream is = new FileInputStream(pFile);
            this.xml = new StreamSource(is);
            this.addInputStream(is);
        } catch (FileNotFoundException e) {
            throw new XMLQueryException(String.format("XML file not found '%s'", pFile.getAbsolutePath()));
        }
    }
    
    public void setXml(InputStream pInputStream) 
        throws XMLQueryException 
    {
        // The caller's stream is not registered, so reset() never closes it; the caller keeps
        // ownership.
        this.xml = new StreamSource(pInputStream);
    }

    public void setXmlAsString(String pXmlString) 
        throws XMLQueryException 
    {
        // A StringReader holds no system resource, so nothing is registered for closing.
        this.setXml(new StreamSource(new StringReader(pXmlString)));
    }
    
    private void setTransformer(StreamSource pXslSource) 
        throws XMLQueryException 
    {
        TransformerFactory tFactory = TransformerFactory.newInstance();
        try {
            // Refuse le chargement des DTD externes
            tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        } catch (IllegalArgumentException e) {
            // attribut non supporté par l'implémentation
        }
        try {
            // The stylesheet is parsed here, before any XML is supplied, so syntax errors surface
            // from setXsl rather than from process().
            this.transformer = tFactory.newTransformer(pXslSource);
        } catch (TransformerConfigurationException e) {
            // the streams opened for this processor are closed, since process() will not run
            this.reset();
            throw new XMLQueryException("XSL configuration error", e);
        }
    }
    
    /**
     * Permet de récupérer un fichier à partir d'un chemin de fichier ou de ressource
     * @param pPath
     * @throws XMLQueryException 
     */
    public void setXsl(String pPath)
        throws XMLQueryException
    {
        InputStream is = getInputStream(pPath, this.getClass().getClassLoader());
        this.addInputStream(is);
        StreamSource streamSource = new StreamSource(is);
        this.setTransformer(streamSource);
    }

    /**
     * Permet de récupérer un fichier à partir d'une adresse
     * @param pUrl
     * @throws XMLQueryException 
     */
    public void setXsl(URL pUrl) 
        throws XMLQueryException
    {
        InputStream is;
        try {
            is = pUrl.openStream();
        } catch (IOException e) {
            throw new XMLQueryException(String.format("Unable to open XSL stream '%s' : ", pUrl), e);
        }
        this.addInputStream(is);
        StreamSource streamSource = new StreamSource(is);
        this.setTransformer(streamSource);
    }

    public void setXsl(File pFile) 
        throws XMLQueryException 
    {
        try {
            InputStream is = new FileInputStream(pFile);
            this.addInputStream(is);
            StreamSource streamSource = new StreamSource(is);
            // The system id gives the stylesheet a base location, so relative references inside it
            // resolve against the file's directory.
            streamSource.setSystemId(pFile);
            this.setTransformer(streamSource);
        } catch (FileNotFoundException e) {
            throw new XMLQueryException(String.format("XSL file not found '%s'", pFile.getAbsolutePath()));
        }
    }
    
    public void setXsl(InputStream pInputStream, File pFile) 
        throws XMLQueryException
    {
        // As with setXml(InputStream), this stream is not registered and stays open after reset().
        StreamSource streamSource = new StreamSource(pInputStream);
        streamSource.setSystemId(pFile);
        this.setTransformer(streamSource);
    }
    
    public void setParameter(String pName, String pValue) {
        if (this.parameters == null) {
            this.parameters = new Hashtable<String, String>();
        }
        // Hashtable throws NullPointerException for a null name or value, and a repeated name
        // replaces the earlier value.
        this.parameters.put(pName, pValue);
    }
    
    public String processString() 
        throws XMLQueryException 
    {
        // The whole output is buffered in memory and returned as one string.
        StringWriter writer = new StringWriter();
        this.process(new StreamResult(writer));
        return writer.toString();
    }

    /**
     * Mise en forme le xml définit avec l'XSL.
     * @param pResult
     * @throws XMLQueryException
     * @see {@link XSLProcessor#testXml()}, {@link XSLProcessor#testTransformer()}
     */
    public void process(Result pResult) 
        throws XMLQueryException 
    {
        // Contrôles
        this.testXml();
        this.testTransformer();

        try {
            // Ajout des paramètres
            if (this.parameters != null) {
                // The parameters are reapplied on every run. When the map survives a reset, they
                // are set again on the retained transformer.
                Enumeration<String> keys = this.parameters.keys();
                while (keys.hasMoreElements()) {
                    String cle = keys.nextElement();
                    this.transformer.setParameter(cle, this.parameters.get(cle));
                }
            }
            // execution de la mise en forme
            this.transformer.transform(this.xml, pResult);
        } catch (TransformerConfigurationException e) {
            throw new XMLQueryException("XSL configuration error", e);
        } catch (TransformerException   e) {
            throw new XMLQueryException("Transformation error", e);
        } finally {
            // Runs on success and failure alike, so after every call the XML source is cleared and
            // registered streams are closed; a new XML must be set before the next process() call.
            this.reset();
        }
    }

    /**
     * Teste si le XML est défini.
     * @throws XMLQueryException
     */
    private void testXml() 
        throws XMLQueryException
    {
        if (this.xml == null) {
            throw new XMLQueryException("XML is null");
        }
    }

    /**
     * Teste si l'XSL est défini.
     * @throws XMLQueryException
     */
    private void testTransformer() 
        throws XMLQueryException
    {
        if (this.transformer == null) {
            throw new XMLQueryException("XML Transformer is null");
        }
    }
    
    /**
     * Reinitialise la classe et la rend réutilisable de nouveau :
     * <ul>
     *    <li>XML à null</li>
     *    <li>XSL à null et suppression de tous les paramètres, si resetParametersAfterProcess</li>
     *    <li>Fermeture des flux ouverts</li>
     * </ul>
     */
    public void reset() {
        // When this flag is false, the transformer and parameter map survive the reset, so one
        // stylesheet can be applied to several XML sources in turn.
        if (this.resetParametersAfterProcess) {
            this.transformer = null;
            this.parameters = null;
        }
        this.xml = null;
        this.closeInputStreams();
    }


    /**
     * Mise en forme un XML Avec une feuille de style XSL
     * @param pXml fichier xml a formaté
     * @param pXsl Feuille de style
     * @return {@link String}
     * @throws XMLQueryException
     */
    public static String processString(File pXml, File pXsl)
        throws XMLQueryException
    {
        // Each helper uses a fresh instance, and process() closes the file streams it opened
        // before returning.
        XSLProcessor xslProcessor = new XSLProcessor();
        xslProcessor.setXml(pXml);
        xslProcessor.setXsl(pXsl);
        return xslProcessor.processString();
    }
    
    /**
     * Mise en forme un XML Avec une feuille de style XSL
     * @param pFluxXml flux xml a formaté
     * @param pXsl Feuille de style
     * @return {@link String}
     * @throws XMLQueryException
     */
    public static String processString(String pFluxXml, File pXsl)
        throws XMLQueryException
    {
        XSLProcessor xslProcessor = new XSLProcessor();
        xslProcessor.setXmlAsString(pFluxXml);
        xslProcessor.setXsl(pXsl);
        return xslProcessor.processString();
    }
    
    /**
     * Mise en forme un XML Avec une feuille de style XSL
     * @param pFluxXml flux xml a formaté
     * @param pXsl Feuille de style
     * @return {@link String}
     * @throws XMLQueryException
     */
    public static String processString(String pFluxXml, URL pXsl)
        throws XMLQueryException
    {
        XSLProcessor xslProcessor = new XSLProcessor();
        xslProcessor.setXmlAsString(pFluxXml);
        xslProcessor.setXsl(pXsl);
        return xslProcessor.processString();
    }

    /**
     * Mise en forme un XML Avec une feuille de style XSL
     * @param pFluxXml flux xml a formaté
     * @param pXsl Feuille de style
     * @return {@link String}
     * @throws XMLQueryException
     */
    public static String processString(String pFluxXml, String pXsl)
        throws XMLQueryException
    {
        XSLProcessor xslProcessor = new XSLProcessor();
        xslProcessor.setXmlAsString(pFluxXml);
        xslProcessor.setXsl(pXsl);
        return xslProcessor.processString();
    }
    
    /**
     * Return an InputStream from a path. Path can be a file or a resource.
     * @param path file or ressource path
     * @param classLoader the class loader to use to read the resource; can be null
     * @return
     * @throws XMLQueryException 
     */
    public static InputStream getInputStream(String path, ClassLoader classLoader) 
        throws XMLQueryException 
    {
        InputStream is = null;
        File f = new File(path);
        // A file on disk takes precedence over a class path resource with the same path. If the
        // path exists but cannot be opened, for example a directory, the stream stays null and the
        // "File not found" error below is thrown.
        if (f.exists()) {
            // return a file
            try {
                is = new FileInputStream(f);
            } catch (FileNotFoundException e) {
                // nothing to do
            }
        } else {
            // return a resource
            if (classLoader != null) {
                is = classLoader.getResourceAsStream(path);
            }
        }
        if (is == null) {
            throw new XMLQueryException(String.format("File not found '%s'", path));
        }
        return is;
    }

    public void closeInputStreams() {
        if (this.inputStreams != null) {
            for (InputStream inputStream : this.inputStreams) {
                try {
                    // A failed close is ignored so that the remaining streams are still closed.
                    inputStream.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
            // Nulling the list makes a second call a no-op and lets the next setter start a new
            // list.
            this.inputStreams = null;
        }
    }

    public boolean isResetParametersAfterProcess() {
        return this.resetParametersAfterProcess;
    }

    public void setResetParametersAfterProcess(boolean pResetParametersAfterProcess) {
        this.resetParametersAfterProcess = pResetParametersAfterProcess;
    }

}
