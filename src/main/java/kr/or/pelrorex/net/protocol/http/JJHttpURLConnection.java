package kr.or.pelrorex.net.protocol.http;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketPermission;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.security.Permission;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * Sends one HTTP/1.0 request per instance with "Connection: Close", so the response ends when the
 * server closes the socket. The headers are written at connect time or when the output stream
 * notifies through update.
 */
public class JJHttpURLConnection extends HttpURLConnection implements Observer
{
	private final String HTTP = "HTTP/1.0";

	private URLStreamHandler 	m_handler			= null;

	private Socket				m_socket			= null;
	private ResponseHeaders 	m_responseProperty	= null;
	private Map              	m_requestProperty   = null;
	private JJHttpInputStream   m_input				= null;
	private JJHttpOutputStream	m_output    		= null;
 

	// attribute
	private int    				m_port     			;
	private String 				m_host     			; 
	private String 				m_uri				;
	private String				m_protocol			;
	private boolean				m_isHeaderWritten	= false;
    private String              m_proxyHost         = null;
    private int                 m_proxyPort         = -1;
    private boolean             m_usingProxy        = false;
	private int				    m_soTimeout			= 1000 * 100;	/* 100 seconds */
	private IOException		    m_ioe;
	private boolean				cookieWriten		=false;
	// Do something about the proxy settings
	static
	{
		checkProxySetting();
	}

/* =============================================================
 *	
 *	Inner Class Section
 *
 *	- PosToName : position to (Name&Value) mapping class 
 *	- ResponseHeaders : parsing response stream for real header data
 *
 * ============================================================= */
	
	class PosToName 
	{
		/**
		 * Positions start at 1 so they line up with getHeaderFieldKey(n), where slot 0 stands for
		 * the status line kept in ResponseHeaders.response.
		 */
		int global_index = 1;
		
		private final static String empty = "@#$";

		public String[] name;
		public String[] value;
 
		PosToName() { this( 10 );}

		PosToName( int size ) 
		{
			name = new String[ size ];
			value = new String[ size ];
		}

		public void put( String header, String val)
		{
			// Grows both arrays together so that one position always indexes a matching name and
			// value.
			ensureCapacity();
			name[ global_index ]= header;
			value[ global_index++ ]= val;
		}
 
		/**
		 * Get the `i'th header key? starts with 1
		 */
		public String getKey( int pos )
		{
			try
			{
				// Positions at or past the next free slot return null; that is how callers find
				// the end of the header list.
				if( pos >= global_index )
				{
					return null;
				}

				return name[ pos ];
			}
			catch( Exception ex )
			{
				return null;
			}
		}
 
		public String getValue( int pos )
		{
			try
			{
				if( pos >= global_index )
				{
					return null;
				}

				return value[ pos ];
			}
			catch( Exception ex )
			{
				return null;
			}
		}

		private void ensureCapacity() 
		{
			if( global_index <= name.length )
			{
				String[] name_tmp = new String[ name.length + 5 ];
				System.arraycopy( name, 0, name_tmp, 0, name.length );
				name = name_tmp;
				
				String[] value_tmp = new String[ value.length + 5 ];
				System.arraycopy( value, 0, value_tmp, 0, value.length );
				value = value_tmp;
			}
		}

		public void finalize() throws Throwable 
		{
			name = null;
			value = null;
		}

		public String toString() 
		{
			StringBuffer buf = new StringBuffer();
			
			buf.append( new StringBuffer("Total Count = ").append( global_index ).toString());

			for( int i = 1; i < global_index; i++ )
			{
				if( i != global_index-1 )
				{
					buf.append( new StringBuffer( String.valueOf( i )).append("=").append( name[ i ]).append(",").toString());
				}
				else
				{
					buf.append( new StringBuffer( String.valueOf( i )).append("=").append( name[ i ]).toString());
				}
			}

			return buf.toString();
		}
	}

