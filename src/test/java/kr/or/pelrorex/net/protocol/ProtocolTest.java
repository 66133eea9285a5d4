/*
 * Checks the static helpers of Protocol on plain URI strings. getProtocol gives the scheme, or
 * null where there is none even though a port colon follows; isSupport ignores case;
 * isSupportFormat spots a known extension that is followed by a query.
 */
package kr.or.pelrorex.net.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProtocolTest {
	@Test
	public void getProtocolTakesWhatPrecedesTheColon() {
		assertEquals("HTTP", Protocol.getProtocol("HTTP://host:80/x"));
		assertNull(Protocol.getProtocol("host/x"));
		assertNull(Protocol.getProtocol("//host:80/x"));
	}

	@Test
	public void isSupportIgnoresCase() {
		assertTrue(Protocol.isSupport("HTTPS://host/x"));
		assertFalse(Protocol.isSupport("gopher://host/x"));
	}

	@Test
	public void isSupportFormatFindsKnownExtensions() {
		assertTrue(Protocol.isSupportFormat("/img/a.gif?v=1"));
		assertFalse(Protocol.isSupportFormat("/index.html"));
	}
}
