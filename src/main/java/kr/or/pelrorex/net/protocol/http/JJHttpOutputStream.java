package kr.or.pelrorex.net.protocol.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Observer;

/**
 * 이 클래스는 Protocol 이 HTTP 의 경우 proxy 서버, daemon 에서
 * datainputstream으 오브젝트의 OutputStream 형변환하는사용
 * 
 * <BR>
 * 사용예>
 * <pre>
 *   JJHttpOutputStream JJhttpout = (JJHttpOutputStream) presentOutputStream;
 *   OutputStream convertedOutputStream = JJhttpout.getOutputStream();
 * </pre>
 * 
 * @see OutputStream
 * @see JJHttpInputStream
 */
public class JJHttpOutputStream extends OutputStream {
	protected OutputStream	out;
	private byte[]			aBuf;									// io buffer

	private int				nBufWrite;								// 전체 읽음cnt
	protected int			nBufWritePos;							// 전송해야 되는 cnt
	protected int			nTotalWrite;							// 전체 전송된 cnt

	private int				nTotalLimit;							// 전체 제약
	private boolean 		isCommited = false;
	private boolean 		isFinished = false;					// socket closed오류였다면 끝낸다

	protected int			nContentLength;							// HttpInputStream 의 Content-Legth, first setContentLength() 넘어온 length 

	private IOException		sockException = null;					// if present socket error
	protected Observer 		observer = null;

	private final int 		MAXIMUM = Integer.MAX_VALUE;

	protected boolean hasContentLen = false;							// 길이가 셋팅이 되어있는지 확인 한다.
	/**
	 * write(int) and write(byte) share this one-byte array.
	 */
	private byte[]			temp = new byte[1];

	/**
	 * Generates a new instance of JJHttpOutputStream
	 */
	public JJHttpOutputStream() {
		this(null, 4096);										// default buffer = 4K
	}
	
	public JJHttpOutputStream(OutputStream out){
		this(out, 4096);
	}
	
	public JJHttpOutputStream(int size){
		this(null, size);										
	}

	/**
	 * Generates a new instance of JJHttpOutputStream
	 * 
	 * @param size	output buffer의 세부 설정 기본은 4096이지만 인위적인 설정 가능
	 */
	public JJHttpOutputStream(OutputStream output, int size) {
		aBuf = new byte[size];
		setOutputStream(output);
	}

	/**
	 * socket outputstream을 생성
	 * 
	 * @param output
	 *            response socket output
	 */
	public void setOutputStream(OutputStream output) {
		clear();
		out = output;
	}
	
	public void setObserver(Observer o) {
		observer = o;		
	}
	
	public void setException(Exception e) {
		sockException = (IOException )e;	
	}	
	
	public boolean isCommitted() {
		return isCommited;
	}
	
	public void commit() {
		isCommited = true;
	}

	/**
	 * data 전송 초기화 설정<BR>
	 * 전체 전송cnt = 0;<BR>
	 * 전송량 = 0;<BR>
	 */
	public void clear() {

		// 전체 전송
		nTotalWrite = 0;

		// 전송량
		nBufWrite = 0;
		nBufWritePos = 0;

		nContentLength = 0;

		hasContentLen = false;

		// 전체 제약
		nTotalLimit = Integer.MAX_VALUE;
		isCommited = false;
		
		sockException = null;
		isFinished = false;
		
	}

	/**
	 * OutputStream을 반환한다.
	 * 
	 * @return OutputStream
	 */
	public OutputStream getOutputStream() {
		return out;
	}

	/**
	 * default 0 (string) 변환해서 print
	 * 
	 * @param s
	 *            전달 할 string 데이터.
	 * @exception IOException
	 *                error
	 */
	public void print(String s) throws IOException {
		// Null is written as "null". The platform default charset is used.
		if( s == null) s = "null";
		byte[] bytes = s.getBytes();
		write(bytes, 0, bytes.length);
	}