	class ResponseHeaders
	{
		/* Response's headers by position: <position,key>,<position,value> */
		PosToName map			;		
		
		/* Response's headers <key, value> HashMap */
		Map       headers		;

		String response=null;

		boolean parsed = false;

		ResponseHeaders()
		{
			map = new PosToName(10);
			headers = new HashMap();
		}

		/**
		 * Runs only once per response. Later calls return at once, so getInputStream can be called
		 * again without reading body bytes as headers.
		 */
		public void parse(JJHttpInputStream is) throws IOException
		{
			if(!parsed)
			{
				parseStatusLine(is);
				parseHeaders(is);
				parsed=true;
			}
		}

		private void parseStatusLine(JJHttpInputStream in) throws IOException
        {
			if (!isConnected())
            {
				return;    
			}

			// A status line longer than 512 bytes comes back in pieces; the loop below joins them
			// until a chunk ends in '\n'.
			byte[] status = new byte[512];

			StringBuffer	line  = new StringBuffer();
			
			int i = in.readLine(status, 0, status.length);

			if (i < 0)
			{
				disconnect();
				throw new EOFException(new StringBuffer("Illegal Http response line : size = ").append(i).toString());
			}
			
			line.append(new String(status, 0, i));
			
			// Stops early when readLine returns 0 or less, keeping whatever was read so far.
			while (status[i-1] != '\n')
            {
				if ((i = in.readLine(status, 0, status.length)) > 0)
                {
					line.append(new String(status, 0, i));		
				}
				else
				{
					break;
				}
			}
 
			response = line.toString().trim();
			try
			{
				// Skips every space after the protocol token and takes the next three characters
				// as the code. For example, "HTTP/1.1 200 OK" gives ind 9, code "200" and message
				// "OK".
				int ind = response.indexOf(' ');	
				while (response.charAt(ind) == ' ')
				{ 
					ind++;
				}
				setResponseCode(Integer.parseInt(response.substring(ind, ind+3)));
				setResponseMessage(response.substring(ind+4).trim());
			}
			catch(Exception e)
			{
			}
		}
 
		/* reads header lines, joining continuation lines that start with a space or tab */ 
		private void parseHeaders(JJHttpInputStream in) throws IOException
		{
			Vector list = new Vector();
			 
			byte[] b = new byte[ 1024 ];

			while ( true )
			{
				StringBuffer line = new StringBuffer();
				int i = in.readLine( b, 0, b.length );
				
				if( i <= 0 )
				{
					break;
				}

				line.append(new String(b, 0, i));

				while (b[i-1] != '\n')
				{
					if ((i = in.readLine( b, 0, b.length )) > 0)
                    {
						line.append( new String( b, 0, i ));
					}
					else
					{
						break;
					}
				}

				// check for line terminator.
				if (b[0] == '\n' || b[1] == '\n')
				{
					break;
				}
				
				char ch = line.charAt( 0 );
				
				// A line starting with space or tab continues the previous header. A leading one
				// with no previous header is kept as its own line.
				if( list.size() > 0 && ( ch == ' ' || ch == '\t' ) )		// multiline
				{
					StringBuffer last = ((StringBuffer)list.lastElement()).append( line );
					list.setElementAt( last, list.size()-1 );
				}
				else
				{
					list.addElement( line );
				}
			}
			
			if( list.size() > 0 )
			{
				parseHeader( in, list );
			}
		}
 
