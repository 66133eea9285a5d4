package kr.or.pelrorex.api.client;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import kr.or.pelrorex.net.protocol.Protocol;
import kr.or.pelrorex.net.protocol.http.JJURLStreamHandlerFactory;

/**
 * API Client JAVA 클래스
 * 전용 URLStreamHandlerFactory를 등록한 뒤 서버와 통신함.
 */
public class APIClient {

    /**
     * All callers share one instance, but the URI and parameters are kept per thread, so execute
     * uses what the same thread's latest init set.
     */
    private static APIClient m_client = null;							// APIClient instance
    private boolean g_debug = false;									// Debug option
    private ThreadLocal m_uri = new ThreadLocal();						// 서버 접속을 위한 URI
    private ThreadLocal m_param = new ThreadLocal();					// 입력 parameter

    /**
     * APIClient Class의 static instance 반환
     * @return APIClient
     */
    public static synchronized APIClient getInstance() {
        if (m_client == null) {
            synchronized (APIClient.class) {
                if (m_client == null) {
                    m_client = new APIClient();
                }
            }
        }
        return m_client;
    }

    /**
     * APIClient constructor
     */
    private APIClient() {
        // This runs once per class loader because the instance is created only once.
        initStreamHandlerFactory();
    }

    /**
     * Debug option 설정
     * @param flag - debug 여부
     */
    public void setDebug(boolean flag) {
        System.out.println( new StringBuffer("## APIClient.setDebug() : default debug option : ").append(this.g_debug).toString() );
        System.out.println( new StringBuffer("## APIClient.setDebug() : change debug option : ").append(flag).toString() );
        this.g_debug = flag;
    }

    /**
     * 요청할 URI + Param 설정
     * @param uri - 서버 접속용 URI
     * @param paramstr - parameter
     */
    public void init(String uri, String paramstr) {
        this.m_uri.set(uri);
        this.m_param.set(paramstr);
    }

    /**
     * APIClient 실행
     * @return server와 통신후 결과 return
     * @throws Exception 예외 발생시
     */
    public String execute() throws Exception {
        String uri = (String) this.m_uri.get();
        String param = (String) this.m_param.get();
        if(g_debug) {
            System.out.println( new StringBuffer("## APIClient.execute() : URL : ").append(uri).toString() );
            System.out.println( new StringBuffer("## APIClient.execute() : param : ").append(param).toString() );
        }

        URL u = null;
        URLConnection uc = null;
        HttpURLConnection huc = null;

        int responseCode = -1;
        int contentLength = -1;
        String responseMsg = "";
        String mimeType = "";

        String contents = "";

        String protocol = Protocol.getProtocol(uri);

        if(g_debug) {
            System.out.println( new StringBuffer("## APICLient.execute() > Protocol : ").append(protocol).toString() );
        }

        if (protocol == null) {
            throw new Exception("# APIClient.execute() : No protocol");
        }
        if (!Protocol.isSupport(uri)) {
            throw new Exception( new StringBuffer(" APIClient.execute() : Unsupport protocol : ").append(protocol).toString() );
        }

        // The parameters go in the URL's query string, which the connection sends as the POST
        // request body.
        u = new URL(new StringBuffer(String.valueOf(uri)).append("?").append(param).toString());
        uc = getURLConnection(u);
        if (uc == null) {
            throw new Exception("URLConnection is null");
        }
        // Only HTTP connections are accepted; any other connection type fails this cast with
        // ClassCastException.
        huc = (HttpURLConnection) uc;
        huc.setRequestMethod("POST");
        huc.setDoOutput(true);
        // This call opens the connection, so the method and output flag must be set before it;
        // changing them afterwards throws IllegalStateException.
        responseCode = huc.getResponseCode();
        responseMsg = huc.getResponseMessage();
        contentLength = huc.getContentLength();
        mimeType = huc.getContentType();

        // The connection returns the body for an error status too, so the caller gets the error
        // body as text.
        InputStream in = huc.getInputStream();
        // A value of -1 means the response has no Content-Length header, so the body is read line
        // by line until end of stream. The stream is closed even when reading fails.
        try {
            if (contentLength == -1) {
                contents = APIClient.getTextFile(new BufferedReader(new InputStreamReader(in, "UTF-8")));
            } else {
                contents = APIClient.getTextFile(in, contentLength);
            }
        } finally {
            in.close();
        }
        if(g_debug) {
            System.out.println("## APIClient.execute()");
            System.out.println("> Received Text");
            System.out.println(contents);
        }

        try {
            if (in != null) {
                in.close();
            }
            if (huc != null) {
                huc = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return contents;
    }

    /**
     * 주어진 URL에 대한 연결을 엶
     * @param url - 대상 URL
     * @return 열린 URLConnection
     * @throws Exception - url이 null이거나 연결 실패시
     */
    private URLConnection getURLConnection(URL url) throws Exception {
        if (url == null) {
            throw new Exception("target url is null");
        }
        return url.openConnection();
    }

    /**
     * BufferedReader를 통해 결과를 문자로 읽음
     * @param f - 결과 BufferedReader
     * @return 문자열타입으로 반환된 결과
     * @throws Exception - 예외 발생시
     */
    public static final String getTextFile(BufferedReader f) throws Exception {
        StringBuffer buf = new StringBuffer();
        try {
            // readLine drops line terminators and each line gets "\n" back, so "a\r\nb" becomes
            // "a\nb\n".
            for (String tmp = f.readLine(); tmp != null; tmp = f.readLine()) {
                buf.append(tmp+"\n");
            }
            f.close();
            f = null;
        } catch (Exception e) {
            throw e;
        }

        return new String(buf.toString().getBytes("UTF-8"), "UTF-8");
    }

    /**
     * InputStream을 통해 결과를 문자로 읽음
     * @param in - site InputStream
     * @param len - 결과 바이트 길이
     * @return 문자열타입으로 변환된 결과
     * @throws Exception - 예외 발생시
     */
    public static final String getTextFile(InputStream in, int len) throws Exception {
        String returnString = "";
        ByteArrayOutputStream bo = new ByteArrayOutputStream(len);
        byte[] buf = null;

        try {
            int count = 0;
            buf = new byte[2048];
            int read = 0;
            int all_read = 0;

            // The loop stops at end of stream, after six zero-length reads, or once len bytes are
            // in. With len 3000, reads of 2048 and 952 end it. A read that passes len is kept
            // whole.
            while ((read = in.read(buf, 0, buf.length)) != -1) {
                if (read > 0) {
                    bo.write(buf, 0, read);
                    all_read += read;
                } else if (read == 0) {
                    if (count < 5) {
                        count++;
                    } else {
                        break;
                    }
                }
                if (all_read >= len) {
                    break;
                }
            }
            in.close();
            in = null;
            buf = null;
        } catch (Exception e) {
            throw e;
        } finally {
            buf = null;
        }

        // The body is always decoded as UTF-8, whatever charset the Content-Type names.
        returnString = new String(bo.toByteArray(), "UTF-8");
        bo.close();
        bo = null;

        return returnString;
    }

    /**
     * http protocol에 대한 stream factory 초기화
     */
    private void initStreamHandlerFactory(){
        try{
            // The factory can be set only once per JVM and a second call throws an Error, which is
            // swallowed here. If another factory was set first, that one stays in use.
            URL.setURLStreamHandlerFactory(new JJURLStreamHandlerFactory());
        }catch(Throwable t){}
    }
}
