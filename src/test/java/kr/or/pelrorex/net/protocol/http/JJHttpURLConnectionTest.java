/*
 * Opens plain java.net.URL connections to the stub server, expects each to be a
 * JJHttpURLConnection, and reads the status, headers and body through the standard URLConnection
 * methods.
 */
package kr.or.pelrorex.net.protocol.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kr.or.pelrorex.api.client.APIClient;
import server.ApiServer;

public class JJHttpURLConnectionTest {
	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		// The tests rely on getInstance having run before the first URL is opened, since open
		// asserts that openConnection yields a JJHttpURLConnection.
		APIClient.getInstance();
		server = ApiServer.startHttp(0);
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static JJHttpURLConnection open(String path) throws Exception {
		URLConnection uc = new URL("http://localhost:" + server.getAddress().getPort() + path).openConnection();
		assertTrue(uc instanceof JJHttpURLConnection);
		return (JJHttpURLConnection) uc;
	}

	@Test
	public void plainUrlConnectionReadsStatusHeadersAndBody() throws Exception {
		JJHttpURLConnection c = open("/page?x=1");
		// Header access comes before getResponseCode, so reading a header alone must carry out the
		// request.
		assertEquals("text/plain; charset=UTF-8", c.getHeaderField("Content-Type"));
		assertEquals(200, c.getResponseCode());
		assertEquals("OK", c.getResponseMessage());
		// Index 0 holds the status line and has a null key, so the header loop below starts at 1
		// and stops at the first null key. Keys are lower-cased because the server's spelling may
		// differ.
		assertEquals("HTTP/1.1 200 OK", c.getHeaderField(0));
		assertNull(c.getHeaderFieldKey(0));
		Map headers = new HashMap();
		for (int n = 1; c.getHeaderFieldKey(n) != null; n++) {
			headers.put(c.getHeaderFieldKey(n).toLowerCase(), c.getHeaderField(n));
		}
		// 14 is the byte length of "GET /page?x=1\n": 3 + 1 + 9 + 1.
		assertEquals("14", headers.get("content-length"));
		assertEquals("text/plain; charset=UTF-8", headers.get("content-type"));
		try (InputStream in = c.getInputStream()) {
			assertEquals("GET /page?x=1\n", new String(in.readAllBytes(), "UTF-8"));
		}
	}

	@Test
	public void postWithoutQuerySendsEmptyBody() throws Exception {
		JJHttpURLConnection c = open("/page");
		// The echo has no parameter lines after "POST /page", so the POST is expected to carry an
		// empty body when the URL has no query.
		c.setRequestMethod("POST");
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			assertEquals("POST /page\n", new String(in.readAllBytes(), "UTF-8"));
		}
	}
}