		private void parseHeader( JJHttpInputStream is, Vector list ) throws IllegalArgumentException
		{
			for( int i = 0; i < list.size(); i ++ )
			{
				// parse the key/value pair
				String line = ((StringBuffer)list.elementAt( i )).toString();
				
				int index = line.indexOf(':');
				
				// Lines without a colon are dropped.
				if (index == -1) continue;
				
				// These throw IllegalArgumentException, an unchecked exception that passes out of
				// parse and getInputStream uncaught.
				if (line.length() < index+3) throw new IllegalArgumentException("Token without value");
				if (line.charAt(index+1) == '\n') throw new IllegalArgumentException("No token");
				
				String name  = line.substring(0, index).trim();
				String value = line.substring(index+1, line.length()).trim();

				if (name.equalsIgnoreCase("Content-Length"))
				{
					try
					{
						// Parses the length before storing it, so a non-numeric value is neither
						// stored nor passed to the stream.
						int lengths = Integer.parseInt(value);

						put("Content-Length", value);
						is.setContentLength(lengths);
					}
					catch (NumberFormatException nfe)
					{
						throw new IllegalArgumentException("Integer value expected");
					}
				}
				else if (name.equalsIgnoreCase("Set-Cookie"))
				{
					put(name, value);
				}
				else
				{
					put(name, value);
				}
			}
		}

		/** key/value pair */
		public void put( String name, String value ) 
		{
			// Null names or values are skipped. The map keeps every occurrence in order, while
			// headers keeps only the last value for each lowercased name.
			if (name != null && value != null) 
			{
				map.put(name, value);
				headers.put(name.toLowerCase(), value);
			}
		}

		public String get( String name )
		{
			if( name != null )
			{
				// Lookup by name ignores case because keys are stored lowercased.
				return (String)headers.get( name.toLowerCase() );
			}
			return null;
		}
 
		/** returns number-th field in response */
		public String get(int n) 
		{
			if(n == 0)
			{
				return response;
			}
			return map.getValue( n );
		}

		/** returns number-th fieldName in response */
		public String getKey(int n) 
		{
			if(n == 0)
			{
				return null;
			}
			return map.getKey( n );
		}

		public void finalize() throws Throwable
		{
			clear();
		}

		public void clear() 
		{
			map = null;

			if (headers != null) 
			{
				headers.clear( );
				headers = null;
			}
		}

		/** toString redefinition, for debug :) */
		public String toString() 
		{
			return new StringBuffer( String.valueOf( map.toString() ) ).append("\n").append( headers.toString() ).toString();
		}
	}

 
/* =============================================================
 *	
 *	Common Methods Section
 *
 *	- Contructor : Constructor
 *	- init : Initialize connection components
 *
 * ============================================================= */
    
	public JJHttpURLConnection( URL url, URLStreamHandler handler ) throws IOException 
	{
		super( url );
		m_handler = handler;
		init();
	}

	private void init() 
	{
		// -1 means no status has been parsed yet.
		responseCode = -1;
		
		m_requestProperty = new HashMap();
		
		// A URL without an explicit port gives -1, which is replaced by getDefaultPort (80).
		m_port = url.getPort();

		if (m_port < 0) 
		{
			m_port = getDefaultPort();
		}
		
		m_protocol = url.getProtocol();
		m_host     = url.getHost();
		m_uri      = url.getFile();

		// An empty file part becomes "/", because the request line needs a path.
		if( m_uri == null || m_uri.length() == 0 )
		{
			m_uri = "/";
		}
    }

/* =============================================================
 *	
 *	Core Method Section
 *
 *	- connect : Connecting with host
 *	- disconnect : Disconnecting
 *  - cleanUpSocket : Socket shutdown
 *  - support : Protocol support
 *	- getDefaultPort : Returns  port
 *  - createSocket : Initial Socket
 *
 * ============================================================= */
	
/**
* Opens an HTTP connection  
* @exception UnknownHostException
* @exception ConnectException
* @exception NoRouteToHostException
* @exception IOException
*/
 
