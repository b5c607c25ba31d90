/*
 * Fronts a BIRT viewer with a document cache, redirecting the browser to a configured viewer URL.
 * When the document must be rebuilt, it sends /frameset with both __report and __document;
 * otherwise it sends the built document alone. init reads the working directory, the document
 * directory and one or several version-keyed viewer URLs from context parameters. service then
 * resolves the report, fetching it and rewriting its dependency paths when it is given as a URL,
 * derives the document path and decides freshness through FileHelper.isOutOfDate. Every message
 * passes through log into a shared list; in validate mode no redirect is sent and wizard.jsp shows
 * that list instead.
 */
package fr.lorlerex.common.birtcache;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Class BirtCacheServlet.
 */
public class BirtCacheServlet extends HttpServlet {

	/**
	 * Request parameter names; getRedirectURL drops these from the forwarded query, together with
	 * any name starting with xx__.
	 */
	private static final String REPORT = "__report";
	private static final String DOCUMENT = "__document";
	private static final String CACHE = "__cache";
	private static final String VERSION = "__version";
	private static final String WIZARD = "__wizard";

	/**
	 * Viewer path used when the document must be created; otherwise the redirect keeps the path
	 * the client called under this servlet's context.
	 */
	private static final String CREATE_ACTION = "/frameset";
	private static final String REPORT_EXT = ".rptdesign";
	private static final String DOCUMENT_EXT = ".rptdocument";
	/**
	 * Wrapped around [ERROR] messages in validate mode so the wizard page shows them in red.
	 */
	private static final String ERROR_HTML_PREFIX = "<span style=\"color: red\"><b>";
	private static final String ERROR_HTML_SUFFIX = "</b></span>";

	/**
	 * Debug enabled.
	 */
	private boolean debug = true;

	/**
	 * The BIRT working directory, where are stored all downloaded report, and
	 * the default directory if specified report file does not have an absolute
	 * path.
	 */
	private File birtWorkingDirectory;

	/**
	 * The document directory, where all the document, interactive reports, are
	 * stored.
	 */
	private File documentDirectory;

	/**
	 * The default BIRT URL.
	 */
	private String defaultBirtURL;

	/**
	 * The named BIRT URLs, keys are case insensitive.
	 */
	private HashMap birtURLs;
	
	/**
	 * Is only validation requested ?
	 */
	private boolean validateOnly = false;
	
	/**
	 * The messages which will be print, in run mode, they are written to the servlet log when debug is enabled. In validate mode, they are printed in the wizard.
	 */
	private List<String> logMessages = null;

