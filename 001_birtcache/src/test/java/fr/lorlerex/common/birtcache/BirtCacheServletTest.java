/*
 * Tests the BIRT cache servlet by driving it with mocked servlet objects and, where remote reports
 * are needed, a real HTTP server on the loopback address. start() builds and initialises a new
 * servlet whose context init parameters are read from initParams at lookup time, so a test can
 * change them before any start. call() sends one mocked request, records the redirect target in
 * location and records the request attributes the servlet sets in attributes. serve() publishes
 * the served map and counts each requested path in hits, so tests can check that a dependency is
 * fetched only once. Two latches hold a slow request open while a second request runs on the same
 * servlet.
 */
package fr.lorlerex.common.birtcache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class BirtCacheServletTest {

	/**
	 * Each test gets fresh working and document folders under a temporary root that is removed
	 * afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The BIRT working folder; setUp creates it because init rejects a folder that does not exist.
	 */
	private File working;
	/**
	 * Only a path: setUp does not create this folder, so a check that a document's parent folder
	 * exists shows that the servlet created it.
	 */
	private File documents;
	/**
	 * Read through the context mock on every lookup, so an entry changed after setUp takes effect
	 * at the next start().
	 */
	private final Map<String, String> initParams = new HashMap<String, String>();
	/**
	 * Shared by every call and cleared at the start of each, so it holds only what the last
	 * request set, such as logMessages or redirectUrl.
	 */
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	/**
	 * One dispatcher for the whole test, so verify() sees a forward made by any call.
	 */
	private final RequestDispatcher dispatcher = mock(RequestDispatcher.class);
	/**
	 * Argument of the last sendRedirect, or null when the last request did not redirect; each call
	 * resets it.
	 */
	private String location;
	/**
	 * Request path mapped to body text; a path missing from this map is answered with 404 and no
	 * body.
	 */
	private final Map<String, String> served = new HashMap<String, String>();
	/**
	 * Requests per path, counted before any response is sent, so cut and slow requests are counted
	 * too.
	 */
	private final Map<String, Integer> hits = new HashMap<String, Integer>();
	/**
	 * Paths whose next response is cut halfway; an entry is removed on first use, so a second
	 * request for the same path succeeds.
	 */
	private final Set<String> cutOnce = new HashSet<String>();
	/**
	 * slowReached opens once a /slow/ request reaches the server; that request then waits on
	 * slowRelease until the test or stopServer opens it.
	 */
	private final CountDownLatch slowReached = new CountDownLatch(1);
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	/**
	 * Stays null unless the test called serve(); stopServer checks this.
	 */
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		working = tmp.newFolder("working");
		// Mirrors the working folder's layout: reports/r.rptdesign under the working folder gives
		// reports/r.rptdocument under this folder.
		documents = new File(tmp.getRoot(), "documents");
		initParams.put("BIRT_VIEWER_WORKING_FOLDER", working.getPath());
		initParams.put("BIRT_CACHE_DOCUMENT_FOLDER", documents.getPath());
		initParams.put("BIRT_CACHE_URLS", "http://birt/viewer/");
	}

	/**
	 * Each start gives a new servlet, so most tests share no servlet state between calls; init
	 * failures surface here as ServletException, which expectInitError checks.
	 */
	private BirtCacheServlet start() throws ServletException {
		ServletContext context = mock(ServletContext.class);
		// The answer looks the name up when it is asked for; a name not in initParams gives null,
		// as an unset init parameter would.
		when(context.getInitParameter(anyString())).thenAnswer(i -> initParams.get(i.getArgument(0)));
		ServletConfig config = mock(ServletConfig.class);
		when(config.getServletContext()).thenReturn(context);
		BirtCacheServlet servlet = new BirtCacheServlet();
		servlet.init(config);
		return servlet;
	}

	private void call(String path, String... params) throws Exception {
		call(start(), path, params);
	}

	/**
	 * Parameters come as name/value pairs, so an odd count would overrun the array; the
	 * LinkedHashMap keeps their order, which the expected redirect query strings rely on.
	 */
	private void call(BirtCacheServlet servlet, String path, String... params) throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getServletPath()).thenReturn(path);
		when(req.getContextPath()).thenReturn("/cache");
		when(req.getRequestURI()).thenReturn("/cache" + path);
		// A fresh buffer on each call, so nothing appended to one result can show up in the next.
		when(req.getRequestURL()).thenAnswer(i -> new StringBuffer("http://localhost/cache" + path));
		when(req.getParameter(anyString())).thenAnswer(i -> map.get(i.getArgument(0)));
		when(req.getParameterNames()).thenAnswer(i -> Collections.enumeration(map.keySet()));
		// Every request attribute lands in the shared attributes map, where the asserts read
		// logMessages and redirectUrl.
		doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(req).setAttribute(anyString(), any());
		// Only this path returns the shared dispatcher; any other dispatcher path returns null
		// from the mock.
		when(req.getRequestDispatcher("/wizard.jsp")).thenReturn(dispatcher);
		HttpServletResponse resp = mock(HttpServletResponse.class);
		// A one-element array so the answers below can change and read the commit flag.
		boolean[] committed = { false };
		// like a container, a second redirect on a committed response fails
		doAnswer(i -> {
			if (committed[0]) {
				throw new IllegalStateException("Committed");
			}
			committed[0] = true;
			// sendRedirect is void, so the returned value is ignored; the assignment is what
			// records the target.
			return location = i.getArgument(0);
		}).when(resp).sendRedirect(anyString());
		// isCommitted follows the flag, so the servlet can see that a redirect was already sent.
		when(resp.isCommitted()).thenAnswer(i -> committed[0]);
		// Reset before service so the asserts see only this request's outcome.
		location = null;
		attributes.clear();
		servlet.service(req, resp);
	}

	/** Serves the served map on this machine; a path of cutOnce is cut in the middle once, a path under /slow/ waits for slowRelease. */
	private String serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The request URI as sent, so the keys of served and hits must match it exactly,
			// including any query string.
			String path = exchange.getRequestURI().toString();
			hits.merge(path, 1, Integer::sum);
			if (path.startsWith("/slow/")) {
				slowReached.countDown();
				try {
					// Blocks this handler thread until the test opens slowRelease; the countDown
					// above lets the test know the request arrived.
					slowRelease.await();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			byte[] body = served.containsKey(path) ? served.get(path).getBytes(StandardCharsets.UTF_8) : new byte[0];
			// Every response carries the same fixed Last-Modified date.
			exchange.getResponseHeaders().add("Last-Modified", "Wed, 01 Jan 2020 00:00:00 GMT");
			if (cutOnce.remove(path)) {
				// A length of 0 asks for chunked output, so throwing after half the body ends the
				// exchange without a complete response; a 40-byte body would stop after 20 bytes.
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(body, 0, body.length / 2);
				exchange.getResponseBody().flush();
				throw new IOException("cut");
			}
			// A length of -1 sends no body, which is used for 404s and for any served path with
			// empty text.
			exchange.sendResponseHeaders(served.containsKey(path) ? 200 : 404, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// Released first so that a handler still waiting on the latch returns before the server
		// stops.
		slowRelease.countDown();
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Same form as the servlet's encoded query parameters, e.g. /tmp/a b becomes %2Ftmp%2Fa+b.
	 */
	private static String enc(File file) throws Exception {
		return URLEncoder.encode(file.getPath(), "UTF-8");
	}

	/**
	 * Needs a logMessages attribute, which the asserts find after validate requests; without one,
	 * String.join throws NullPointerException.
	 */
	private String messages() {
		return String.join("\n", (String[]) attributes.get("logMessages"));
	}

	/**
	 * Creates the parent folders first, so nested report paths need no setup.
	 */
	private File report(File file, String content) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void contextRootForwardsToWizard() throws Exception {
		// The servlet path / is sent to the wizard page with no redirect.
		call("/");
		verify(dispatcher).forward(any(), any());
		assertNull(location);
	}

	@Test
	public void withoutCacheNorVersionRedirectsWithSameActionAndParameters() throws Exception {
		// Without __cache and __version the request is passed on to BIRT with the same action and
		// its parameters in their order.
		call("/run", "__report", "r.rptdesign", "__format", "pdf");
		assertEquals("http://birt/viewer/run?__report=r.rptdesign&__format=pdf", location);
	}

	@Test
	public void cachedLocalReportIsCreatedThenReused() throws Exception {
		File report = report(new File(working, "reports/r.rptdesign"), "<report/>");
		File document = new File(documents, "reports/r.rptdocument");

		// With a cache and no document yet, the action becomes frameset, __report becomes the
		// absolute encoded path, __document is added, __cache is dropped and __format is kept.
		call("/run", "__report", "reports/r.rptdesign", "__cache", "60000", "__format", "pdf");
		assertEquals("http://birt/viewer/frameset?__report=" + enc(report) + "&__document=" + enc(document) + "&__format=pdf", location);
		assertTrue(document.getParentFile().isDirectory());

		// A document written just now is within the 60000 cache value, so the next request only
		// runs the existing document and drops __report.
		document.createNewFile();
		call("/run", "__report", "reports/r.rptdesign", "__cache", "60000");
		assertEquals("http://birt/viewer/run?__document=" + enc(document), location);

		// a cache of 0 always recreates the document
		call("/run", "__report", "reports/r.rptdesign", "__cache", "0");
		assertTrue(location.startsWith("http://birt/viewer/frameset?__report="));

		// an absolute report outside the working folder keeps its whole path under the document folder
		File outside = report(tmp.newFile("other.rptdesign"), "<report/>");
		call("/run", "__report", outside.getPath(), "__cache", "60000");
		assertTrue(location.endsWith("&__document=" + enc(new File(documents, outside.getPath().replace(".rptdesign", ".rptdocument")))));
	}

	@Test
	public void remoteReportIsDownloadedWithItsDependencies() throws Exception {
		// Main report with a library, a library that is not served, a script whose name has
		// parentheses and an image in an expression; references are rewritten to the local copies.
		served.put("/app/reports/main.rptdesign", "<report>\n<list-property name=\"libraries\">\n"
				+ "<property name=\"fileName\">reports/lib/common.rptlibrary</property>\n"
				+ "<property name=\"fileName\">lib/missing.rptlibrary</property>\n</list-property>\n"
				+ "<list-property name=\"includeScripts\">\n<property>reports/js/util(1).js</property>\n</list-property>\n"
				+ "<expression name=\"uri\">\"reports/img/logo.png\"</expression>\n</report>\n");
		served.put("/app/reports/lib/common.rptlibrary", "<library>\n<property name=\"iconFile\">reports/img/icon.png</property>\n</library>\n");
		served.put("/app/reports/js/util(1).js", "var x;\n");
		served.put("/app/reports/img/logo.png", "logo\n");
		served.put("/app/reports/img/icon.png", "icon\n");
		String base = serve();
		String url = base + "/app/reports/main.rptdesign";
		String host = "http_127.0.0.1_" + server.getAddress().getPort();
		String folder = host + "/app/reports/";
		// Downloaded files mirror the URL path under the working folder.
		File main = new File(working, folder + "main.rptdesign");

		// In validate mode the report is downloaded and checked, with the outcome in logMessages
		// instead of a redirect.
		call("/frameset", "__report", url, "__cache", "60000", "__wizard", "validate");
		// Resolved references now start with the local folder; the unresolved library reference is
		// left as it was.
		assertEquals(Arrays.asList("<report>", "<list-property name=\"libraries\">",
				"<property name=\"fileName\">" + folder + "lib/common.rptlibrary</property>",
				"<property name=\"fileName\">lib/missing.rptlibrary</property>", "</list-property>",
				"<list-property name=\"includeScripts\">", "<property>" + folder + "js/util(1).js</property>", "</list-property>",
				"<expression name=\"uri\">\"" + folder + "img/logo.png\"</expression>", "</report>"),
				Files.readAllLines(main.toPath()));
		// Dependencies of a dependency are rewritten and downloaded as well.
		assertTrue(new String(Files.readAllBytes(new File(working, folder + "lib/common.rptlibrary").toPath()), StandardCharsets.UTF_8)
				.contains(">" + folder + "img/icon.png<"));
		assertEquals("icon\n", new String(Files.readAllBytes(new File(working, folder + "img/icon.png").toPath()), StandardCharsets.UTF_8));
		assertTrue(messages().contains("[WARNING] Could not resolve dependency to the file : lib/missing.rptlibrary"));
		// One request for the library so far.
		assertEquals(Integer.valueOf(1), hits.get("/app/reports/lib/common.rptlibrary"));

		// Second request with a cache: redirect to the local copy and its document, with no new
		// download.
		call("/frameset", "__report", url, "__cache", "60000");
		assertEquals("http://birt/viewer/frameset?__report=" + enc(main) + "&__document="
				+ enc(new File(documents, folder + "main.rptdocument")), location);
		assertEquals(Integer.valueOf(1), hits.get("/app/reports/lib/common.rptlibrary"));
		// The stored reference keeps a single folder prefix after the second request.
		assertTrue(Files.readAllLines(main.toPath()).contains("<property>" + folder + "js/util(1).js</property>"));

		// a dependency that matches several paths is taken from the first one that downloads
		served.put("/lib/app/lib/main.rptdesign", "<report>\n<list-property name=\"includeScripts\">\n<property>lib/x.js</property>\n</list-property>\n</report>\n");
		served.put("/lib/app/lib/x.js", "var y;\n");
		call("/frameset", "__report", base + "/lib/app/lib/main.rptdesign", "__cache", "60000", "__wizard", "validate");
		// /lib/x.js was requested once before the reference was resolved to the copy under
		// /lib/app/lib/.
		assertEquals(Integer.valueOf(1), hits.get("/lib/x.js"));
		assertTrue(Files.readAllLines(new File(working, host + "/lib/app/lib/main.rptdesign").toPath())
				.contains("<property>" + host + "/lib/app/lib/x.js</property>"));

		// a download cut in the middle leaves no file that would pass for up to date
		served.put("/app/cut.rptdesign", "<report>\n<!-- long enough to be cut -->\n</report>\n");
		cutOnce.add("/app/cut.rptdesign");
		call("/frameset", "__report", base + "/app/cut.rptdesign", "__cache", "60000", "__wizard", "validate");
		// The cut download is reported in validate mode.
		assertTrue(messages().contains("[ERROR] Error while downloading this file : " + base + "/app/cut.rptdesign"));
		call("/frameset", "__report", base + "/app/cut.rptdesign", "__cache", "60000", "__wizard", "validate");
		// cutOnce no longer holds the path, so the second request downloads the whole file and it
		// is stored in full.
		assertEquals(served.get("/app/cut.rptdesign"), new String(Files.readAllBytes(new File(working, host + "/app/cut.rptdesign").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void concurrentRequestsKeepTheirOwnModeAndMessages() throws Exception {
		// Local report used by the second request, which needs no download.
		report(new File(working, "r.rptdesign"), "<report/>");
		served.put("/slow/r.rptdesign", "<report/>\n");
		String url = serve() + "/slow/r.rptdesign";
		// One servlet shared by both threads, unlike the other tests.
		BirtCacheServlet servlet = start();
		Thread validating = inThread(servlet, "/frameset", "__report", url, "__cache", "60000", "__wizard", "validate");
		// Waits until the validating request is blocked in the server.
		slowReached.await();
		Thread other = inThread(servlet, "/run", "__report", "r.rptdesign");
		// Gives the second request up to 500 ms to finish while the first is still blocked.
		other.join(500);
		slowRelease.countDown();
		validating.join();
		other.join();
		// The first request still ends in its own validate mode with its own messages, and the
		// second one's plain redirect is in location.
		assertTrue(messages().endsWith("[INFO] Validation ended successfully."));
		assertEquals("http://birt/viewer/run?__report=r.rptdesign", location);
	}

	/**
	 * Runs call on a new started thread and returns it so the test can join it.
	 */
	private Thread inThread(BirtCacheServlet servlet, String path, String... params) {
		Thread thread = new Thread(() -> {
			try {
				call(servlet, path, params);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		thread.start();
		return thread;
	}

	@Test
	public void versionPicksItsBirtUrlAndDocumentFolder() throws Exception {
		// Versions and URLs are paired by position; the space after the comma does not stop 4.8
		// from matching.
		initParams.put("BIRT_CACHE_VERSIONS", "4.2, 4.8");
		// The first URL has no trailing slash, unlike the second.
		initParams.put("BIRT_CACHE_URLS", "http://birt42/viewer,http://birt48/viewer/");
		report(new File(working, "r.rptdesign"), "<report/>");

		call("/run", "__report", "r.rptdesign", "__cache", "60000", "__version", "4.8");
		assertTrue(location.startsWith("http://birt48/viewer/frameset?__report="));
		// The version adds its own subfolder under the document folder.
		assertTrue(location.endsWith("&__document=" + enc(new File(documents, "4.8/r.rptdocument"))));

		// an unknown version goes to the last URL of the list
		call("/run", "__report", "r.rptdesign", "__cache", "60000", "__version", "5");
		assertTrue(location.startsWith("http://birt48/viewer/frameset?"));

		// without a cache, the request is passed on to the URL of its version
		call("/run", "__report", "r.rptdesign", "__version", "4.2", "__wizard", "validate");
		assertTrue(messages().contains("to : http://birt42/viewer/run?__report=r.rptdesign"));
		assertTrue(messages().endsWith("[INFO] Validation ended successfully."));
	}

	@Test
	public void wizardValidatesOrBuildsTheCacheUrl() throws Exception {
		report(new File(working, "r.rptdesign"), "<report/>");
		// Validate mode logs the BIRT redirect instead of sending it.
		call("/frameset", "__report", "r.rptdesign", "__cache", "60000", "__wizard", "validate");
		assertNull(location);
		assertTrue(messages().contains("[INFO] Redirection to BIRT is : http://birt/viewer/frameset?__report="));
		assertTrue(messages().endsWith("[INFO] Validation ended successfully."));

		// url mode builds the cache URL from the request URL, keeping __report and __cache and
		// leaving out __wizard and xx__action.
		call("/frameset", "__report", "r.rptdesign", "__cache", "10", "__wizard", "url", "xx__action", "run");
		assertEquals("http://localhost/cache/frameset?__report=r.rptdesign&__cache=10", attributes.get("redirectUrl"));
		assertNull(attributes.get("logMessages"));
		assertNull(location);
	}

	@Test
	public void mistakesEndInTheirError() throws Exception {
		call("/run", "__report", "r.rptdesign", "__cache", "abc");
		// In run mode a bad __cache value falls back to passing the request on without __cache.
		assertEquals("http://birt/viewer/run?__report=r.rptdesign", location);

		call("/run", "__report", "r.rptdesign", "__cache", "abc", "__wizard", "validate");
		// Each error is shown in bold red, and a last line closes the failed validation.
		assertArrayEquals(new String[] {
				"<span style=\"color: red\"><b>[ERROR] abc is not a valid value for '__cache'</b></span>",
				"<span style=\"color: red\"><b>[ERROR] Validation failed due to previous error(s).</b></span>" },
				(String[]) attributes.get("logMessages"));

		// Without __report, validation reports the missing parameter.
		call("/run", "__cache", "10", "__wizard", "validate");
		assertTrue(messages().contains("[ERROR] '__report' is a mandatory parameter"));

		// A relative report is looked up in the working folder.
		call("/run", "__report", "none.rptdesign", "__cache", "10", "__wizard", "validate");
		assertTrue(messages().contains("[ERROR] Could not found the file 'none.rptdesign' in the BIRT working directory"));
		// in run mode, the error's redirect is the only one
		call("/run", "__report", "none.rptdesign", "__cache", "10");
		// The redirect is sent once and drops __cache; the mock response throws on a second
		// redirect.
		assertEquals("http://birt/viewer/run?__report=none.rptdesign", location);

		// neither a document nor a downloaded report is written outside its folder
		report(new File(working, "r.rptdesign"), "<report/>");
		// A __document path that climbs out of the document folder is rejected.
		call("/run", "__report", "r.rptdesign", "__cache", "10", "__document", "../outside/d.rptdocument", "__wizard", "validate");
		assertTrue(messages().contains("[ERROR] The document file must be in the document directory or the BIRT working directory"));
		// A URL whose dot segments climb out of the working folder is rejected.
		call("/run", "__report", "http://127.0.0.1:9/a/../../../outside/r.rptdesign", "__cache", "10", "__wizard", "validate");
		assertTrue(messages().contains("[ERROR] Invalid URL for file : http://127.0.0.1:9/a/../../../outside/r.rptdesign"));
		assertFalse(new File(tmp.getRoot(), "outside").exists());

		// An absolute report path that does not exist is reported, and validation does not
		// succeed.
		call("/run", "__report", tmp.getRoot() + "/none.rptdesign", "__cache", "10", "__wizard", "validate");
		assertTrue(messages().contains("[ERROR] File does not exists or is not readable"));
		assertFalse(messages().contains("successfully"));
	}

	@Test
	public void badInitParametersStopTheStart() throws Exception {
		// A blank working folder is rejected, as are a folder that does not exist, an empty URL
		// list and a version list whose count differs from the URL list.
		initParams.put("BIRT_VIEWER_WORKING_FOLDER", " ");
		expectInitError("Bad init parameter : 'BIRT_VIEWER_WORKING_FOLDER' should not be empty.");
		initParams.put("BIRT_VIEWER_WORKING_FOLDER", new File(tmp.getRoot(), "none").getPath());
		expectInitError("Bad init parameter : 'BIRT_VIEWER_WORKING_FOLDER' should be empty or a valid directory : " + new File(tmp.getRoot(), "none"));
		initParams.put("BIRT_VIEWER_WORKING_FOLDER", working.getPath());
		initParams.put("BIRT_CACHE_URLS", "");
		expectInitError("Bad init parameter : 'BIRT_CACHE_URLS' should be a valid BIRT URL");
		initParams.put("BIRT_CACHE_VERSIONS", "4.2,4.8");
		initParams.put("BIRT_CACHE_URLS", "http://birt42/viewer");
		expectInitError("Bad init parameter : 'BIRT_VIEWER_VERSIONS' and 'BIRT_VIEWER_URLS' must have the same number of values.");
	}

	/**
	 * Passes only if start() throws a ServletException with exactly this message.
	 */
	private void expectInitError(String message) {
		try {
			start();
			fail("init should fail with : " + message);
		} catch (ServletException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