	public void connect() throws IOException
	{
		boolean close = true;

		// A second connect does nothing unless an error was stored earlier; in that case the same
		// error is thrown again.
		if( connected )
		{
			if( m_ioe != null )
			{
				throw m_ioe;
			}
			
			return;
		}
        
		try
		{
			if( !support( m_protocol ) )
			{
				throw new ProtocolException( new StringBuffer( "[" ).append( url.getProtocol() ).append( "] Protocol not supported " ).toString() );
			}
			
			m_socket = createSocket( m_host, m_port );

			try 
			{
				// The timeout and no-delay settings are optional; failing to set them does not
				// fail the connection.
				m_socket.setSoTimeout( m_soTimeout );
				m_socket.setTcpNoDelay( true );
			}
			catch( IOException e ) {}
            
			// Must be set before writeHeaders, which returns without writing anything while not
			// connected.
			connected = true;
			
			m_responseProperty = new ResponseHeaders();

			m_input = new JJHttpInputStream( m_socket.getInputStream() );
			
			m_output = new JJHttpOutputStream( m_socket.getOutputStream() );
			
			m_output.setObserver( this );

			writeHeaders();
			
			// Reached only on success. Any exception leaves close true, so finally closes the
			// socket and resets connected and responseCode.
			close = false;
		}
		catch( UnknownHostException ioe )
		{
		    throw ioe;
		}
		catch( ConnectException ioe )
		{
            throw ioe;
		}
		catch( NoRouteToHostException ioe ) 
		{
            throw ioe;
        }
		catch( IOException ioe ) 
		{
            throw ioe;
        }
        finally 
		{
            if( close ) 
			{
                responseCode = -1;
                connected = false;
 				if( m_socket != null )
				{
                    try 
					{
                        m_socket.close();
                    	m_socket = null;
					}
                    catch( IOException e) {}
                }
            }
        }
	}
 
	protected boolean support( String protocol )
	{
		return "http".equals( protocol );
	}
 
	protected int getDefaultPort() 
	{ 
		return 80; 
	}
 
	/**
	* creates socket used to create data connection 
	* @param       host : remote hostname
	* @param       port : remote port 
	* @return      a java.net.Socket if the connection was successfull.
	* @exception   IOException - Could not connect to host
	* @exception   UnknownHostException - Unknown host
	*/
	protected Socket createSocket( String host, int port ) throws IOException
	{
    	return new Socket( host, port );
	}

	/**
	* Disconnect 
	*/
	public void disconnect() 
	{
        if( connected )
		{ 
            connected = false;
            cleanUpSocket( m_socket );
			m_socket = null;
        }

        responseCode = -1;
    }
    
	private void cleanUpSocket( Socket socket )
	{
		if( socket == null ) 
		{
			return;
		}

		try
		{
			// Waits at most 1 second while unread bytes are drained, so closing does not block on
			// a slow peer. All errors here are ignored.
			socket.setSoTimeout( 1000 );

			InputStream in = socket.getInputStream();
			
			int available = in.available();

			if( available > 0 )
			{
				in.skip( available );
			}

			in.close();
			
			in = null;
        }
		catch( Exception e ){}
		
		try { socket.close(); } catch( Exception e) {}

		socket = null;
    }

/* =============================================================
 *	
 *	Update For ProxyLogic Section
 *
 *	- getPermission : Returns SocketPermission
 * 	- usingProxy : Proxy Logic Check
 *
 * ============================================================= */
    
	/**
	* Gets permission.
	*/
    public Permission getPermission() throws IOException
	{
        // This builds "host:port", with the default port when the URL has none.
        int port = url.getPort();
        
        port = port < 0 ? getDefaultPort() : port;
        
		String hostPort = new StringBuffer( String.valueOf( url.getHost() ) ).append( ":" ).append( port ).toString();
        
		Permission permission = new SocketPermission( hostPort, "connect,listen,accept,resolve" );

        return permission;
    }
    
	/**
	* check whether using proxy 
	*/
    public boolean usingProxy()
	{
        return false;
    }

	private static void checkProxySetting()
	{
	}

/* =============================================================
 *	
 *	IO Stream Method Section
 *
 *	- getInputStream : Returns InputStream
 *	- getOutputStream : Returns OutputStream
 *  - getErrorStream : (not support)
 *
 * ============================================================= */
 	
