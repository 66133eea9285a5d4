/*
 * Adapts the HTTP connection it extends to https: it accepts only the protocol name "https", gives
 * 443 as default port, and opens TLS sockets that check the server's host name.
 */
package kr.or.pelrorex.net.protocol.https;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.net.URLStreamHandler;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import kr.or.pelrorex.net.protocol.http.JJHttpURLConnection;

public class JJHttpsURLConnection extends JJHttpURLConnection {
    public JJHttpsURLConnection(URL url, URLStreamHandler handler) throws IOException {
        super(url, handler);
    }

    protected boolean support(String protocol)
    {
        return "https".equals(protocol);
    }

    protected Socket createSocket(String host, int port) throws IOException
    {
        return getSecureSocket(host, port);
    }

    protected int getDefaultPort()
    {
        return 443;
    }

    private Socket getSecureSocket(String host, int port) throws IOException {
        // Register the SSL provider (from "ssl.provider" or the default) before opening the socket
        try
        {
            String sSSLProvider = System.getProperty("ssl.provider");
            if(sSSLProvider == null)
                sSSLProvider = "SunJSSE";
            // The value is loaded as a class name only when no provider by that name is
            // registered, so repeat calls add nothing.
            if(Security.getProvider(sSSLProvider) == null)
                Security.addProvider((Provider)Class.forName(sSSLProvider).newInstance());
        }
        catch(Throwable e) {
            // Any failure here, including a missing class, reaches the caller as an IOException
            // carrying the cause's text.
            throw new IOException(new StringBuffer("Error adding security provider: ").append(e).toString());
        }
        SSLSocket socket = (SSLSocket)((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(host, port);
        SSLParameters params = socket.getSSLParameters();
        // Makes the handshake verify the server certificate against the host name, on top of the
        // trust-chain check.
        params.setEndpointIdentificationAlgorithm("HTTPS");
        socket.setSSLParameters(params);
        return socket;
    }
}
