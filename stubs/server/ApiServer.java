/*
 * Stand-in for the API server that APIClient talks to; it is not the real server. It answers every
 * request with its method, path and query, then each form parameter of the request body, one per line.
 * java stubs/server/ApiServer.java 8080 [8443] serves http (and https with stubs/localhost.p12)
 * on localhost until stopped.
 */
package server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ApiServer
{
	private static final char[] PASSWORD = "changeit".toCharArray();

	public static void main(String[] args) throws Exception
	{
		HttpServer http = startHttp(Integer.parseInt(args[0]));
		System.out.println(new StringBuffer("http on localhost:").append(http.getAddress().getPort()).toString());
		if (args.length > 1)
		{
			HttpsServer https = startHttps(Integer.parseInt(args[1]));
			System.out.println(new StringBuffer("https on localhost:").append(https.getAddress().getPort()).toString());
		}
	}

	/** port 0 takes a free port; stop the server when done */
	public static HttpServer startHttp(int port) throws IOException
	{
		return serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
	}

	public static HttpsServer startHttps(int port) throws Exception
	{
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/localhost.p12"))
		{
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		return (HttpsServer)serve(server);
	}

	private static HttpServer serve(HttpServer server)
	{
		server.createContext("/", ApiServer::answer);
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange) throws IOException
	{
		StringBuffer text = new StringBuffer(exchange.getRequestMethod()).append(" ").append(exchange.getRequestURI()).append("\n");
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : form.split("&"))
		{
			if (pair.length() > 0)
			{
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				text.append(URLDecoder.decode(name, StandardCharsets.UTF_8)).append("=").append(URLDecoder.decode(value, StandardCharsets.UTF_8)).append("\n");
			}
		}
		byte[] body = text.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