	public InputStream getErrorStream()
	{
		return null; /* not support */
	}

 	public InputStream getInputStream() throws IOException 
	{
		connect();

		// The status and headers are read before the stream is returned, so the caller sees only
		// the body.
		if( getDoInput() )
		{
			parseHeader();
			return m_input;
		}
        
		throw new UnknownServiceException("protocol doesn't support input");
	}
	
	public OutputStream getOutputStream() throws IOException 
	{
		connect();
        	
		if( getDoOutput() ) 
		{
			return m_output;
		}
        
		throw new UnknownServiceException( "protocol doesn't support output" );
    }

/* =============================================================
 *	
 *	Utility Method Section
 *
 *	- getHeaderField : Returns Value Of HeaderField
 * 	- getHeaderFieldKey : Returns Key Of HeaderField
 *	- setRequestProperty : Settting Property Of Request
 * 	- getRequestProperty : Returns Property Of Request
 *  - update : Writes headers when the output stream notifies
 *  - setCookie : Settting Cookie Information
 *  - proxyHeaders : (not support)
 *  - nonProxyHeader : Writting Request Data To Stream
 *  - parseHeader : Parsing Response Headers
 *  - writeHeaders : Writting Headers
 *  - setResponseCode : Settting ResponseCode
 * 	- setResponseMessage : Settting ResponseMessage
 * 	- getResponseCode : Returns ResponseCode
 * 	- getResponseMessage : Returns ResponseMessage
 * 	- isConnected : Is Connected Check
 * 	- finalize : Connection close / data clear
 * 	- clear : Data Clear
 *
 * ============================================================= */
    
    public String getHeaderField( String name) 
	{
        // The status line and headers are read first; null when they cannot be.
        try { getResponseCode(); } catch( IOException e ) { return null; }
        return m_responseProperty.get(name);
    }

    public String getHeaderFieldKey( int pos) 
	{
        try { getResponseCode(); } catch( IOException e ) { return null; }
        return m_responseProperty.getKey(pos);
    }
    
	public String getHeaderField( int pos )
	{
        try { getResponseCode(); } catch( IOException e ) { return null; }
        return m_responseProperty.get( pos );
    }

	public void setRequestProperty( String key, String value )
	{
        // Request properties are frozen once connected, since the headers are written during
        // connect. This throws an Error, not an IOException.
        if( connected )
		{
			throw new IllegalAccessError("Already connected");
        }
		
		// A null key or value is ignored, not stored.
		if( key != null && value != null )
		{
            m_requestProperty.put( key, value );
        }
    }
    
	public String getRequestProperty(String key)
	{
        if( connected )
		{
			throw new IllegalAccessError("Already connected");
       	}
		
		if( key != null )
		{
        	return (String)m_requestProperty.get( key );
        }

		return null;
    }

	/** writes the headers when notified by the output stream */
	public void update( Observable observable, Object obj )
	{
		try
		{
			JJHttpOutputStream outHeader = (JJHttpOutputStream)obj;

		    try
			{
				if( !m_isHeaderWritten )
				{
    	       	    writeHeaders();
				}
       	   	}
	    	catch( IOException ioe )
			{
				outHeader.setException( ioe );
			}
		}
		catch (ClassCastException e) {}
    }

    private void setCookie( PrintWriter request ) throws IOException
	{
	}

	private void proxyHeaders( PrintWriter request ) throws IOException
	{
		throw new IOException("Proxy doesn't support");
	}
	