	/**
	 * Init method for the servlet.
	 * 
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {

		super.init(config);

		// The working directory must already exist; unlike the document directory below, it is
		// never created.
		String birtWorkingDirectoryPath = config.getServletContext().getInitParameter("BIRT_VIEWER_WORKING_FOLDER");
		if (birtWorkingDirectoryPath == null || birtWorkingDirectoryPath.trim().length() == 0)
			throw new ServletException("Bad init parameter : 'BIRT_VIEWER_WORKING_FOLDER' should not be empty.");
		this.birtWorkingDirectory = new File(birtWorkingDirectoryPath);
		if (!(this.birtWorkingDirectory.exists() && this.birtWorkingDirectory.isDirectory()))
			throw new ServletException("Bad init parameter : 'BIRT_VIEWER_WORKING_FOLDER' should be empty or a valid directory : " + this.birtWorkingDirectory);

		String documentDirectoryStr = config.getServletContext().getInitParameter("BIRT_CACHE_DOCUMENT_FOLDER");
		if (documentDirectoryStr == null || documentDirectoryStr.trim().length() == 0)
			throw new ServletException("Bad init parameter : 'BIRT_CACHE_DOCUMENT_FOLDER' should not be empty.");
		this.documentDirectory = new File(documentDirectoryStr);
		// A missing document directory is created together with its parents; init fails only when
		// mkdirs fails.
		if (!this.documentDirectory.exists() || !this.documentDirectory.isDirectory()) {
			if (!this.documentDirectory.mkdirs())
				throw new ServletException("Bad init parameter : 'BIRT_CACHE_DOCUMENT_FOLDER' should be empty or a valid directory : " + this.documentDirectory);
		}

		String birtVersionsStr = config.getServletContext().getInitParameter("BIRT_CACHE_VERSIONS");
		this.birtURLs = new HashMap();
		if(birtVersionsStr != null && birtVersionsStr.trim().length() > 0) {
			String birtURLStr = config.getServletContext().getInitParameter("BIRT_CACHE_URLS");
			if (birtURLStr == null || birtURLStr.trim().length() == 0)
				throw new ServletException("Bad init parameter : 'BIRT_CACHE_URLS' should be a valid BIRT URLs list");
			String[] birtVersions = birtVersionsStr.split(",");
			String[] birtURLStrs = birtURLStr.split(",");
			if(birtVersions.length != birtURLStrs.length)
				throw new ServletException("Bad init parameter : 'BIRT_VIEWER_VERSIONS' and 'BIRT_VIEWER_URLS' must have the same number of values.");
			for (int i=0;i<birtURLStrs.length; i++) {
				String urlStr = birtURLStrs[i].trim();
				// One trailing slash is stripped because getRedirectURL appends an action that
				// begins with a slash.
				urlStr = urlStr.charAt(urlStr.length()-1) == '/' ? urlStr.substring(0, urlStr.length()-1) : urlStr;
				// Version keys are stored lower-cased to match the lower-cased __version value
				// produced in service.
				this.birtURLs.put(birtVersions[i].trim().toLowerCase(), urlStr);
				// Reassigned on each pass, so the last listed URL becomes the default for requests
				// with no known version.
				this.defaultBirtURL = urlStr;
			}
		} else {
			// Without versions, the whole BIRT_CACHE_URLS value is the single default URL,
			// stripped of one trailing slash.
			this.defaultBirtURL = config.getServletContext().getInitParameter("BIRT_CACHE_URLS");
			if (this.defaultBirtURL == null || this.defaultBirtURL.trim().length() == 0)
				throw new ServletException("Bad init parameter : 'BIRT_CACHE_URLS' should be a valid BIRT URL");
			this.defaultBirtURL = this.defaultBirtURL.charAt(this.defaultBirtURL.length()-1) == '/' ? this.defaultBirtURL.substring(0, this.defaultBirtURL.length()-1) : this.defaultBirtURL;
		}
		
		String debugStr = config.getServletContext().getInitParameter("BIRT_CACHE_DEBUG");
		if (debugStr != null) {
			// Any value other than true, ignoring case, turns debug off; messages reach the
			// container log only while debug is on.
			this.debug = Boolean.parseBoolean(debugStr);
		}

		this.validateOnly = false;
		// service clears this list at the start of every request, so it holds only the current
		// request's messages.
		this.logMessages = new Vector<String>();

	}

	/**
	 * Forwards the request to the wizard page, adding the validation messages
	 * in validate mode.
	 */
	private void forwardToWizard(final HttpServletRequest req, final HttpServletResponse resp, final String redirectUrl) throws ServletException, IOException {

		// Non-null only in wizard url mode, so wizard.jsp receives the URL built from the request.
		if(redirectUrl != null) {
			req.setAttribute("redirectUrl", redirectUrl);
		}
		
		if(this.validateOnly) {
			boolean success = true;
			// Messages tagged [ERROR] are rewritten in place with the red HTML wrapper, and any
			// one of them marks the validation as failed.
			for(int i=0;i<this.logMessages.size();i++) {
				String logMessage = this.logMessages.get(i);
				if(logMessage.startsWith("[ERROR]")) {
					success = false;
					this.logMessages.set(i, ERROR_HTML_PREFIX+logMessage+ERROR_HTML_SUFFIX);
				}
			}
			if(!success) {
				// This summary goes through log, so it is appended to logMessages before the array
				// below is taken and appears as the last line.
				log(ERROR_HTML_PREFIX+"[ERROR] Validation failed due to previous error(s)."+ERROR_HTML_SUFFIX);
			} else {
				log("[INFO] Validation ended successfully.");
			}
			req.setAttribute("logMessages", this.logMessages.toArray(new String[this.logMessages.size()]));
		}
		
		// A forward rather than a redirect keeps the request attributes set above available to
		// wizard.jsp.
		RequestDispatcher requestDispatcher = req.getRequestDispatcher("/wizard.jsp");
		requestDispatcher.forward(req, resp);
		
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected synchronized void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		// service is synchronized, so requests run one at a time against the shared validateOnly
		// flag and message list, which are reset here for each request.
		this.logMessages.clear();
		this.validateOnly = false;
		
		// A request to the servlet path / only opens the wizard, with no attributes set.
		if(req.getServletPath().equals("/")) {
			forwardToWizard(req, resp, null);
			return;
		}
		
		String documentStr = req.getParameter(DOCUMENT);
		String reportStr = req.getParameter(REPORT);
		String cacheStr = req.getParameter(CACHE);
		String versionStr = req.getParameter(VERSION);
		String wizardStr = req.getParameter(WIZARD);
		
		// Each parameter is trimmed and blank values become null, so later checks only test for
		// null; __version and __wizard are also lower-cased.
		if (documentStr != null) {
			documentStr = documentStr.trim();
			if (documentStr.length() == 0) {
				documentStr = null;
			}
		}
		if (reportStr != null) {
			reportStr = reportStr.trim();
			if (reportStr.length() == 0) {
				reportStr = null;
			}
		}
		if (cacheStr != null) {
			cacheStr = cacheStr.trim();
			if (cacheStr.length() == 0) {
				cacheStr = null;
			}
		}
		if (versionStr != null) {
			versionStr = versionStr.trim().toLowerCase();
			if (versionStr.length() == 0) {
				versionStr = null;
			}
		}
		if (wizardStr != null) {
			wizardStr = wizardStr.trim().toLowerCase();
			// A blank value or run means normal mode, and validate sets validateOnly; both clear
			// wizardStr, so only other values such as url remain in it.
			if (wizardStr.length() == 0 || "run".equals(wizardStr)) {
				wizardStr = null;
			} else if (wizardStr.length() == 0 || "validate".equals(wizardStr)) {
				wizardStr = null;
				this.validateOnly = true;
			}
		}
		
		// Without __cache nothing is cached: the request goes straight to the default or versioned
		// viewer with its own __report and __document.
		if (cacheStr == null) {

			String redirectUrl = getRedirectURL(req, resp, reportStr, documentStr, false, versionStr);
			info("No cache specified, this will redirect with all parameters to : " + redirectUrl);
			
			// In validate mode the redirect URL is only logged, and the wizard is shown instead.
			if(this.validateOnly) {
				forwardToWizard(req, resp, null);
				return;
			}

			resp.sendRedirect(redirectUrl);
			resp.flushBuffer();

			return;
			
		}

		long cache;
		try {
			// __cache must parse as a long, and how it is used is left to FileHelper.isOutOfDate;
			// a value such as 10m fails here.
			cache = Long.parseLong(cacheStr);
		} catch (NumberFormatException nfe) {
			// In run mode error has already redirected; in validate mode it only logged, so the
			// wizard is forwarded here instead.
			error(req, resp, cacheStr + " is not a valid value for '" + CACHE + "'");
			if(this.validateOnly) {
				forwardToWizard(req, resp, null);
			}
			return;
		}

		// At this step, we have a valid cache parameter.

		if (reportStr == null) {
			error(req, resp, "'" + REPORT + "' is a mandatory parameter and must be specified"
					+ "in the URL, if cache is enabled.");
			if(this.validateOnly) {
				forwardToWizard(req, resp, null);
			}
			return;
		}

		// At this step, we have a valid report parameter.
		
		if(wizardStr != null) {
			// Wizard url mode rebuilds this servlet's own request URL from every parameter except
			// __wizard and xx__ ones, for example ?__report=a.rptdesign&__cache=60. It then shows
			// that URL instead of running the report.
			if("url".equalsIgnoreCase(wizardStr)) {
				
				StringBuffer redirectUrl = req.getRequestURL();
				
				char separateChar = '?';

				for (Enumeration<String> parameterNames = req.getParameterNames(); parameterNames
						.hasMoreElements();) {
					String parameterName = parameterNames
					.nextElement();
					if ( WIZARD.equals(parameterName)
							|| parameterName.startsWith("xx__")) {
						continue;
					}
					// The first parameter is preceded by ? and every later one by &.
					redirectUrl.append(separateChar);
					
					redirectUrl.append(parameterName)
							.append('=')
							.append(
									URLEncoder.encode(req
											.getParameter(parameterName),
											"UTF-8"));
					separateChar = '&';
				}
				
				forwardToWizard(req, resp, redirectUrl.toString());
				return;
				
			}
		}
		
		String redirectUrl = null;

		// getReport returns a file even after a failure, so the check below relies on getDocument
		// returning null or on error having already committed the response with its redirect.
		File report = getReport(req, resp, reportStr, true);
		File document = getDocument(req, resp, report, documentStr, versionStr);
		if (document == null || resp.isCommitted()) {
			if(this.validateOnly) {
				forwardToWizard(req, resp, null);
			}
			return;
		}
		
		// Makes sure the folder of the document path exists before the viewer is sent to that
		// path.
		File documentParentFile = document.getParentFile();
		if(!documentParentFile.exists() || !documentParentFile.isDirectory()) {
			documentParentFile.mkdirs();
		}
		
		// A missing or stale document sends both the report path and the absolute document path to
		// /frameset with mustCreate true. Otherwise only the document is sent, under the path the
		// client called.
		if (FileHelper.isOutOfDate(document, report, cache)) {

			info("Document file does not exists, or is out of date.");
			debug("Redirection to BIRT will use '" + REPORT + "' AND '" + DOCUMENT + "' parameters.");
								
			redirectUrl = getRedirectURL(req, resp, report.getPath(), document.getAbsolutePath(), true, versionStr);
			
		} else {

			info("Document file exists, and is valid for this cache configuration.");
			debug("Redirection to BIRT will use '" + DOCUMENT + "' parameter, but no '" + REPORT + "' parameter.");
			redirectUrl = getRedirectURL(req, resp, null, document.getAbsolutePath(), false, versionStr);
			
		}

		info("Redirection to BIRT is : " + redirectUrl);
		
		if(this.validateOnly) {
			forwardToWizard(req, resp, null);
			return;
		}

		resp.sendRedirect(redirectUrl);
		resp.flushBuffer();

	}

