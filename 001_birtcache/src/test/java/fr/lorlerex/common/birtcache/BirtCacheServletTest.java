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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class BirtCacheServletTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File working;
	private File documents;
	private final Map<String, String> initParams = new HashMap<String, String>();
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private final RequestDispatcher dispatcher = mock(RequestDispatcher.class);
	private String location;

	@Before
	public void setUp() throws Exception {
		working = tmp.newFolder("working");
		documents = new File(tmp.getRoot(), "documents");
		initParams.put("BIRT_VIEWER_WORKING_FOLDER", working.getPath());
		initParams.put("BIRT_CACHE_DOCUMENT_FOLDER", documents.getPath());
		initParams.put("BIRT_CACHE_URLS", "http://birt/viewer/");
	}

	private BirtCacheServlet start() throws ServletException {
		ServletContext context = mock(ServletContext.class);
		when(context.getInitParameter(anyString())).thenAnswer(i -> initParams.get(i.getArgument(0)));
		ServletConfig config = mock(ServletConfig.class);
		when(config.getServletContext()).thenReturn(context);
		BirtCacheServlet servlet = new BirtCacheServlet();
		servlet.init(config);
		return servlet;
	}

	private void call(String path, String... params) throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getServletPath()).thenReturn(path);
		when(req.getContextPath()).thenReturn("/cache");
		when(req.getRequestURI()).thenReturn("/cache" + path);
		when(req.getRequestURL()).thenAnswer(i -> new StringBuffer("http://localhost/cache" + path));
		when(req.getParameter(anyString())).thenAnswer(i -> map.get(i.getArgument(0)));
		when(req.getParameterNames()).thenAnswer(i -> Collections.enumeration(map.keySet()));
		doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(req).setAttribute(anyString(), any());
		when(req.getRequestDispatcher("/wizard.jsp")).thenReturn(dispatcher);
		HttpServletResponse resp = mock(HttpServletResponse.class);
		doAnswer(i -> location = i.getArgument(0)).when(resp).sendRedirect(anyString());
		location = null;
		attributes.clear();
		start().service(req, resp);
	}

	private static String enc(File file) throws Exception {
		return URLEncoder.encode(file.getPath(), "UTF-8");
	}

	private String messages() {
		return String.join("\n", (String[]) attributes.get("logMessages"));
	}

	private File report(File file, String content) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void contextRootForwardsToWizard() throws Exception {
		call("/");
		verify(dispatcher).forward(any(), any());
		assertNull(location);
	}

	@Test
	public void withoutCacheNorVersionRedirectsWithSameActionAndParameters() throws Exception {
		call("/run", "__report", "r.rptdesign", "__format", "pdf");
		assertEquals("http://birt/viewer/run?__report=r.rptdesign&__format=pdf", location);
	}

	@Test
	public void cachedLocalReportIsCreatedThenReused() throws Exception {
		File report = report(new File(working, "reports/r.rptdesign"), "<report/>");
		File document = new File(documents, "reports/r.rptdocument");

		call("/run", "__report", "reports/r.rptdesign", "__cache", "60000", "__format", "pdf");
		assertEquals("http://birt/viewer/frameset?__report=" + enc(report) + "&__document=" + enc(document) + "&__format=pdf", location);
		assertTrue(document.getParentFile().isDirectory());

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
		Map<String, String> served = new HashMap<String, String>();
		Map<String, Integer> hits = new HashMap<String, Integer>();
		served.put("/app/reports/main.rptdesign", "<report>\n<list-property name=\"libraries\">\n"
				+ "<property name=\"fileName\">reports/lib/common.rptlibrary</property>\n"
				+ "<property name=\"fileName\">lib/missing.rptlibrary</property>\n</list-property>\n"
				+ "<list-property name=\"includeScripts\">\n<property>reports/js/util.js</property>\n</list-property>\n"
				+ "<expression name=\"uri\">\"reports/img/logo.png\"</expression>\n</report>\n");
		served.put("/app/reports/lib/common.rptlibrary", "<library>\n<property name=\"iconFile\">reports/img/icon.png</property>\n</library>\n");
		served.put("/app/reports/js/util.js", "var x;\n");
		served.put("/app/reports/img/logo.png", "logo\n");
		served.put("/app/reports/img/icon.png", "icon\n");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().toString();
			hits.merge(path, 1, Integer::sum);
			byte[] body = served.containsKey(path) ? served.get(path).getBytes(StandardCharsets.UTF_8) : new byte[0];
			exchange.sendResponseHeaders(served.containsKey(path) ? 200 : 404, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			int port = server.getAddress().getPort();
			String url = "http://127.0.0.1:" + port + "/app/reports/main.rptdesign";
			String folder = "http_127.0.0.1_" + port + "/app/reports/";
			File main = new File(working, folder + "main.rptdesign");

			call("/frameset", "__report", url, "__cache", "60000", "__wizard", "validate");
			assertEquals(Arrays.asList("<report>", "<list-property name=\"libraries\">",
					"<property name=\"fileName\">" + folder + "lib/common.rptlibrary</property>",
					"<property name=\"fileName\">lib/missing.rptlibrary</property>", "</list-property>",
					"<list-property name=\"includeScripts\">", "<property>" + folder + "js/util.js</property>", "</list-property>",
					"<expression name=\"uri\">\"" + folder + "img/logo.png\"</expression>", "</report>"),
					Files.readAllLines(main.toPath()));
			assertTrue(new String(Files.readAllBytes(new File(working, folder + "lib/common.rptlibrary").toPath()), StandardCharsets.UTF_8)
					.contains(">" + folder + "img/icon.png<"));
			assertEquals("icon\n", new String(Files.readAllBytes(new File(working, folder + "img/icon.png").toPath()), StandardCharsets.UTF_8));
			assertTrue(messages().contains("[WARNING] Could not resolve dependency to the file : lib/missing.rptlibrary"));
			assertEquals(Integer.valueOf(1), hits.get("/app/reports/lib/common.rptlibrary"));

			call("/frameset", "__report", url, "__cache", "60000");
			assertEquals("http://birt/viewer/frameset?__report=" + enc(main) + "&__document="
					+ enc(new File(documents, folder + "main.rptdocument")), location);
			assertEquals(Integer.valueOf(1), hits.get("/app/reports/lib/common.rptlibrary"));
			assertTrue(Files.readAllLines(main.toPath()).contains("<property>" + folder + "js/util.js</property>"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void versionPicksItsBirtUrlAndDocumentFolder() throws Exception {
		initParams.put("BIRT_CACHE_VERSIONS", "4.2, 4.8");
		initParams.put("BIRT_CACHE_URLS", "http://birt42/viewer,http://birt48/viewer/");
		report(new File(working, "r.rptdesign"), "<report/>");

		call("/run", "__report", "r.rptdesign", "__cache", "60000", "__version", "4.8");
		assertTrue(location.startsWith("http://birt48/viewer/frameset?__report="));
		assertTrue(location.endsWith("&__document=" + enc(new File(documents, "4.8/r.rptdocument"))));

		// an unknown version goes to the last URL of the list
		call("/run", "__report", "r.rptdesign", "__cache", "60000", "__version", "5");
		assertTrue(location.startsWith("http://birt48/viewer/frameset?"));
	}

	@Test
	public void wizardValidatesOrBuildsTheCacheUrl() throws Exception {
		report(new File(working, "r.rptdesign"), "<report/>");
		call("/frameset", "__report", "r.rptdesign", "__cache", "60000", "__wizard", "validate");
		assertNull(location);
		assertTrue(messages().contains("[INFO] Redirection to BIRT is : http://birt/viewer/frameset?__report="));
		assertTrue(messages().endsWith("[INFO] Validation ended successfully."));

		call("/frameset", "__report", "r.rptdesign", "__cache", "10", "__wizard", "url", "xx__action", "run");
		assertEquals("http://localhost/cache/frameset?__report=r.rptdesign&__cache=10", attributes.get("redirectUrl"));
		assertNull(attributes.get("logMessages"));
		assertNull(location);
	}

	@Test
	public void mistakesEndInTheirError() throws Exception {
		call("/run", "__report", "r.rptdesign", "__cache", "abc");
		assertEquals("http://birt/viewer/run?__report=r.rptdesign", location);

		call("/run", "__report", "r.rptdesign", "__cache", "abc", "__wizard", "validate");
		assertArrayEquals(new String[] {
				"<span style=\"color: red\"><b>[ERROR] abc is not a valid value for '__cache'</b></span>",
				"<span style=\"color: red\"><b>[ERROR] Validation failed due to previous error(s).</b></span>" },
				(String[]) attributes.get("logMessages"));

		call("/run", "__cache", "10", "__wizard", "validate");
		assertTrue(messages().contains("[ERROR] '__report' is a mandatory parameter"));

		call("/run", "__report", "none.rptdesign", "__cache", "10", "__wizard", "validate");
		assertTrue(messages().contains("[ERROR] Could not found the file 'none.rptdesign' in the BIRT working directory"));

		call("/run", "__report", tmp.getRoot() + "/none.rptdesign", "__cache", "10", "__wizard", "validate");
		assertTrue(messages().contains("[ERROR] File does not exists or is not readable"));
		assertFalse(messages().contains("successfully"));
	}

	@Test
	public void badInitParametersStopTheStart() throws Exception {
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

	private void expectInitError(String message) {
		try {
			start();
			fail("init should fail with : " + message);
		} catch (ServletException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
