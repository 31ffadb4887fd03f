/*
 * Checks, without a running bridge, the framework behaviour the bridge relies on. A PDU is decoded
 * from a byte buffer, and the Oracle-style date pattern is formatted. A one-slot handler pool is
 * exercised. Line reads on a non-blocking socket channel are tested for timeout and closed-peer
 * failures. Each test builds its own objects, so the tests share no state.
 */
package ib.bridge.emma1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ib.bridge.emma1.pdu.util.EMMA1PduBuilder;
import ib.frame.exception.NetException;
import ib.frame.net.NIOTcpUtil;
import ib.frame.net.wrapper.BufferedSocketChannelWrapper;
import ib.frame.pool.HandlerPool;
import ib.frame.util.StringUtil;
import ib.pdu.emma1.SMGPduConnect;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

/** The rules of the framework the jobs rest on, where a socket session does not reach them. */
class FrameworkRulesTest {

	@Test
	void aPduInABufferIsDecodedByItsBeginLine() throws Exception {
		// CRLF and LF line ends are mixed, and the password itself holds a colon. The asserts
		// below expect both line ends to be accepted and the value to be everything after the
		// first colon: "a:b", not "a".
		ByteBuffer buf = StandardCharsets.UTF_8.encode("BEGIN CONNECT\r\nID:c1\r\nPASSWORD:a:b\nREPORTLINE:Y\nEND\n");
		SMGPduConnect pdu = (SMGPduConnect) new EMMA1PduBuilder().decodePdu(buf);
		assertEquals("c1", pdu.getClientID());
		assertEquals("a:b", pdu.getPassword());
		// REPORTLINE counts as true only for Y, in any case, per SMGPduConnect.getReportLine.
		assertTrue(pdu.getReportLine());
	}

	@Test
	void connectTimeIsTheOracleStylePatternIn24Hours() {
		// The result is bracketed by minute-precision stamps taken before and after the call, so
		// it still passes if the minute rolls over between them. Comparing against the HH pattern
		// checks that hh in the Oracle-style pattern gives 24-hour hours: 15:07 must give 1507,
		// not 0307.
		String before = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
		String connTime = StringUtil.getToDate("", "YYYYMMDDhhmiss");
		String after = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
		// 14 characters is yyyyMMddHHmmss, so the pattern's mi must be minutes and ss seconds.
		assertEquals(14, connTime.length());
		assertTrue(connTime.startsWith(before) || connTime.startsWith(after), connTime);
	}

	@Test
	void theAuthPoolLendsNoMoreThanItsSizeAndReusesReturnedHandlers() throws Exception {
		// The pool has size 1. The asserts show get returns null rather than blocking once the one
		// handler is lent, and that put hands the same instance back out.
		HandlerPool<Object> pool = new HandlerPool<Object>(1) {
			@Override
			protected Object createHandler() {
				return new Object();
			}
		};
		Object handler = pool.get();
		assertNull(pool.get());
		pool.put(handler);
		assertSame(handler, pool.get());
	}

	@Test
	void readingALineFailsOnTimeoutAndOnAClosedPeer() throws Exception {
		// Port 0 lets the system choose a free loopback port, so the test cannot collide with the
		// bridge's port.
		try (ServerSocketChannel server = ServerSocketChannel.open()
				.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
				SocketChannel client = SocketChannel.open(server.getLocalAddress());
				SocketChannel accepted = server.accept()) {
			// The channel is non-blocking, so readLine must stop on its own timeout rather than
			// waiting inside a read call.
			accepted.configureBlocking(false);
			BufferedSocketChannelWrapper wrapper = BufferedSocketChannelWrapper.getWrapper(accepted);
			// getWrapper returns the same wrapper for the same channel. This is what keeps bytes
			// read past one line available to the next readLine.
			assertSame(wrapper, BufferedSocketChannelWrapper.getWrapper(accepted));
			ByteBuffer line = ByteBuffer.allocate(64);
			// One full line plus the start of a second line that has no newline.
			client.write(StandardCharsets.UTF_8.encode("BEGIN PING\nKEY"));
			assertTrue(NIOTcpUtil.readLine(wrapper, line, 1000));
			// The line is left in the buffer with its newline; the trailing KEY stays in the
			// wrapper, not in line.
			assertEquals("BEGIN PING\n", new String(line.array(), 0, line.position(), StandardCharsets.UTF_8));
			line.clear();
			// Only KEY is pending and no newline ever arrives, so the 100 ms wait ends in a
			// NetException.
			assertThrows(NetException.class, () -> NIOTcpUtil.readLine(wrapper, line, 100));
			client.close();
			// Once the peer has closed, the read fails with a NetException even with a timeout of
			// 0.
			assertThrows(NetException.class, () -> NIOTcpUtil.readLine(wrapper, line, 0));
		}
	}
}