	/**
	 * Checks for a parameter '__report' in the request.
	 * 
	 * @param req the req
	 * @param resp the resp
	 * @param reportStr the report str
	 * @param resolveDependencies 
	 * @return the report file
	 * @throws ServletException the servlet exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private File getReport(final HttpServletRequest req,
			final HttpServletResponse resp, final String reportStr, boolean resolveDependencies)
			throws ServletException, IOException {
		// The value is URL-decoded again before use. A URL value is mapped to a local file, which
		// is placed under the working directory when relative and rejected if it then falls
		// outside it.
		String decodeReportStr = URLDecoder.decode(reportStr, "UTF-8");
		File defaultReportFile = new File(decodeReportStr);
		File reportFile = null;
		
		if (FileHelper.isURL(decodeReportStr)) {
			try {
				
				URL reportURL = new URL(decodeReportStr);
				
				reportFile = FileHelper.urlToFile(reportURL);
				if(!reportFile.isAbsolute()) {
					reportFile = new File(this.birtWorkingDirectory, reportFile.getPath());
					// The thrown MalformedURLException is caught below, so an escaping path is
					// reported like an invalid URL.
					if(!FileHelper.isInside(reportFile, this.birtWorkingDirectory))
						throw new MalformedURLException("outside the BIRT working directory");
				}
				
				// The fetch happens only when FileHelper.isOutOfDate finds the local copy stale
				// against the URL. Dependencies are resolved only then, because resolving rewrites
				// the local copy.
				if(FileHelper.isOutOfDate(reportFile, reportURL)) {
					
					try {
						
						File parentReportFile = reportFile.getParentFile();
						if (!parentReportFile.exists() || !parentReportFile.isDirectory()) {
							parentReportFile.mkdirs();
						}
						
						FileHelper.download(reportURL, reportFile);
						info("Successfully download this file : " + reportFile.getPath());
						
					} catch (IOException ioe) {
						// A failed download is logged through error, which redirects in run mode,
						// but the file is still returned; dependencies are then resolved only if
						// an older local copy exists.
						error(req, resp, "Error while downloading this file : " + decodeReportStr);
					}
					
					if(resolveDependencies && reportFile.isFile()) {
						resolveDependencies(req, resp, reportFile, reportURL);
					}
					
				} else {
					
					info("This file has been already download, and is not out of date : " + reportURL.toString());
					
				}
				
			} catch (MalformedURLException e ) {
				error(req, resp, "Invalid URL for file : " + decodeReportStr);
			}
		} else {
			// A relative local path is looked up only under the working directory. If it is absent
			// there, the plain relative file is returned after the error, so the caller still gets
			// a non-null value.
			reportFile = defaultReportFile;
			if(!reportFile.isAbsolute()) {
				reportFile = new File(this.birtWorkingDirectory, decodeReportStr);
				if (!reportFile.isFile()) {
					reportFile = defaultReportFile;
					error(req, resp, "Could not found the file '" + reportFile.getPath() + "' in the BIRT working directory '" + this.birtWorkingDirectory + "'");
				} else {
					info("Successfully found file : '" + reportFile.getPath() + "'");
				}
			} else {
				if (!reportFile.isFile()) {
					error(req, resp, "File does not exists or is not readable : '" + reportFile.getPath() + "'");
				} else {
					info("Successfully found file : '" + reportFile.getPath() + "'");
					// A local absolute report is passed with a null URL, so resolveDependencies
					// only logs and nothing in the file is rewritten.
					if (resolveDependencies) {
						resolveDependencies(req, resp, reportFile, null);
					}
				}
			}
		}
		
		return reportFile;

	}
	
	/**
	 * Resolve dependencies.
	 *
	 * @param req the req
	 * @param resp the resp
	 * @param reportFile the report file
	 * @param reportURL the report url
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws ServletException the servlet exception
	 */
	private void resolveDependencies(final HttpServletRequest req,
			final HttpServletResponse resp, final File reportFile, URL reportURL)
			throws IOException, ServletException {

		// Only reports fetched from a URL are rewritten. Each dependency path is tried against
		// candidate locations relative to the report's URL path, and each candidate is fetched
		// through getReport with the same protocol, host, port and query.
		String[] dependencies = BIRTReportHelper.getReportDependencies(reportFile);

		if (dependencies == null || dependencies.length == 0) {
			debug("No dependencies found in previous file");
		}

		if(reportURL != null) {

			for (int i = 0; i < dependencies.length; i++) {

				String dependency = dependencies[i];

				debug("A dependency was found in the previous file, to the file : " + dependency);

				File dependencyFile = null;
				File[] files = FileHelper.getCorrespondingFiles(new File(reportURL.getPath()), new File(dependency), false);
				// Stops at the first candidate whose fetched file exists; getReport with
				// resolveDependencies true also resolves that dependency's own dependencies
				// recursively.
				for (int j=0;j<files.length && (dependencyFile==null||!dependencyFile.exists()); j++) {
					URL dependencyURL = new URL(reportURL.getProtocol(),
							reportURL.getHost(), reportURL.getPort(),
							files[j].getPath().replaceAll("\\\\", "/")
									+ (reportURL.getQuery() != null ? "?" + reportURL.getQuery() : ""));
					dependencyFile = getReport(req, resp,
							dependencyURL.toString(), true);
				}

				if (dependencyFile != null && dependencyFile.exists()) {

					String dependencyPath = dependencyFile.getPath();

					// A path under the working directory is made relative to it; with working
					// directory /birt, /birt/lib/c.rptlibrary becomes lib/c.rptlibrary, the +1
					// dropping the separator.
					if (dependencyPath.startsWith(this.birtWorkingDirectory
							.getPath())) {
						dependencyPath = dependencyPath
								.substring(this.birtWorkingDirectory.getPath()
										.length() + 1);
					}

					// Every literal occurrence of the original dependency text in the local report
					// is replaced; Pattern.quote and quoteReplacement keep dots, backslashes and
					// dollar signs literal.
					FileHelper.replaceAll(reportFile, Pattern.quote(dependency),
							Matcher.quoteReplacement(dependencyPath.replace('\\', '/')));

				} else {
					warning("Could not resolve dependency to the file : "
							+ dependency);
				}

			}

		}
	}

