/*
 * Runs login scenarios over real socket lines against the shared test bridge. It covers the
 * plain-password CONNECT and the AUTH seed followed by an MD5 digest. It checks that aborted
 * seeded logins leave the bridge able to serve later logins, that bad credentials are refused, and
 * that the per-client line limit holds. Every test uses the client t_login, whose password is pw.
 */
package ib.bridge.emma1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ib.bridge.emma1.TestBridge.Line;
import ib.frame.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoginTest {
	/**
	 * The answer to a PING with KEY p. The tests use it to show the line is still open and logged
	 * in after the step before.
	 */
	private static final String PONG = "BEGIN PONG\nKEY:p\nEND\n";

	@BeforeAll
	static void start() throws Exception {
		TestBridge.start();
	}

	@Test
	void plainLoginIsAckedAndTheLineStaysOpen() throws Exception {
		try (Line line = Line.login("t_login", false)) {
			assertEquals(PONG, line.call("BEGIN PING\nKEY:p\nEND\n"));
		}
	}

	@Test
	void md5LoginTakesTheDigestOfSeedAndPassword() throws Exception {
		try (Line line = new Line()) {
			// AUTH is answered with ACK 100 whose DATA is the seed, 32 lowercase hex digits.
			Matcher seed = Pattern.compile("BEGIN ACK\nCODE:100\nDATA:([0-9a-f]{32})\nEND\n")
					.matcher(line.call("BEGIN AUTH\nVERSION:1\nEND\n"));
			assertTrue(seed.matches());
			// The client proves it knows the password by sending MD5(seed + "pw") as lowercase hex
			// in place of the password.
			String digest = StringUtil.getMD5HexString((seed.group(1) + "pw").getBytes());
			assertEquals("BEGIN ACK\nCODE:100\nEND\n",
					line.call("BEGIN CONNECT\nID:t_login\nPASSWORD:" + digest + "\nREPORTLINE:Y\nEND\n"));
			assertEquals(PONG, line.call("BEGIN PING\nKEY:p\nEND\n"));
		}
	}

	@Test
	void seedLoginsThatFailMidwayGiveTheirAuthHandlerBack() throws Exception {
		// more than the 2 auth handlers of the tests' bridge.cf
		for (int i = 0; i < 3; i++) {
			try (Line line = new Line()) {
				line.call("BEGIN AUTH\nVERSION:1\nEND\n");
				// A null read means the bridge closed the connection without sending an ACK.
				assertNull(line.call("BEGIN CONNECT\nID:t_login\nREPORTLINE:N\nEND\n"));
			}
		}
		Line.login("t_login", false).close();
	}

	@Test
	void wrongPasswordOrUnknownClientGets200AndIsClosed() throws Exception {
		// A known client with a wrong password and an unknown client get the same answer.
		for (String id : new String[] { "t_login", "nobody" }) {
			try (Line line = new Line()) {
				assertEquals("BEGIN ACK\nCODE:200\nEND\n",
						line.call("BEGIN CONNECT\nID:" + id + "\nPASSWORD:wrong\nREPORTLINE:N\nEND\n"));
				// After the 200 the bridge closes the line, so the next read hits end of stream.
				assertNull(line.read());
			}
		}
	}

	@Test
	void aClientOverItsLineLimitGets200() throws Exception {
		// addClient gives every test client max_sendline 1. A second send line for t_login is
		// therefore refused, while the first stays usable, as the PING on it shows.
		try (Line first = Line.login("t_login", false); Line second = new Line()) {
			assertEquals("BEGIN ACK\nCODE:200\nEND\n",
					second.call("BEGIN CONNECT\nID:t_login\nPASSWORD:pw\nREPORTLINE:N\nEND\n"));
			assertNull(second.read());
			assertEquals(PONG, first.call("BEGIN PING\nKEY:p\nEND\n"));
		}
	}
}
