package kr.or.pelrorex.net.protocol.http;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;

/**
 * 이 클래스는 Protocol이 HTTP의 경우 proxy 서버, cache 서버, daemon 에서 
 * datainputstream으 오브젝트의 InputStream 형변환하는데사용
 * 
 * 사용예
 * <pre>
 * <code> JJHttpInputStream JJhttpin = (JJHttpInputStream )presentInputStream;
 *   InputStream convertedInputStream = JJhttpin.getInputStream();
 * </code>
 * </pre>
 * 
 * @see InputStream
 * @see JJHttpOutputStream
 */
public class JJHttpInputStream extends InputStream {
	/**
	 * 라인 단위 읽을때
	 */
	private static final byte	CR	= 13;
	private static final byte	LF	= 10;

	private byte[]				lineBuffer;

	protected InputStream		in;		// 읽기 원하는 InputStream. socket in
	protected byte[]			aBuf;	// 데이터 copy 영역

	private int					nTotalRead;		// 전체 읽음
	protected int				nBufReadPos;	// buf 읽음 위치
	private int					nBufRead;		// buf 읽음
	protected int				nReadCount;

	/**
	 * This limit is counted from nTotalRead at the time setContentLength is called, not from the
	 * start of the stream.
	 */
	private int					nContentLength;	// HttpInputStream 의 Content-Legth, first setContentLength() 넘어온 length 

	private boolean				hasContentLen = false;	// 길이가 셋팅이 되어있는지 확인 한다.
	private int					nTotalLimit;			// 전체 제약

	/**
	 * This becomes true once checkAlive has run and stays true, so readChunk then locks on in.
	 */
	private boolean 			need_input_sync = false;
	private boolean 			m_closed = true;
	private final int 			MAXIMUM = Integer.MAX_VALUE;

	/**
	 * 생성자 <BR>
	 * InputStream 로 넘어온것이 없기때문에 생성자 않에 생성 부터 하지 않는다.
	 * 길이가 2048로 buffer 생성
	 */
	public JJHttpInputStream() {
		// With no stream, reads fail until setInputStream supplies one.
		this(null, 2048);	// default buffer = 2K
	}
	
	public JJHttpInputStream(InputStream in){
		this(in, 2048);
	}
	/**
	 * 생성자 <BR>
	 * InputStream 로 넘어온것이 없기때문에 생성자 않에 생성 부터 하지 않는다.
	 * 
	 * @param size
	 *            buffer 길이
	 */
	public JJHttpInputStream(int size){
		this(null, size);
	}
        
	public JJHttpInputStream(InputStream input, int size) {
		lineBuffer = new byte[1024];
		clear();
		// clear() sets m_closed to true, so the stream is reopened only after clear has run.
		m_closed = false;
		aBuf = new byte[size];
		setInputStream(input);		
	}

	/**
	 * InputStream형으로 wrapping 한다. buffer copy할
	 * 
	 * @param input
	 *            현재 InputStream
	 */
	public void setInputStream(InputStream input) {
		clear();
		m_closed = false;
                
		in = new BufferedInputStream(input);
	}

	/**
	 * InputStream으로 형변환한 InputStream 호출한다.
	 * 
	 * @return InputStream 인터페이스
	 */
	public InputStream getInputStream() {
		return in;
	}

	/**
	 * 변수들 초기화 한다.
	 */
	public void clear() {
		// 읽은 cnt
		nTotalRead = 0;

		// 읽은cnt buffer
		nBufRead = 0;

		nBufReadPos = 0;

		// 현재각체가 가지고 있는 contentlength
		nContentLength = 0;

		// 길이가 셋팅이 되어있는지 확인 한다.
		hasContentLen = false;

		// 전체 제한
		nTotalLimit = Integer.MAX_VALUE;
		
		nReadCount = 0;
		// After clear or recycle, every read returns -1 until setInputStream is called.
		m_closed = true;
	}

	/**
	 * Content-Length 전체길이 를 설정한다. InputStream 읽어들일때 Conent-Length 셋팅 하지 않는
	 * 경우 무한 loop가도므로 제한이 필요하다.
	 * 
	 * @param len
	 *            전체 길이
	 */
	public void setContentLength(int len) {
		if (len >= 0) {
			this.nContentLength = len;
			this.hasContentLen = true;

			// The limit is set only when nTotalRead + len cannot overflow; otherwise it keeps its
			// earlier value. After 300 bytes of header with len 1000, the limit is 1300.
			if ((MAXIMUM - nTotalRead) > len) {
				nTotalLimit = nTotalRead + len;
			}
		}
	}

	/**
	 * 설정된 Content-Length 를 반환
	 * 
	 * @return int Content-Length
	 */
	public int getContentLength() {
		return nContentLength;
	}


