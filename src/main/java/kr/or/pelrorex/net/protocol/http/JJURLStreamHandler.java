package kr.or.pelrorex.net.protocol.http;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stream handler that opens JJHttpURLConnection connections
 * for http URLs.
 * @see java.net.URLConnection
 */

public class JJURLStreamHandler extends URLStreamHandler
{
	public JJURLStreamHandler() 
	{
	}

	/**
	 * Each call returns a new connection that is not yet connected; nothing opens until connect.
	 */
	public URLConnection openConnection( URL url )  throws IOException
	{
		return new JJHttpURLConnection( url, this );
	}
}
