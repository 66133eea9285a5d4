package kr.or.pelrorex.net.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>서버에 접속하고자 하는 url과 Server/Client 프로그램들의 프로토콜 지원여부를
 * 판단하여 true/false를 return</p>
 */
public class Protocol
{
	/**
	 * Only the keys of these maps are read; the stored values never are.
	 */
	private static String 				dummy = "";
	private static Map					m_support = new HashMap();
	private static Map					m_protocol = new HashMap();
	private static Map					m_format  = new HashMap();	// support formats
	static
	{
		m_protocol.put("http", dummy );
		m_protocol.put("https", dummy );				
		// m_support holds the same keys as m_protocol, so isProtocol and isSupport currently give
		// the same answer.
		m_support.put("http", dummy );
		m_support.put("https", dummy );
				
		m_format.put(".gif", dummy);
		m_format.put(".jpg", dummy);
		m_format.put(".swf", dummy);
		m_format.put(".class", dummy);
		m_format.put(".jar", dummy);
		m_format.put(".cab", dummy);	
		m_format.put(".css", dummy);
		m_format.put(".ico", dummy);			
	}
	
    private Protocol()
    {
    }
    
	/**
	 * url로 부터 ":" 전까지를 protocol 로 구분
	 * <BR>
	 * <pre>
	 * 사용예>
	 *   protocol = getProtocol("http:aaa.bbb");  => 'http'
	 * </pre>
	 * @param url 접속글사용
	 * @return String 접속할 url 의 protocol String
	 */    
    public static String getProtocol(String url)
    {
        int 	pos = -1;
        String  protocol = null;
        
        // Returns null when there is no colon or the url starts with "//", so a scheme-relative
        // url gets no protocol.
        if( url == null || -1 == ( pos = url.indexOf(":") ) || url.startsWith("//") ) {
            return null;
        }
        // Everything before the first colon, in its original case: "HTTP:x" gives "HTTP" and
        // "host:8080" gives "host".
        protocol = url.substring(0, pos);
        
        return protocol;
    }
    
    
	/**
	 * url 의 protocol(예:http)이 이 프로그램의 지원프로토콜 subset인 table에 해당되는지 검사
	 * 
	 * <pre>
	 * 사용예>
	 *   flag = isProtocol("gopher");  => false
	 * </pre>
	 * @param url 접속글
	 * @return boolean 지원대상인으면 true 그렇지 않으면 false
	 */      
    
    public static boolean isProtocol(String url)
    {
        String key = getProtocol(url);
        
        // The key is lower-cased first, so "HTTP:..." is accepted as "http".
        if(key != null && m_protocol.containsKey(key.toLowerCase()))
        {
        	 return true;
        } else
        {
        	 return false;
        }
    }
    
	/**
	 * url 의 protocol(예:http)이 이 프로그램의 지원프로토콜 인지 검사
	 * 
	 * <pre>
	 * 사용예>
	 *   flag = isSupport("gopher");  => false
	 * </pre>
	 * @param url 접속글
	 * @return boolean 지원하면 true 그렇지 않으면 false
	 */         
    
    public static boolean isSupport(String url)
    {
        String key = getProtocol(url);
        
        if(key != null && m_support.containsKey(key.toLowerCase()))
        {
			return true;
        } else
        {
        	return false;
        }
    }    
    
	/**
	 * Throws NullPointerException when keys is null.
	 */
	public static boolean isSupportFormat(String keys )
	{

		// This matches an extension anywhere in keys, not only at its end, and does not consult
		// m_format.
		if(   keys.indexOf(".gif") > -1	
		  ||  keys.indexOf(".jpg") > -1		
		  ||  keys.indexOf(".swf") > -1	
		  ||  keys.indexOf(".class") > -1
		  ||  keys.indexOf(".jar") > -1
		  ||  keys.indexOf(".cab") > -1
		  ||  keys.indexOf(".js") > -1
		  ||  keys.indexOf(".css") > -1
		  ||  keys.indexOf(".ico") > -1	
		 ) 
		{
			return true;
		} else
		{
			return false;
		}
	}
}
