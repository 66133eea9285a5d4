package kr.or.pelrorex.net.protocol.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kr.or.pelrorex.api.client.APIClient;
import server.ApiServer;

public class JJHttpURLConnectionTest {
	@Test
	public void plainUrlConnectionReadsStatusHeadersAndBody() throws Exception {
		APIClient.getInstance();
		HttpServer server = ApiServer.startHttp(0);
		try {
			URLConnection uc = new URL("http://localhost:" + server.getAddress().getPort() + "/page").openConnection();
			assertTrue(uc instanceof JJHttpURLConnection);
			JJHttpURLConnection c = (JJHttpURLConnection) uc;
			assertEquals(200, c.getResponseCode());
			assertEquals("OK", c.getResponseMessage());
			assertEquals("text/plain; charset=UTF-8", c.getHeaderField("Content-Type"));
			assertEquals("HTTP/1.1 200 OK", c.getHeaderField(0));
			assertNull(c.getHeaderFieldKey(0));
			Map headers = new HashMap();
			for (int n = 1; c.getHeaderFieldKey(n) != null; n++) {
				headers.put(c.getHeaderFieldKey(n).toLowerCase(), c.getHeaderField(n));
			}
			assertEquals("10", headers.get("content-length"));
			assertEquals("text/plain; charset=UTF-8", headers.get("content-type"));
			try (InputStream in = c.getInputStream()) {
				assertEquals("GET /page\n", new String(in.readAllBytes(), "UTF-8"));
			}
		} finally {
			server.stop(0);
		}
	}
}
