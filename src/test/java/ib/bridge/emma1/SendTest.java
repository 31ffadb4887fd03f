/*
 * Tests the SEND and URL path from a send line to the bridge's queues. It checks the fields and
 * priority each queued MT request carries and that a SEND without a receiver is refused. It checks
 * that billing decides whether a credit-checked client's SEND is queued, and that a client with
 * tran info gets one record per accepted message. The send queue is shared with other test
 * classes, so it is drained before each test.
 */
package ib.bridge.emma1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ib.bridge.emma1.TestBridge.Line;
import ib.bridge.queue.TranQueFactory;
import ib.bridge.server.billing.callback.BridgeBillingResult;
import ib.frame.collection.IBFlexNIOQue;
import ib.stub.BillingCallbackStub;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SendTest {
	/**
	 * The process-wide send queue from TranQueFactory, fetched once after the bridge is up.
	 */
	private static IBFlexNIOQue sendQue;

	@BeforeAll
	static void start() throws Exception {
		TestBridge.start();
		sendQue = TranQueFactory.getSendQueInstance();
	}

	@BeforeEach
	void emptySendQueue() throws Exception {
		// Empties what earlier tests or classes left, so the counts below see only this test's
		// requests.
		TestBridge.drain(sendQue);
	}

	/**
	 * The ACK the bridge returns for a message: its KEY, the result CODE and an empty DATA.
	 */
	private static String ack(String key, String code) {
		return "BEGIN ACK\nKEY:" + key + "\nCODE:" + code + "\nDATA:\nEND\n";
	}

	/**
	 * receiver is a whole field line with its newline, or empty to leave RECEIVER out. DATA is
	 * "hello " plus the key, so each content can be told apart.
	 */
	private static String message(String type, String key, String receiver) {
		return "BEGIN " + type + "\nKEY:" + key + "\n" + receiver + "CALLBACK:0212345678\nDATA:hello " + key + "\nEND\n";
	}

	@Test
	void sendsAndUrlsAreQueuedWithTheClientsFieldsAndTopPriority() throws Exception {
		try (Line line = Line.login("t_send", false)) {
			assertEquals(ack("s1", "100"), line.call(message("SEND", "s1", "RECEIVER:01011112222\n")));
			assertEquals(ack("s2", "100"), line.call(message("SEND", "s2", "RECEIVER:01011113333\n")));
			assertEquals(ack("u1", "100"), line.call(message("URL", "u1", "RECEIVER:01011114444\n")));
			assertEquals("BEGIN PONG\nKEY:p\nEND\n", line.call("BEGIN PING\nKEY:p\nEND\n"));
		}
		// Draining after the line is closed gives the requests in the order they were sent.
		List<String> queued = TestBridge.drain(sendQue);
		assertEquals(3, queued.size());
		// 3 and 5 are the largest of the client's SMS priorities 1/3/2 and URL priorities 5/4, as
		// set by addClient.
		String[][] expected = { { "MTSMS", "s1", "01011112222", "3" }, { "MTSMS", "s2", "01011113333", "3" },
				{ "MTURL", "u1", "01011114444", "5" } };
		for (int i = 0; i < 3; i++) {
			String pdu = queued.get(i);
			assertTrue(pdu.startsWith("BEGIN " + expected[i][0] + "\n"), pdu);
			for (String field : new String[] { "CLIENT_MSG_KEY:" + expected[i][1], "RECIPIENTS:" + expected[i][2],
					"CALLBACK:0212345678", "CONTENT:hello " + expected[i][1], "PRIORITY:" + expected[i][3],
					"CLIENT_CODE:TC1", "BILL_STATUS:0" }) {
				// Each field is matched between newlines, so it must be a whole line: PRIORITY:3
				// would not match PRIORITY:30.
				assertTrue(pdu.contains("\n" + field + "\n"), field + " in " + pdu);
			}
		}
	}

	@Test
	void aSendWithoutReceiverIsRefusedWith200() throws Exception {
		try (Line line = Line.login("t_send", false)) {
			assertEquals(ack("s3", "200"), line.call(message("SEND", "s3", "")));
		}
		// takeFromHead returns null on an empty queue, so the refused SEND queued nothing.
		assertNull(sendQue.takeFromHead());
	}

	@Test
	void billingDecidesWhetherABillingClientsSendIsQueued() throws Exception {
		// t_bill has credit_check_yn Y, so each SEND is charged first. While billing answers FAIL,
		// the ACK code is 300 and nothing is queued.
		try (Line line = Line.login("t_bill", false)) {
			assertEquals(ack("b1", "300"), line.call(message("SEND", "b1", "RECEIVER:01011115555\n")));
			assertNull(sendQue.takeFromHead());
			BillingCallbackStub.answer(BridgeBillingResult.SUCCESS);
			assertEquals(ack("b2", "100"), line.call(message("SEND", "b2", "RECEIVER:01011115555\n")));
		} finally {
			// Resets billing to FAIL even if an assert failed, so other tests see the default
			// answer.
			BillingCallbackStub.answer(BridgeBillingResult.FAIL);
		}
		List<String> queued = TestBridge.drain(sendQue);
		assertEquals(1, queued.size());
		// The one queued request is the SEND billed after SUCCESS, and it carries BILL_STATUS 2
		// where an unbilled client's carries 0.
		assertTrue(queued.get(0).contains("\nBILL_STATUS:2\n"), queued.get(0));
	}

	@Test
	void aClientWithTranInfoLeavesOneRecordPerCommittedMessage() throws Exception {
		// Tran records for this client are expected on tran DB queue 0; it is drained first so
		// only this test's records are counted.
		IBFlexNIOQue tranQue = TranQueFactory.getTranDBQueInstance(0);
		TestBridge.drain(tranQue);
		try (Line line = Line.login("t_tran", false)) {
			assertEquals(ack("t1", "100"), line.call(message("SEND", "t1", "RECEIVER:01011116666\n")));
			assertEquals(ack("t2", "100"), line.call(message("URL", "t2", "RECEIVER:01011116666\n")));
			assertEquals(ack("t3", "200"), line.call(message("SEND", "t3", "")));
		}
		List<String> records = TestBridge.drain(tranQue);
		// Only the two acked messages leave a record; the SEND refused with 200 leaves none.
		assertEquals(2, records.size());
		assertTrue(records.get(0).contains("\nCLIENT_CODE:TC3\n") && records.get(0).contains("\nSERVICE_TYPE:0\n"));
		// SERVICE_TYPE is 0 for the SEND and 1 for the URL, and CONTENT_SUMMARY carries the
		// message text.
		assertTrue(records.get(1).contains("\nCONTENT_SUMMARY:hello t2\n") && records.get(1).contains("\nSERVICE_TYPE:1\n"));
	}

	@Test
	void anUnsupportedPduClosesTheLine() throws Exception {
		try (Line line = Line.login("t_send", false)) {
			// A REPORT sent by the client on a send line gets no ACK; the bridge closes the line,
			// so call returns null.
			assertNull(line.call("BEGIN REPORT\nKEY:x\nEND\n"));
		}
	}
}
