/*
 * Tests delivery reports on report lines, using the t_report client. send() queues SMS requests on
 * a send line and relays them, which leaves one report per receiver queued for the client. A
 * report line then receives the reports one at a time. The next report only comes after the
 * previous one is acked with 100; an ack with 200 makes the same report come again. A report that
 * is never acked is given again on the next report line.
 */
package ib.bridge.emma1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ib.bridge.emma1.TestBridge.Line;
import ib.stub.CarrierRelayStub;

import java.net.SocketTimeoutException;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportTest {

	@BeforeAll
	static void start() throws Exception {
		TestBridge.start();
	}

	/**
	 * Keys are r0, r1 and so on in receiver order. call waits for each SEND's ACK, so every
	 * request is queued before the relay runs.
	 */
	private static void send(String... receivers) throws Exception {
		try (Line line = Line.login("t_report", false)) {
			for (int i = 0; i < receivers.length; i++) {
				line.call("BEGIN SEND\nKEY:r" + i + "\nRECEIVER:" + receivers[i] + "\nCALLBACK:021\nDATA:hi\nEND\n");
			}
		}
		// Turns every request now on the send queue into a code-100 report on t_report's report
		// queue.
		CarrierRelayStub.relayPending();
	}

	private static void assertReport(String key, String net, String pdu) {
		// DATE must be 14 digits, DATA empty and NET the carrier name, in exactly this field
		// order.
		String expected = "BEGIN REPORT\nKEY:" + key + "\nCODE:100\nDATE:\\d{14}\nDATA:\nNET:" + net + "\nEND\n";
		// String.valueOf turns a null read into "null", so a closed line fails the match with a
		// message instead of a NullPointerException.
		assertEquals(true, Pattern.matches(expected, String.valueOf(pdu)), pdu);
	}

	@Test
	void reportsAreSentUntilAckedWith100() throws Exception {
		// the relay stand-in names the carrier by the last digit: 1 KT, 2 LGU, 3 SKT
		send("01000000001", "01000000002");
		try (Line line = Line.login("t_report", true)) {
			assertReport("r0", "KTF", line.read());
			line.send("BEGIN ACK\nKEY:r0\nCODE:100\nEND\n");
			// The carriers KT and LGU appear in the report as KTF and LGT.
			assertReport("r1", "LGT", line.read());
			// A PING is still answered on a report line while a report is waiting for its ack.
			assertEquals("BEGIN PONG\nKEY:p\nEND\n", line.call("BEGIN PING\nKEY:p\nEND\n"));
			line.send("BEGIN ACK\nKEY:r1\nCODE:200\nEND\n");
			assertReport("r1", "LGT", line.read());
			line.send("BEGIN ACK\nKEY:r1\nCODE:100\nEND\n");
			// Nothing more is pending, so the read runs into the 3 s socket timeout set in Line.
			assertThrows(SocketTimeoutException.class, line::read);
		}
	}

	@Test
	void aReportLeftUnansweredComesBackOnTheNextLine() throws Exception {
		send("01000000003");
		// r0 is read but never acked before the line closes.
		try (Line line = Line.login("t_report", true)) {
			assertReport("r0", "SKT", line.read());
		}
		// With max_reportline 1, the next report line is only accepted once the bridge has let go
		// of the first; the pause gives it time.
		Thread.sleep(200);
		try (Line line = Line.login("t_report", true)) {
			assertReport("r0", "SKT", line.read());
			// The ack empties the report queue again, because later calls to send() reuse the key
			// r0.
			line.send("BEGIN ACK\nKEY:r0\nCODE:100\nEND\n");
		}
	}
}