	/**
	 * default 0 (byte 데이터) write
	 * 
	 * @param b
	 *            전달 할 byte 데이터.
	 * @exception IOException
	 *                error
	 */
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}
	
	public void write(int b) throws IOException {
		temp[0] = (byte) ((b & 0xff));
		write(temp, 0, 1);
    }
	
	public void write(byte b) throws IOException {
            temp[0] = b;
            write(temp, 0, 1);
    }
	
	/**
	 * 데이터를 내부 buffer에 write 하고 buffer가 차면 전송한다.
	 * 
	 * @param bytes
	 *            전송 할 byte 데이터.
	 * @param off
	 *            현재 byte array에서 처리할 위치
	 * @param len
	 *            offset 으로부터 처리할 길이
	 * @exception IOException
	 *                error
	 */
	public void write(byte[] bytes, int off, int len) throws IOException {
		
		if (bytes == null)
		{
			throw new NullPointerException();
		} else if ((off < 0) || (off > bytes.length) || (len < 0) ||
			   ((off + len) > bytes.length) || ((off + len) < 0))
		{
			throw new IndexOutOfBoundsException();
		} else if (len == 0)
		{
			return;
		}		

		// Fill the free space, send the full buffer, then recurse on the rest. With a 4096 buffer
		// at position 4000 and len 200, 96 bytes are sent with the buffer and 104 stay buffered.
		if ((nBufWritePos + len) > aBuf.length) 
		{					
			int nFree = aBuf.length - nBufWritePos;
			
			System.arraycopy(bytes, off, aBuf, nBufWritePos, nFree);
			nBufWritePos += nFree;

			writeChunk();
			
			this.write(bytes, (off + nFree), (len - nFree));
	
		} else
		{
			System.arraycopy(bytes, off, aBuf, nBufWritePos, len);
			nBufWritePos += len;			
		}

		return;
	}
	
	public void writeChunk() throws SocketException
	{
		// Once a send has failed or close has run, every later flush fails at once.
		if (isFinished) 
		{
			throw new SocketException();			
		}
		
		try {
			int n = nBufWritePos;
			// The observer is told once, before the first bytes go out, and may call setException
			// to stop the send.
			if (!isCommitted() && (observer != null)) {
				observer.update(null, this);
				if (sockException != null) throw sockException;
			}
			commit();
	
			if (n > 0)
			{
				out.write(aBuf, 0, n);
				nBufWritePos = 0;
				nTotalWrite += n;
				
				// Without an explicit length, the content length is the running total of bytes
				// sent.
				if (!hasContentLen) {
					nContentLength += n;
				}
			}
	
			out.flush();
		} 
		catch (IOException ioe) 
		{ 
			// Any IOException marks the stream finished and is rethrown as SocketException.
			isFinished = true; 
			throw new SocketException();
		}
		
	}
	
	/**
	 * This bypasses the buffer and the counters, so bytes still in aBuf go out after these.
	 */
	public void writeImmediate(byte[] b, int offset, int len) throws IOException {
		out.write(b, offset, len);
		out.flush();
    }
	
	public void printImmediate(String s) throws IOException {
		byte[] bytes = s.getBytes();
		writeImmediate(bytes, 0, bytes.length);
    }

	/**
	 * 전체 받아야되는 길이에서 총전송길이 뺀다.(전체 만큼)
	 */	
	public boolean check(int len) throws IOException 
	{				
		if (!isCommited && (observer != null)) {
			observer.update(null, this);
		}
		
		// Bytes already sent and bytes still buffered both count. With a limit of 100 and 90 sent or
		// buffered, len 10 gives n = 0 and passes, while len 11 gives n = -1 and throws.
		int n = nTotalLimit - nTotalWrite - nBufWritePos - len;
	
		if (sockException != null || n < 0 || hasContentLen && (n > nContentLength)) {
			throw new IOException("try to write more than ContentLength");
		}
	// True when buffering len more bytes would fill the buffer.
	if ((nBufWritePos + len) >= aBuf.length) 
			
			return true;
		else
			return false;
	}

	/**
	 * http data 를 close 한다
	 */
	public void close() throws IOException 
	{
		// Errors are swallowed. isFinished is still set, so later writes fail.
		try {
			writeChunk();
		} 
		catch (Exception e) { ; }
		finally { 
			isFinished = true;
		}
	}

	public void flush() throws IOException 
	{
		writeChunk();
		out.flush();
	}

	/**
	 * Content-Length 전체길이 를 설정한다. InputStream 읽어들일때 Conent-Length 셋팅 하지 않는
	 * 경우 무한 loop가도므로 제한이 필요하다.
	 * 
	 * @param len
	 *            전체 길이
	 */
	public void setContentLength(int len) {
		if (len < 0) {
			throw new IllegalArgumentException("Invalid content length");
		}
		this.nContentLength = len;
		// The limit is counted from what has already been sent: 50 sent with len 200 gives a limit
		// of 250.
		this.nTotalLimit = this.nTotalWrite + this.nContentLength;
		hasContentLen = true;
	}

	/**
	 * 전체 전송된 사이즈를 수행
	 * 
	 * @return int 전용된 전체 사이즈
	 */
	public int getContentLength() {
		if (hasContentLen)
		{
			return nContentLength;
		}else
		{
			return nTotalWrite;
		}
	}
	
	/**
	 * Headers go straight to out, bypassing the buffer, the counters and the observer.
	 */
	public void printHeader(String s) throws IOException {
		if( s == null) s = "null";
		
		byte[] bytes = s.getBytes();
		out.write(bytes, 0, bytes.length);		
	}
	
	protected void printHeader(byte[] buf) throws IOException {
		out.write(buf, 0, buf.length);	
	}	
	
	/**
	 * 객체 재활용<BR>
	 * 기존에 생성된 객체를 재활용할 경우 사용한다.
	 */
	public void recycle() {
		// The observer and out are kept, and only the counters and flags are reset.
		clear();				// 객체내부 변수 재 생성.
	}	
}
