package fr.lorlerex.common.birtcache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class FileHelper {

    /*-----------------------------------------------------*/
    /* URL *\
    \*-----*/
    public static boolean isURL(String aURL) {
        // Only parsing is checked; a protocol with no handler also gives false.
        try {
            new URL(aURL);
            return true;
        } catch(MalformedURLException e) {
            return false;
        }
    }
    
    public static File urlToFile(URL aURL) {
        
        // if file URL, try to directly convert to a File
        if("file".equalsIgnoreCase(aURL.getProtocol())) {

            File simpleFile;
            
            try {
                simpleFile = new File(aURL.toURI());
            } catch(URISyntaxException e) {
                // toURI rejects unencoded characters such as spaces; getPath keeps any percent
                // escapes as they are.
                simpleFile = new File(aURL.getPath());
            }
            
            // A file URL whose file does not exist falls through to the derived path below.
            if(simpleFile != null && simpleFile.exists())
                return simpleFile;
        }
        
        StringBuffer pathBuffer = new StringBuffer();
        
        if(aURL.getProtocol() != null && !aURL.getProtocol().equals("file"))
            pathBuffer.append(aURL.getProtocol());
        
        if(aURL.getHost() != null && aURL.getHost().length() > 0) {
            if(pathBuffer.length() > 0) pathBuffer.append('_');
            pathBuffer.append(aURL.getHost());
        }
        
        if(aURL.getPort() != -1) {
            if(pathBuffer.length() > 0) pathBuffer.append('_');
            pathBuffer.append(aURL.getPort());
        }

        if(pathBuffer.length() > 0) pathBuffer.append(File.separator);
        pathBuffer.append(aURL.getPath());
        
        if(aURL.getQuery() != null && aURL.getQuery().length() > 0)
            pathBuffer.append('?').append(aURL.getQuery());
        
        String path = pathBuffer.toString();
        
        return new File(cleanPath(path, "_"));
    }
    
    /**
     * The replacement is a regex replacement string, so "$" and "\" in it are special. A
     * drive-letter colon is replaced too.
     */
    public static String cleanPath(String aPath, String replacement) {
       return aPath == null? null : 
            aPath.replaceAll("[:*?\"<>|]", replacement);
    }
    
    public static void download(URL fromURL, File toFile) throws IOException {
        
        URLConnection connection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        long lastmodified = -1;
        boolean complete = false;
        
        try {
            connection = fromURL.openConnection();
            connection.connect();
            
            // The timestamp is taken before the body is read and applied in finally, once the
            // whole body is copied.
            lastmodified = connection.getLastModified();
            
            // download the file
            inputStream = new BufferedInputStream(connection.getInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(toFile));
            
            byte[] buf = new byte[1024];
            int len = 0;
    
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            
            outputStream.flush();
            complete = true;
            
        } finally {

            // cleaning
            if (outputStream != null)
                try { outputStream.close(); } catch (IOException e) {}

            // Streams are closed before the timestamp is set so no later write changes it. The
            // remote time on the file is what isOutOfDate compares with the URL's modification
            // date.
            if (inputStream != null)
                try { inputStream.close(); } catch (IOException e) {}

            // set file timestamps; a partial file is removed so that it is downloaded again
            if(!complete && outputStream != null)
                toFile.delete();
            else if(complete && lastmodified != -1 && toFile.exists())
                toFile.setLastModified(lastmodified);
        }
    }
    
    public static long getLastModified(URL fromURL) throws IOException {
        
        URLConnection connection = fromURL.openConnection();
        connection.connect();
        
        // check file for modification
        try {
            return connection.getLastModified();
        } finally {
            if(connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }
    }
    
    /*-----------------------------------------------------*/
    /* FILES *\
    \*-----*/
    
    /**
     * Tells whether aFile, once its "." and ".." are resolved, is aFolder or lies under it.
     */
    public static boolean isInside(File aFile, File aFolder) {
        return aFile.toPath().toAbsolutePath().normalize().startsWith(aFolder.toPath().toAbsolutePath().normalize());
    }
    
    public static boolean isOutOfDate(File oldFile, File newFile) {
        // A cache of 0 makes this always return true.
        return isOutOfDate(oldFile, newFile, 0);
    }
    
    /**
     * 
     * @param cache positive number of ms, 0 to force, negative to consider file timestamp as unreliable
     * @param targetFile
     * @param sourceFile
     * @return
     */
    public static boolean isOutOfDate(File targetFile, File sourceFile, long cache) {

        // force download
        if(cache == 0)
            return true;
        // target not generated yet -> update needed
        if(!targetFile.isFile())
            return true;
        long targetLastModified = targetFile.lastModified();
        // if we can verify timestamp
        if(sourceFile.isFile()) {
            long sourceLastModified = sourceFile.lastModified();
            // if negative cache value, trust source timestamp blindly
            if(cache < 0)
                return sourceLastModified > targetLastModified;
            // alternatively, if the source file was updated after target file generation, we need to update
            else if(sourceLastModified > targetLastModified)
                return true;
        }
        // unreliable file timestamp ? -> need update
        else if(cache < 0)
            return true;
        
        // physical file is not newer -> check cache age
        long timeElapsed = System.currentTimeMillis() - targetLastModified;
        return timeElapsed >= cache;
    }
    
    public static boolean isOutOfDate(File targetFile, URL sourceURL) {
        // With -1 only the remote timestamp decides, and any connection failure counts as out of
        // date.
        return isOutOfDate(targetFile, sourceURL, -1);
    }
    
    /**
     * 
     * @param cache positive number of ms, 0 to force, negative to rely on the source timestamp only
     * @param targetFile
     * @param sourceURL
     * @return
     */
    public static boolean isOutOfDate(File targetFile, URL sourceURL, long cache) {

        // force download
        if(cache == 0)
            return true;
        // not already downloaded -> download
        if(!targetFile.isFile())
            return true;
        long targetLastModified = targetFile.lastModified();
        // try to get the source modification date from the remote connection
        try {
            // URLConnection reports 0 when the remote gives no modification date, and 0 never
            // exceeds the target timestamp.
            long sourceLastModified = getLastModified(sourceURL);
            // if negative cache value, trust source timestamp blindly
            if(cache < 0)
                return sourceLastModified > targetLastModified;
            // alternatively, if the source file was updated after target file generation, we need to update
            else if(sourceLastModified > targetLastModified)
                return true;
        } catch(IOException e) {
            // check file timestamps with remote not possible -> update
            if(cache < 0)
                return true;
        }
        
        // check cache ttl
        if(cache <= 0)
            return true;
        
        // physical file is not newer -> check cache age
        long timeElapsed = System.currentTimeMillis() - targetLastModified;
        // Example: cache 60000 and a target written 90000 ms ago gives 90000 >= 60000, so it is
        // out of date.
        return timeElapsed >= cache;
    }
    
    public static File[] getCorrespondingFiles(File wellKnownFile, File unknownFile, boolean ignoreCase) {
        
        // null handling
        if(wellKnownFile == null || unknownFile == null)
            return null;
        
        // The returned files carry the lowercased paths, not the caller's original case.
        if(ignoreCase) {
            return getCorrespondingFiles(
                    new File(wellKnownFile.getPath().toLowerCase()),
                    new File(unknownFile.getPath().toLowerCase()),
                    false);
        }
        
        return getCorrespondingFiles(wellKnownFile, unknownFile, new File(unknownFile.getPath()));
    }
    
    /**
     * Walks matchFile up through its parents until getParentFile gives null. Example: well-known
     * "/a/b/c/x" and unknown "b/c/y" miss at "b/c/y", then at "b/c" give "/a/b/c/y"; "b" gives the
     * same file again.
     */
    protected static File[] getCorrespondingFiles(File wellKnownFile, File unknownFile, File matchFile) {
        
        // null handling
        if(wellKnownFile == null || unknownFile == null || matchFile == null)
            return null;
        
        // setup
        List<File> matchList = new ArrayList<File>();
        String wellKnownFilePath = wellKnownFile.getPath(),
            matchPath = matchFile.getPath();
        
        // find corresponding matchFile occurences in wellKnownFile
        for(int index = wellKnownFilePath.indexOf(matchPath); index != -1; index = wellKnownFilePath.indexOf(matchPath, index + matchPath.length() + 1)) {
            // the new corresponding file consists of the source wellKnownFile from begining to matchPath ocurrence
            String startPath = wellKnownFilePath.substring(0, index + matchPath.length());
            // plus the source unknownFile from matchFile ocurrence to end
            String endPath = unknownFile.getPath();
            endPath = endPath.substring(endPath.indexOf(matchPath) + matchPath.length());
           
            // append the resulting file to match list
            matchList.add(new File(startPath, endPath));
        }
        
        // continue algorithm using next steps of matchFile, trying to match with unknownFile
        File[] otherMatchFiles = getCorrespondingFiles(wellKnownFile, unknownFile, matchFile.getParentFile());
        
        // if other matches, add it to this matchfiles
        if(otherMatchFiles != null && otherMatchFiles.length > 0) {
            for (int i=0; i<otherMatchFiles.length; i++) {
                File file = otherMatchFiles[i];
                // Drops duplicates by File.equals, so matches from longer (deeper) match paths
                // keep their earlier place.
                if(!matchList.contains(file))
                    matchList.add(file);
            }
        }
        
        return matchList.toArray(new File[matchList.size()]);
    }
    
    /**
     * Replace the part of the text that matches the regular expression with the
     * replacement text in the specified file.
     * @param aFile
     * @param regex
     * @param replacement
     * @throws IOException
     */
    public static void replaceAll(File aFile, String regex, String replacement) throws IOException {

        BufferedReader in = null;
        BufferedWriter out = null;
        
        try {
            // Lines are matched one at a time, so a regex cannot span line breaks. Every line,
            // including the last, is written with '\n', in UTF-8.
            File outFile = new File(aFile.getPath() + ".tmp");
            
            in = new BufferedReader(new InputStreamReader(new FileInputStream(aFile), StandardCharsets.UTF_8));
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile), StandardCharsets.UTF_8));
            
            String aLine = null;
            while((aLine = in.readLine()) != null) {
                out.write(aLine.replaceAll(regex, replacement));
                out.write('\n');
            }
            
            out.flush();
            // Both streams must be closed before the move, which can fail on open files on some
            // platforms. A failed move throws and leaves the original file in place.
            out.close();
            in.close();
            
            Files.move(outFile.toPath(), aFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            if(in != null)
                try { in.close(); } catch(IOException e) {}
            if(out != null)
                try { out.close(); } catch (IOException ioe) {}
        }
    }
}