	/**
	 * InputStream read 1byte읽기.
	 */
	public int read() throws IOException {
		if (m_closed) {
			return -1;
		}

		if (nTotalRead >= nTotalLimit) {
			return -1;
		}

		int nRemain = nReadCount - nBufReadPos;
		// socket 이 자동으로 끊어 졌을경우 bufreadPos, bufread -1 반환한다.
		if (nRemain <= 0) {
			int read = readChunk();
			if (read < 0) {
				return -1;
			}
			nRemain = nReadCount - nBufReadPos;
		}

		nTotalRead++;

		// Masking gives 0..255, so a 0xFF byte is not mistaken for end of stream (-1).
		return aBuf[nBufReadPos++] & 0xff;
	}

	/**
	 * buffer 에 넘어온 데이터를 read 한다.
	 * 
	 * @param b
	 *            넘어온 data byte array
	 */
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	/**
	 * offset 부터 len 길이 만큼 읽어서 buffers 에 저장한다.
	 * 
	 * @param b
	 *            읽은 데이터를 저장할 byte array
	 * @param off
	 *            현재 byte array에서 처리할 위치
	 * @param len
	 *            offset 으로부터 처리할 길이
	 * @return int 처리된 길이, 에러 발생시 -1 또는 해석된 길이
	 */
	public int read(byte[] b, int off, int len) throws IOException {

		if (m_closed) {
			return -1;
		}

		/*
		 * 이미 로드된 데이터가 전체 제한을 넘었으면 -1 반환
		 */
		if (nTotalRead >= nTotalLimit) {
			return -1;
		}

		int nRemain = Math.min(nReadCount - nBufReadPos, nTotalLimit - nTotalRead);
		if (nRemain <= 0) {
			int read = readChunk();
			if (read < 0) {
				return -1;
			}
			nRemain = nReadCount - nBufReadPos;
		}

		// At most what is already buffered within the limit is returned, so a call may return fewer
		// than len bytes even before end of stream.
		int nCopy = (nRemain < len ? nRemain : len);
		System.arraycopy(aBuf, nBufReadPos, b, off, nCopy);
		nBufReadPos += nCopy;
		nTotalRead += nCopy;

		return nCopy;
	}

	protected final byte[] readLine() throws IOException
	{
		// lineBuffer grows and is reused across calls, so the line is returned as a fresh copy.
		byte buf[] = lineBuffer;

		int room = buf.length, offset = 0, c;

		loop: do
		{
			switch (c = read())
			{
			case -1:
			case LF:
				break loop;
			// A lone CR also ends the line. The byte after it is put back by stepping both
			// counters back one; this works even after a refill, because read() has just moved
			// nBufReadPos from 0 to 1.
			case CR:
				int c2 = read();
				if ((c2 != LF) && (c2 != -1))
				{
					nTotalRead--;
					nBufReadPos--;
				}
				break loop;
			default:
				if (--room < 0)
				{
					buf = new byte[offset + 128];
					// The one extra slot is the byte stored just below.
					room = buf.length - offset - 1;
					System.arraycopy(lineBuffer, 0, buf, 0, offset);
					lineBuffer = buf;
				}
				buf[offset++] = (byte) c;
				break;
			}
		} while (true);

		// Null only at end of stream with no bytes read; a blank line gives an empty array.
		if ((c == -1) && (offset == 0))
		{
			return null;
		}

		byte[] ret = new byte[offset];
		System.arraycopy(buf, 0, ret, 0, offset);
		return ret;
	}
	
	
	/**
	 * offset 부터 len 길이 만큼 한 라인을 읽어서 buffers 에 저장한다.
	 * 
	 * @param b
	 *            읽은 데이터를 저장할 byte array
	 * @param off
	 *            현재 byte array에서 처리할 위치
	 * @param len
	 *            offset 으로부터 처리할 길이
	 * @return int 처리된 길이, 에러 발생시 -1 또는 해석된 길이
	 */
	public int readLine(byte[] b, int off, int len) throws IOException {

		if (m_closed) {
			return -1;
		}

		/*
		 * 이미 로드된 데이터가 전체 제한을 넘었으면 -1 반환
		 */
		if (nTotalRead >= nTotalLimit) {
			return -1;
		}

		int nRemain = Math.min(nReadCount - nBufReadPos, nTotalLimit - nTotalRead);
		if (nRemain <= 0) {
			int read = readChunk();
			if (read < 0) {
				return -1;
			}
			nRemain = nReadCount - nBufReadPos;
		}

		int nCopy = (nRemain < len ? nRemain : len);
		int nCopied =  copyLine(aBuf, nBufReadPos, b, off, nCopy);
		// nCopied is 0 only when len is 0.
		if( nCopied <= 0 ) {
			return 0;
		}else{
			nBufReadPos += nCopied;
			nTotalRead += nCopied;
		}

		int n;
		int nCopyRemain = (len - nCopied);
		// Keep refilling until the last copied byte is LF or b is full; at end of stream the bytes
		// copied so far are returned.
		while( nCopyRemain > 0 && ( b[off + nCopied - 1] != LF ) ) {
			n = readChunk();
			if( n <= 0 ){
				return nCopied;
			}else{
				nRemain = nReadCount - nBufReadPos;
				int nReCopy = ( nRemain > nCopyRemain ? nCopyRemain : nRemain );
				int nReCopied = copyLine(aBuf, nBufReadPos, b, off + nCopied , nReCopy);
				nBufReadPos += nReCopied;
				nTotalRead += nReCopied;
				nCopyRemain -= nReCopied;
				nCopied += nReCopied;
			}
		}

		return nCopied;
	}

