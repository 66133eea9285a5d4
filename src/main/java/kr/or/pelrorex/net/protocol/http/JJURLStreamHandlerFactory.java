/*
 * Chooses a stream handler by protocol name, ignoring case: "http" gets a JJURLStreamHandler and
 * "https" gets a JJHttpsURLStreamHandler, with a new instance made on each call.
 */
package kr.or.pelrorex.net.protocol.http;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import kr.or.pelrorex.net.protocol.https.JJHttpsURLStreamHandler;

/**
 * This Class is for the protocols used by url
 */

public class JJURLStreamHandlerFactory implements URLStreamHandlerFactory
{
    public URLStreamHandler createURLStreamHandler(String protocol)
    {
    	if(protocol == null)
    	{
    		return null;		
    	}
    	
    	if(protocol.equalsIgnoreCase("http"))
    	{
    		return new JJURLStreamHandler();	
    	}
    	else if(protocol.equalsIgnoreCase("https"))
    	{
    		return new JJHttpsURLStreamHandler();
    	}
    	else
    	{
    		// Returning null, here and for a null name, lets java.net.URL fall back to its own
    		// handler for that protocol.
    		return null;	
    	}
    }
}
