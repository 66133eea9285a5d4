/*
 * Hands out a new https connection bound to this handler for each URL it is asked to open.
 */
package kr.or.pelrorex.net.protocol.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class JJHttpsURLStreamHandler extends URLStreamHandler
{

    public JJHttpsURLStreamHandler()
    {
    }

    public URLConnection openConnection(URL u) throws IOException
    {
        return new JJHttpsURLConnection(u, this);
    }
}