	/**
	 * Checks for a parameter '__document' in the request.
	 * 
	 * @param req the req
	 * @param resp the resp
	 * @param report the report
	 * @param documentStr the document str
	 * @return the document file, or null if it is outside the document and BIRT working directories
	 * @throws ServletException the servlet exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private File getDocument(HttpServletRequest req, HttpServletResponse resp,
			File report, String documentStr, String versionStr) throws ServletException, IOException {

		File documentFile = null;

		// An explicit __document is decoded and, if relative, placed under the working directory;
		// without one, the path is derived from the report.
		if (documentStr != null && documentStr.length() > 0) {
			String decodeDocumentStr = URLDecoder.decode(documentStr, "UTF-8");
			documentFile = new File(decodeDocumentStr);
			if (!documentFile.isAbsolute()) {
				documentFile = new File(this.birtWorkingDirectory, decodeDocumentStr);
			}
		} else {

			StringBuffer pathBuffer = new StringBuffer();
			
			// For example, version 4.2 and the relative report sales/q1.rptdesign give
			// 4.2/sales/q1.rptdocument under the document directory, so each version keeps its own
			// documents.
			if(versionStr != null) {
				pathBuffer.append(versionStr).append(File.separator);
			}
			
			if (!report.isAbsolute()) {
				
				pathBuffer.append(report.getPath());
			
			} else {
				
				// An absolute report under the working directory keeps only the part after that
				// directory, so /birt/sales/q1.rptdesign gives /sales/q1.rptdesign; any other
				// absolute path is passed to FileHelper.cleanPath with _.
				int index = report.getPath().indexOf(this.birtWorkingDirectory.getPath());
				if(index == 0) {
					
					pathBuffer.append(report.getPath().substring(this.birtWorkingDirectory.getPath().length()));
					
				} else {
					
					pathBuffer.append(FileHelper.cleanPath(report.getPath(), "_"));
					
				}

			}
			
			// The design extension is swapped for the document extension only when its first
			// occurrence ends the path; other names keep their extension unchanged.
			int index = pathBuffer.indexOf(REPORT_EXT);
			if (index == pathBuffer.length()-REPORT_EXT.length()) {
				pathBuffer.setLength(index);
				pathBuffer.append(DOCUMENT_EXT);
			}
			
			documentFile = new File(this.documentDirectory, pathBuffer.toString());

			debug("Document file associated to the report is : "
					+ documentFile.getPath());

		}

		// Explicit and derived paths alike must lie within the document directory or the working
		// directory; otherwise error is called and null tells service to stop.
		if (!FileHelper.isInside(documentFile, this.documentDirectory) && !FileHelper.isInside(documentFile, this.birtWorkingDirectory)) {
			error(req, resp, "The document file must be in the document directory or the BIRT working directory : '" + documentFile.getPath() + "'");
			return null;
		}

		return documentFile;

	}

	/**
	 * Gets the redirect url, to the BIRT viewer, depending if the document file
	 * is up to date, or must be created.
	 * 
	 * @param req the req
	 * @param resp the resp
	 * @param reportStr the report str
	 * @param documentStr the document str
	 * @param mustCreate the must create
	 * @return the redirect url
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	protected String getRedirectURL(HttpServletRequest req,
			HttpServletResponse resp, String reportStr, String documentStr,
			boolean mustCreate, String versionStr) throws IOException {

		// The action is the request path after the context, so URI /cache/run with context /cache
		// gives /run, and the viewer gets the same action unless a document must be created.
		String birtAction = req.getRequestURI().substring(req.getContextPath().length());

		if (mustCreate) {
			birtAction = CREATE_ACTION;
		}

		StringBuffer redirectUrl = new StringBuffer();
		// A missing or unknown version falls back to the default URL.
		if(versionStr != null && this.birtURLs.containsKey(versionStr)) {
			redirectUrl.append(this.birtURLs.get(versionStr));
		} else {
			redirectUrl.append(this.defaultBirtURL);
		}
		redirectUrl.append(birtAction);

		char separateChar = '?';

		if (reportStr != null) {
			redirectUrl.append(separateChar).append(REPORT).append('=').append(
					URLEncoder.encode(reportStr, "UTF-8"));
			separateChar = '&';
		}

		if (documentStr != null) {
			redirectUrl.append(separateChar).append(DOCUMENT).append('=').append(
					URLEncoder.encode(documentStr, "UTF-8"));
			separateChar = '&';
		}

		for (Enumeration<String> parameterNames = req.getParameterNames(); parameterNames
				.hasMoreElements();) {
			String parameterName = parameterNames
					.nextElement();
			if (CACHE.equals(parameterName) || REPORT.equals(parameterName)
					|| DOCUMENT.equals(parameterName)
					|| VERSION.equals(parameterName)
					|| WIZARD.equals(parameterName)
					|| parameterName.startsWith("xx__")) {
				continue;
			}
			redirectUrl.append(separateChar);
			
			redirectUrl.append(parameterName)
					.append('=')
					.append(
							URLEncoder.encode(req
									.getParameter(parameterName),
									"UTF-8"));
			separateChar = '&';
		}

		return redirectUrl.toString();

	}

	/**
	 * Handles an error.
	 * 
	 * @param req the req
	 * @param resp the resp
	 * @param message the message
	 * @throws ServletException the servlet exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	protected void error(HttpServletRequest req, HttpServletResponse resp,
			String message) throws ServletException, IOException {

		log("[ERROR] " + message);

		// In run mode the client is redirected to the viewer with its original __report,
		// __document and __version and no cache. In validate mode, or once a response is
		// committed, the message is only logged.
		if (!this.validateOnly && !resp.isCommitted()) {
			String redirectURL = getRedirectURL(req, resp, req
					.getParameter(REPORT), req.getParameter(DOCUMENT), false, req.getParameter(VERSION));
			resp.sendRedirect(redirectURL);
			resp.flushBuffer();
		}

	}

	protected void debug(String message) {
		log("[DEBUG] " + message);
	}

	/**
	 * Overrides the container log: every message is kept in logMessages for the wizard and copied
	 * to the container log only when debug is on, with an added [INFO] prefix.
	 */
	@Override
	public void log(String message) {
		this.logMessages.add(message);
		if(this.debug)
			super.log("[INFO] " + message);
	}

	protected void info(String message) {
		log("[INFO] " + message);
	}

	protected void warning(String message) {
		log("[WARNING] " + message);
	}

}
