/*
 * Each test fills the pages and moved maps, then calls run, which starts Spider as a separate
 * process in a fresh temporary directory and waits for it to exit. The test then checks Spider's
 * combined output, the files under cache/<host>/ in that directory, and how often the embedded
 * server saw each path. The server handler records those counts in hits from its own threads. page
 * and moved entries must be set before run, and file only makes sense after run has set dir.
 */
package spider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Runs spider.Spider in a child JVM against a web server of its own on 127.0.0.1. */
public class SpiderTest {

	/**
	 * Gives each run a new working directory and output file, removed after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	HttpServer server;
	String site;
	/**
	 * Bodies by request path; paths missing here get a 404.
	 */
	Map<String, byte[]> pages = new HashMap<String, byte[]>();
	/**
	 * Paths answered with a 301 to the mapped Location; checked before pages, so a redirect wins
	 * over a body.
	 */
	Map<String, String> moved = new HashMap<String, String>();
	/**
	 * Request count per path, updated by the server handler and read by the tests.
	 */
	Map<String, Integer> hits = new HashMap<String, Integer>();
	/**
	 * Working directory of the latest run; file resolves names against it.
	 */
	File dir;

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				synchronized (hits) {
					hits.put(path, hits.containsKey(path) ? hits.get(path) + 1 : 1);
				}
				byte[] body = pages.get(path);
				exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "text/html");
				// Fixed value that savesFilesAsServed expects back as the saved files'
				// modification time, 1445412480000 ms.
				exchange.getResponseHeaders().set("Last-Modified", "Wed, 21 Oct 2015 07:28:00 GMT");
				if (moved.containsKey(path)) {
					exchange.getResponseHeaders().set("Location", moved.get(path));
					// A length of -1 sends the status with no response body.
					exchange.sendResponseHeaders(301, -1);
				} else if (body == null)
					exchange.sendResponseHeaders(404, -1);
				else {
					// The body length is sent as a fixed Content-Length before the bytes are
					// written.
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				}
				exchange.close();
			}
		});
		server.start();
		site = "http://localhost:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	void page(String path, String html) throws IOException {
		pages.put(path, html.getBytes("UTF-8"));
	}

	/**
	 * The child uses the same Java installation and class path as the test, so it runs the classes
	 * under test. Merging stderr into the output file lets tests see exception messages too.
	 */
	String run(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
			"-cp", System.getProperty("java.class.path"), "spider.Spider"));
		command.addAll(Arrays.asList(args));
		dir = folder.newFolder();
		File out = folder.newFile();
		new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(out).start().waitFor();
		return read(out);
	}

	File file(String name) {
		return new File(dir, name);
	}

	String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void crawlsWhatThePageLinksToTheDeepnessGiven() throws Exception {
		// Uppercase tags and an anchor split across lines check that these forms are found.
		page("/", "<A href=\"a.html\"><IMG src=\"i.gif\"> <FRAME src=\"f.html\">\n" +
			"<LINK href=\"s.css\"><SCRIPT src=\"j.js\"></SCRIPT><a\nhref=\"split.html\">\n");
		page("/a.html", "<a href=\"deep.html\"> <a href=\"f.html\">\n");
		page("/f.html", "<a href=\"deep.html\">\n");
		page("/deep.html", "<a href=\"deeper.html\">\n");
		// Every page linked from the root gets a one-line body unless it already has one.
		String[] names = {"a.html", "i.gif", "f.html", "s.css", "j.js", "split.html"};
		for (String name : names)
			if (!pages.containsKey("/" + name))
				page("/" + name, name + "\n");
		String out = run(site);
		assertTrue(file("cache/localhost/index.htm").exists());
		String visited = out.substring(out.indexOf("List of visited urls:"));
		for (String name : names) {
			assertTrue(name, file("cache/localhost/" + name).exists());
			assertTrue(name, visited.contains(site + name));
		}
		// With the default depth, deep.html is linked only from level-one pages, so it is never
		// fetched.
		assertFalse(hits.containsKey("/deep.html"));
		hits.clear();
		run("-deepness", "2", site);
		assertTrue(file("cache/localhost/deep.html").exists());
		assertFalse(hits.containsKey("/deeper.html"));
		// f.html and deep.html are each linked twice, yet each path may be requested only once.
		for (Integer count : hits.values())
			assertEquals(1, count.intValue());
	}

	@Test
	public void savesFilesAsServed() throws Exception {
		byte[] png = new byte[3000];
		// A fixed seed gives the same 3000 bytes every run.
		new Random(1).nextBytes(png);
		pages.put("/i.png", png);
		// The é checks that non-ASCII bytes are saved exactly as served.
		page("/", "<img src=\"i.png\"> caf\u00e9\n");
		String out = run(site);
		assertTrue(out.contains("3000 bytes downloaded"));
		assertArrayEquals(png, Files.readAllBytes(file("cache/localhost/i.png").toPath()));
		assertArrayEquals(pages.get("/"), Files.readAllBytes(file("cache/localhost/index.htm").toPath()));
		assertEquals(1445412480000L, file("cache/localhost/i.png").lastModified());
		assertEquals(1445412480000L, file("cache/localhost/index.htm").lastModified());
	}

	@Test
	public void followsOtherHostsOnlyWithAnydomain() throws Exception {
		// Same server under another host name, so it is fetched only with -anydomain and cached
		// under its own host directory.
		page("/", "<a href=\"http://127.0.0.1:" + server.getAddress().getPort() + "/other.html\">\n");
		page("/other.html", "other\n");
		run(site);
		assertFalse(hits.containsKey("/other.html"));
		run("-anydomain", site);
		assertTrue(file("cache/127.0.0.1/other.html").exists());
	}

	@Test
	public void logWritesARowForEachUrl() throws Exception {
		page("/", "<a href=\"a.html\">\n");
		page("/a.html", "a\n");
		run("-log", site);
		String log = read(file("Spider.html"));
		assertTrue(log.contains("<td>downloaded</td><td><a href=\"cache/localhost/index.htm\">" + site + "</a></td>"));
		assertTrue(log.contains("<td>downloaded</td><td><a href=\"cache/localhost/a.html\">" + site + "a.html</a></td>"));
	}

	@Test
	public void notFoundWritesTheHeadersToALogFile() throws Exception {
		// missing.html has no page, so the server returns 404 and Spider stores the response
		// headers next to where the file would go.
		assertTrue(run(site + "missing.html").contains("HTTP response code: 404 Not Found"));
		String log = read(file("cache/localhost/missing.html.log"));
		assertTrue(log.startsWith("HTTP/1.1 404 Not Found"));
		assertTrue(log.contains("Content-type: text/html"));
	}

	@Test
	public void followsOneRedirect() throws Exception {
		page("/", "<a href=\"moved\"> <a href=\"twice\">\n");
		page("/target.html", "target\n");
		moved.put("/moved", "/target.html");
		// /twice redirects to moved, which redirects again to target.html.
		moved.put("/twice", "moved");
		String out = run(site);
		assertTrue(file("cache/localhost/target.html").exists());
		assertTrue(out.contains(site + "moved--->HTTP response code: 301"));
	}

	@Test
	public void reportsConnectionAndUrlErrors() throws Exception {
		// Binding and closing gives a port that has just had its listener removed, so the
		// connection is refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		socket.close();
		assertTrue(run("http://127.0.0.1:" + socket.getLocalPort() + "/").contains("Unable to connect"));
		// A space in the host name and a path climbing above the root must both be reported as a
		// bad URL.
		assertTrue(run("http://local host/").contains("Bad URL"));
		assertTrue(run(site + "../outside.html").contains("Bad URL"));
	}

	@Test
	public void printsUsageAndOptionErrors() throws Exception {
		String usage = "Usage: java Spider [-deepness <levels>] [-anydomain] [-log] [-help] <url>";
		assertTrue(run().contains(usage));
		assertTrue(run("-help").contains(usage));
		String error = "error: deepness must be a positive integer value";
		assertTrue(run("-deepness", "one", site).contains(error));
		// Non-numeric and negative depths give the same error text.
		assertTrue(run("-deepness", "-1", site).contains(error));
		// With -deepness last and no value after it, the ParserException reaches the output
		// through the merged stderr.
		assertTrue(run(site, "-deepness").contains("parser.ParserException: Value is missing for parameter -deepness"));
	}
}