	private void nonProxyHeaders( PrintWriter request ) throws IOException
	{
		// For POST the query is cut from the request line, so "/a/b?x=1" is sent as "/a/b", and the
		// query is sent as the body instead. Other methods keep it in the request line.
		int ipos = m_uri.indexOf("?");
		String newuri = "";

		if(ipos != -1 && method.equals("POST"))
		{
			newuri = m_uri.substring(0, ipos);
		}
		else
		{
			newuri = m_uri;
		}
 
		request.print( new StringBuffer( String.valueOf( method )).append( " " ).append( newuri ).append( " " ).append( HTTP ).append( "\r\n" ).toString() );
		request.print( new StringBuffer( "User-Agent: " ).append( "FlexMateJavaClient" ).append( "/" ).append( "2.5.4" ).append( "\r\n" ).toString() );
		request.print( "Content-type: application/x-www-form-urlencoded\r\n" );
		request.print( "Accept: */*\r\n" );
		request.print( new StringBuffer( "Host: " ).append( getURL().getHost() ).append( "\r\n" ).toString() );
		request.print( "Connection: Close\r\n" );
    }

	private void parseHeader() throws IOException
	{
		m_responseProperty.parse( m_input );
	}

	private void writeHeaders() throws IOException
	{
		if( !connected || m_isHeaderWritten)
		{ 
			return;
		}
		
		// The flag is set before writing so a nested update call from the output stream does not
		// write the headers twice.
		m_isHeaderWritten = true;
		
		// Once the stream is committed, nothing more is written ahead of it.
		if( !m_output.isCommitted() )
		{
			// The whole request is built in memory and handed to the stream in one printHeader
			// call.
			ByteArrayOutputStream baos = new ByteArrayOutputStream( 1024 );
			PrintWriter request = new PrintWriter( baos );
			
			if( usingProxy() )
			{
				proxyHeaders( request );
			}
			else
			{
				nonProxyHeaders( request );
			}

			setCookie( request );

			if(method.equals("POST"))
			{
				// Content-Length is the byte count of the query string, which is written as the body
				// below. For example, "a=1&b=2" gives 7, and a URL without a query gives 0.
				request.print(new StringBuffer( "Content-Length: " ).append( getURL().getQuery() == null ? 0 : getURL().getQuery().getBytes().length ).append( "\r\n" ).toString());
			}

            for( Iterator e = m_requestProperty.keySet().iterator(); e.hasNext(); )
			{
				String key = (String)e.next();

				String value = (String)m_requestProperty.get( key );
	
				request.print(new StringBuffer(key).append( ": " ).append( value ).append( "\r\n" ).toString());
				System.out.println(new StringBuffer( "\t" ).append( key ).toString());    	
			}
        
			// The blank line ends the headers; it must come after all request properties.
			request.print("\r\n");

			if(method.equals("POST") && getURL().getQuery() != null)
			{
				String qrypart = getURL().getQuery();
				request.print(qrypart);
				request.print("\r\n\r\n");
			}
 
			request.flush(); 
			m_output.printHeader(baos.toByteArray());
			m_output.commit();
		} 
	}
    	
    	private void setResponseCode(int code) 
	{ 
		responseCode = code; 
	}
  
    	private void setResponseMessage(String msg) 
	{ 
		responseMessage = msg; 
	}
    	
    	/**
    	 * The status line and headers are parsed before returning, so the code is known without
    	 * reading the body first.
    	 */
    	public int getResponseCode() throws IOException 
	{
        	connect();
        	writeHeaders();
        	parseHeader();
        	return responseCode;
    	}
    
    	public String getResponseMessage() throws IOException 
	{
        	connect();
        	writeHeaders();
        	parseHeader();
        	return responseMessage;
    	}
    	
    	private boolean isConnected() { return connected; }

	/**
	 * Closes the socket and drops header data when the connection is collected.
	 */
	public void finalize() 
	{
		disconnect();
		clear();
	}
    	
    	private void clear() 
	{
		// remove references
       		if (m_requestProperty != null) 
		{
        		m_requestProperty.clear();
        		m_requestProperty = null;
        	}
        
        	if (m_responseProperty != null) 
		{
        		m_responseProperty.clear();
        		m_responseProperty = null;
        	}
    	}

	private static final void debug( String message ) 
	{ 
   	}
}