	/**
	 * Copies up to count bytes, stopping after and including the first LF. For "ab\ncd" with count
	 * 5, it copies 3.
	 */
	private static int copyLine(byte[] src, int srcPos, byte[] dst, int dstPos,
		int count) {
		int end = srcPos;
		while (count-- > 0 && src[end++] != LF);
		System.arraycopy(src, srcPos, dst, dstPos, end - srcPos);
		return end - srcPos;
	}

	/**
	 * socket 또는 InputStream 일정 크기 만큼 읽어서 내부 buffer에 채운다.
	 * 읽는 길이는 buffer 크기와 남은 제한 중 작은 값
	 * 
	 * @return int 읽은만큼의 길이
	 */
	public int readChunk() throws IOException
	{
		int i;
		if (need_input_sync) 
		{
			synchronized (in)
			{
				// Never asks for bytes beyond the content-length limit. At the limit it asks for 0
				// bytes and returns 0.
				i = Math.min(aBuf.length, nTotalLimit - nTotalRead);
				i = in.read(aBuf, 0, i);
				// Positions are reset only when bytes arrived; on 0 or -1 the old buffer state is
				// kept.
				if(i > 0) {
					nBufReadPos = 0;
					nReadCount = i; 
				}
			}
		}else{
			i = Math.min(aBuf.length, nTotalLimit - nTotalRead);
			i = in.read(aBuf, 0, i);
			if(i > 0) {
				nBufReadPos = 0;
				nReadCount = i;
			}
		}
		return i;
	}

	/**
	 * This overwrites the buffer, so it is only called when no unread bytes remain. nTotalRead is
	 * not changed.
	 */
	private void pushBack(int ch) throws IOException
	{
		aBuf[0] = (byte) ch;
		nBufReadPos = 0;
		nReadCount = 1;
	}
	
	
	/**
	 * 읽은 length 만큼 skip<BR>
	 * 내부의 버퍼에서 건너뛰며 len 만큼 건너뛰면 loop 탈출
	 * 
	 * 
	 * @param n =
	 *            읽기 위한 byte Length
	 * @return 실제 읽기 수행된 길이
	 * @throws IOException
	 */
	public long skip(long n) throws IOException {
		if (m_closed) {
			return -1;
		}

		// Closed or end of stream gives -1; reaching the limit gives 0.
		if (nTotalRead >= nTotalLimit) {
			return 0;
		}

		long skipped = 0;
		long nRemain = 0;

		while (skipped < n) {
			nRemain = Math.min(nReadCount - nBufReadPos, nTotalLimit - nTotalRead);

			if (nRemain <= 0) {
				int read = readChunk();
				if (read < 0) {
					return -1;
				}
				if (read == 0) {
					break;
				}
				nRemain = nReadCount - nBufReadPos;
			}

			// 버퍼에 남은 만큼만 건너뛴다
			long step = Math.min(nRemain, n - skipped);
			skipped += step;
			nBufReadPos += step;
			nTotalRead += step;
		}
		return skipped;
	}

	/**
	 * read 가능한 length 반환
	 * 
	 * @return read 가능한 length
	 */
	public int available() throws IOException {
		if (m_closed) {
			return -1;
		}
		int nCounter = 0;
		int nContentLen = 0;
		nCounter = (nReadCount - nBufReadPos) + in.available();
		nContentLen = nTotalLimit - nTotalRead;

		// The count is capped by the remaining content length; -1 when closed.
		return Math.min(nCounter, nContentLen);
	}

	protected boolean checkAlive(Socket sock)
	{
		need_input_sync = true;
		boolean alive = true;
		try {
			int ch;
			int sotimeout = -1;

			if (available() > 0) {
				return alive;
			}

			sotimeout = sock.getSoTimeout();
			synchronized(in) {
			if (available() > 0) 
			{
				return true;
			}
	
			// A 1 ms probe read: a timeout means the connection is open with no data, and -1 means
			// the peer closed it.
			sock.setSoTimeout(1);

			try
			{
				ch = in.read();
				if (ch == -1)
				{
					alive = false;
				} else
				{
					pushBack(ch);
				}
			}
			catch (InterruptedIOException iioe)
			{
				alive = true;
			}
			// The original timeout is put back only when the connection is judged alive.
			if ((sotimeout != -1) && alive)
			{
				sock.setSoTimeout(sotimeout);
			}
			
			} // synchronized
		} catch (Exception ex) 
		{
			// Any other failure, including a socket error, counts as dead.
			alive = false;
		}
		return alive;
	}
	
	/**
	 * 데이터 close<BR>
	 */
	public void close() {
		// Closes the underlying stream only once.
		if (!m_closed) {
			m_closed = true;
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 객체 재활용<BR>
	 * 기존에 생성된 객체를 재활용할 경우 사용한다.
	 */
	public void recycle() {
		clear();				// 객체내부 변수 재 생성.
	}
}
