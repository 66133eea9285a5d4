/*
 * Runs APIClient against the ApiServer stub on loopback, which starts once on free ports for the
 * whole class and stops afterwards. Each case posts a form through the instance from getInstance
 * and compares the returned text with the server's echo: the method and path, then each decoded
 * parameter on its own line. The cases cover http and https, rejection of unsupported protocols,
 * settings kept per thread by init, and the two static text readers.
 */
package kr.or.pelrorex.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLHandshakeException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import server.ApiServer;

public class APIClientTest {
    /**
     * Echo expected for the form name=kim&age=30 posted to /api: "POST /api" first, then one
     * decoded name=value per line, each line ending in a newline.
     */
    private static final String ANSWER = "POST /api\nname=kim\nage=30\n";
    private static HttpServer http;
    private static HttpServer https;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, so the tests read the real port back from
        // getAddress instead of fixing one that might already be in use.
        http = ApiServer.startHttp(0);
        https = ApiServer.startHttps(0);
    }

    @AfterClass
    public static void stop() {
        // A delay of 0 closes each server at once without waiting for open exchanges.
        http.stop(0);
        https.stop(0);
    }

    private static String post(String uri) throws Exception {
        return post(uri, "name=kim&age=30");
    }

    private static String post(String uri, String form) throws Exception {
        // Every call gives init the URI and form before execute, whose returned text is compared
        // with the server's echo.
        APIClient client = APIClient.getInstance();
        client.init(uri, form);
        return client.execute();
    }

    @Test
    public void postsFormOverHttp() throws Exception {
        String uri = "http://localhost:" + http.getAddress().getPort() + "/api";
        assertEquals(ANSWER, post(uri));
        // Content-Length counts the bytes of the form, not its characters
        assertEquals("POST /api\nname=김민수\n", post(uri, "name=김민수"));
    }

    @Test
    public void eachThreadExecutesWhatItsOwnInitSet() throws Exception {
        String uri = "http://localhost:" + http.getAddress().getPort() + "/api";
        APIClient client = APIClient.getInstance();
        client.init(uri, "name=kim&age=30");
        Thread other = new Thread(() -> APIClient.getInstance().init(uri + "/other", "name=lee"));
        other.start();
        other.join();
        assertEquals(ANSWER, client.execute());
    }

    @Test
    public void refusesUriWithoutSupportedProtocol() {
        // Neither URI uses http or https: the first has no scheme at all and the second uses ftp.
        // fail throws AssertionError, which is an Error rather than an Exception, so the catch
        // below cannot swallow it.
        for (String uri : new String[] { "localhost/api", "ftp://localhost/x" }) {
            try {
                post(uri);
                fail(uri);
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().contains("protocol"));
            }
        }
    }

    @Test
    public void postsFormOverHttpsOnlyToTheCertifiedHost() throws Exception {
        // The first post must succeed, so the client has to accept the server's certificate for
        // localhost. The second post reaches the same server by IP, and the test requires the
        // handshake to fail there because the name does not match.
        int port = https.getAddress().getPort();
        assertEquals(ANSWER, post("https://localhost:" + port + "/api"));
        try {
            post("https://127.0.0.1:" + port + "/api");
            fail("certificate does not name 127.0.0.1");
        } catch (SSLHandshakeException e) {
        }
    }

    @Test
    public void readsText() throws Exception {
        // "한글 ok" is 9 bytes in UTF-8, since each Hangul syllable takes 3. SequenceInputStream
        // never crosses into the second stream within one read, so a single read can return at
        // most those 9 bytes and "rest" would need another.
        byte[] first = "한글 ok".getBytes(StandardCharsets.UTF_8);
        byte[] rest = "rest".getBytes(StandardCharsets.UTF_8);
        // the first read passes len and is kept whole; the next one is never made
        assertEquals("한글 ok", APIClient.getTextFile(new SequenceInputStream(new ByteArrayInputStream(first), new ByteArrayInputStream(rest)), 3));
        // BufferedReader.readLine drops both "\r\n" and a missing final terminator, so every line
        // comes back ending in a single "\n".
        assertEquals("a\nb\n", APIClient.getTextFile(new BufferedReader(new StringReader("a\r\nb"))));
    }
}
