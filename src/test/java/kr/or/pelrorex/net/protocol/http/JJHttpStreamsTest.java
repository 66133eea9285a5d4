/*
 * Exercises JJHttpInputStream and JJHttpOutputStream directly over in-memory streams. The input
 * cases read header lines ended by "\n" or "\r\n" and check that skip, read and readLine stop at
 * the body's end once setContentLength is given. The output cases check buffering to a given size,
 * a single observer call before any body byte, the Content-Length guard in check, and errors
 * raised by flush when bytes cannot be sent.
 */
package kr.or.pelrorex.net.protocol.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;

public class JJHttpStreamsTest {
	private static JJHttpInputStream message() throws IOException {
		// The request line ends in a bare "\n" and the header in "\r\n", so readLine must accept
		// both; the blank line comes back as an empty array. The 5-byte body is "hello", and "
		// next" lies past it and must never be returned.
		JJHttpInputStream in = new JJHttpInputStream(new ByteArrayInputStream("POST /a HTTP/1.0\nContent-Length: 5\r\n\r\nhello next".getBytes("US-ASCII")));
		assertEquals("POST /a HTTP/1.0", new String(in.readLine()));
		assertEquals("Content-Length: 5", new String(in.readLine()));
		assertEquals(0, in.readLine().length);
		in.setContentLength(5);
		return in;
	}

	@Test
	public void inputBodyEndsAtContentLength() throws Exception {
		JJHttpInputStream in = message();
		byte[] body = new byte[32];
		// Skipping 2 and then reading 3 bytes ("llo") uses up all 5 body bytes, so the next read
		// gives -1 even though the source still holds " next".
		assertEquals(2, in.skip(2));
		assertEquals(3, in.read(body));
		assertEquals("llo", new String(body, 0, 3, "US-ASCII"));
		assertEquals(-1, in.read(body));

		// skip(100) on a fresh message is capped at the 5 body bytes.
		assertEquals(5, message().skip(100));
	}

	@Test
	public void readLineStopsAtContentLengthAndKeepsLastLine() throws Exception {
		byte[] line = new byte[32];
		// With no line end before the limit, readLine returns the 5 body bytes as one line.
		assertEquals(5, message().readLine(line, 0, line.length));
		assertEquals("hello", new String(line, 0, 5, "US-ASCII"));
		// "abc" has no terminator, yet readLine must return all 3 bytes as the last line and give
		// -1 only on the call after.
		JJHttpInputStream in = new JJHttpInputStream(new ByteArrayInputStream("abc".getBytes("US-ASCII")), 2);
		assertEquals(3, in.readLine(line, 0, line.length));
		assertEquals(-1, in.readLine(line, 0, line.length));
	}

	@Test
	public void outputIsBufferedAndObserverToldOnceBeforeFirstBytes() throws Exception {
		final ByteArrayOutputStream sink = new ByteArrayOutputStream();
		final int[] told = { 0, -1 };
		// With the 8 passed here, 5 written bytes stay buffered; writing 5 more sends the first 8
		// and keeps 2 until flush.
		JJHttpOutputStream out = new JJHttpOutputStream(sink, 8);
		// told[0] counts the calls and told[1] records the sink's size at call time. A final 3
		// means the single call came after the 3-byte header, which printHeader writes straight
		// through, and before any body byte.
		out.setObserver((o, arg) -> { told[0]++; told[1] = sink.size(); });
		out.printHeader("H\r\n");
		assertEquals("H\r\n", sink.toString());
		out.write("abcde".getBytes());
		assertEquals("H\r\n", sink.toString());
		out.write("fghij".getBytes());
		assertEquals("H\r\nabcdefgh", sink.toString());
		out.flush();
		assertEquals("H\r\nabcdefghij", sink.toString());
		assertEquals(1, told[0]);
		assertEquals(3, told[1]);
	}

	@Test
	public void checkAllowsWritingUpToContentLength() throws Exception {
		JJHttpOutputStream out = new JJHttpOutputStream(new ByteArrayOutputStream());
		// 90 flushed bytes plus 5 still buffered make 95. check(5) would reach exactly 100 and is
		// allowed, while check(6) would reach 101 and must throw.
		out.setContentLength(100);
		out.write(new byte[90]);
		out.flush();
		out.write(new byte[5]);
		assertFalse(out.check(5));
		try {
			out.check(6);
			fail("one byte past Content-Length");
		} catch (IOException e) {
			assertEquals("try to write more than ContentLength", e.getMessage());
		}
	}

	@Test
	public void flushReportsBytesThatWereNotSent() throws Exception {
		// Every write to this sink throws, and flush must pass that error on rather than drop the
		// 3 buffered bytes. On the closed stream, write itself is not rejected; the error is
		// expected only at flush.
		JJHttpOutputStream out = new JJHttpOutputStream(new OutputStream() {
			public void write(int b) throws IOException {
				throw new IOException("connection reset");
			}
		});
		out.write("abc".getBytes());
		try {
			out.flush();
			fail("send failed");
		} catch (IOException e) {
		}
		JJHttpOutputStream closed = new JJHttpOutputStream(new ByteArrayOutputStream());
		closed.close();
		closed.write("abc".getBytes());
		try {
			closed.flush();
			fail("stream closed");
		} catch (IOException e) {
		}
	}
}
