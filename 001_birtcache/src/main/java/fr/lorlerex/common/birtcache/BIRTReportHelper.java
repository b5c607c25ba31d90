/*
 * Scans a BIRT report design as text, line by line, and collects the paths of files it refers to.
 * It takes library file names inside the libraries list-property, script paths inside the
 * includeScripts list-property, and any uri expression or iconFile property anywhere in the
 * design. Two flags record which list-property block the scan is in: a start tag line sets one of
 * them and any closing tag line clears both. Paths are returned in file order, with duplicates
 * kept.
 */
package fr.lorlerex.common.birtcache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper reading the files a BIRT report design depends on.
 */
public class BIRTReportHelper {

	/**
	 * Gets the report dependencies.
	 *
	 * @param reportFile the report file
	 * @return the report dependencies
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static String[] getReportDependencies(final File reportFile) throws IOException {
		// Declared outside the try so the finally block can close the reader even if a later step
		// throws; a failure while closing is ignored.
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(reportFile), StandardCharsets.UTF_8));
			
			Pattern listPropertyStarTagPattern = Pattern.compile("<list-property", Pattern.CASE_INSENSITIVE);
			// Each matcher is built once on an empty string and reset onto every line, so each
			// pattern is compiled once per call rather than once per line.
			Matcher listPropertyStarTagMatcher = listPropertyStarTagPattern.matcher("");
			Pattern librariesStarTagPattern = Pattern.compile("<list-property name=\"libraries\"", Pattern.CASE_INSENSITIVE);
			Matcher librariesStarTagMatcher = librariesStarTagPattern.matcher("");
			Pattern includeScriptsStarTagPattern = Pattern.compile("<list-property name=\"includeScripts\"", Pattern.CASE_INSENSITIVE);
			Matcher includeScriptsStarTagMatcher = includeScriptsStarTagPattern.matcher("");
			
			Pattern listPropertyEndTagPattern = Pattern.compile("</list-property>", Pattern.CASE_INSENSITIVE);
			Matcher listPropertyEndTagMatcher = listPropertyEndTagPattern.matcher("");
			
			// Group 1 skips an optional surrounding double quote, so a line holding
			// name="fileName">"lib/a.rptlibrary"< yields lib/a.rptlibrary, as does the unquoted
			// form.
			Pattern filenamePattern = Pattern.compile("name=\"fileName\">\"?([^<\"]+)\"?<", Pattern.CASE_INSENSITIVE);
			Matcher filenameMatcher = filenamePattern.matcher("");
			Pattern scriptPattern = Pattern.compile("<property>\"?([^<\"]+)\"?</property>", Pattern.CASE_INSENSITIVE);
			Matcher scriptMatcher = scriptPattern.matcher("");
			Pattern uriPattern = Pattern.compile("<expression name=\"uri\">\"?([^<\"]+)\"?</expression>", Pattern.CASE_INSENSITIVE);
			Matcher uriMatcher = uriPattern.matcher("");
			Pattern iconFilePattern = Pattern.compile("<property name=\"iconFile\">\"?([^<\"]+)\"?</property>", Pattern.CASE_INSENSITIVE);
			Matcher iconFileMatcher = iconFilePattern.matcher("");
			
			List<String> dependencies = new ArrayList<String>();
			String aLine = null;

			boolean librairiesTag = false;
			boolean includeScriptsTag = false;

			while ((aLine = in.readLine()) != null) {
	
				// The branches are exclusive and tested in order, so a line gives at most one
				// path. A start tag line is never searched for a path, and the start tag of any
				// other list-property leaves both flags unchanged.
				if (listPropertyStarTagMatcher.reset(aLine).find()) {
					if (librariesStarTagMatcher.reset(aLine).find()) {
						librairiesTag = true;
						includeScriptsTag = false;
					}
					else if (includeScriptsStarTagMatcher.reset(aLine).find()) {
						includeScriptsTag = true;
						librairiesTag = false;
					}
					continue;
				}
				else if(listPropertyEndTagMatcher.reset(aLine).find()) {
					includeScriptsTag = false;
					librairiesTag = false;
					continue;
				}
				else if (librairiesTag && filenameMatcher.reset(aLine).find()) {
					dependencies.add(filenameMatcher.group(1));
					continue;
				}
				else if (includeScriptsTag && scriptMatcher.reset(aLine).find()) {
					dependencies.add(scriptMatcher.group(1));
					continue;
				}
				else if (uriMatcher.reset(aLine).find()) {
					dependencies.add(uriMatcher.group(1));
					continue;
				}
				else if (iconFileMatcher.reset(aLine).find()) {
					dependencies.add(iconFileMatcher.group(1));
					continue;
				}
				
			}
			
			return dependencies.toArray(new String[dependencies.size()]);

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}


}
