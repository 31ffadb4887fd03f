/*
 * Starts the bridge for all test classes once per JVM and offers them socket clients. start()
 * first deletes the file queues left under target/test-queue by earlier runs. It then writes the
 * five test clients into the database and runs the server on a daemon thread. Finally it waits
 * until a connection to PORT succeeds. drain() empties a queue into readable PDU text. Line is the
 * text client that the login, send and report tests speak through.
 */
package ib.bridge.emma1;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ib.bridge.emma1.server.EMMA1BridgeServer;
import ib.frame.collection.IBFlexNIOQue;
import ib.frame.conf.IBConfiguration;
import ib.pdu.IBPduWrapper;
import ib.pdu.bridge.socket.EMBPdu;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** The bridge of the tests (src/test/resources/conf), started once, and its test clients. */
final class TestBridge {
	/**
	 * Every Line and the start-up probe connect to this port on 127.0.0.1.
	 */
	static final int PORT = 19201;
	/**
	 * Set only by a successful probe connection; start is synchronized, so concurrent callers
	 * cannot both start a server.
	 */
	private static boolean started = false;

	static synchronized void start() throws Exception {
		// Every test class calls start in @BeforeAll; after the first successful start this
		// returns at once.
		if (started) {
			return;
		}
		// Reverse order deletes files before the directories that hold them, since File.delete
		// cannot remove a non-empty directory.
		try (Stream<Path> old = Files.exists(Path.of("target/test-queue")) ? Files.walk(Path.of("target/test-queue")) : Stream.empty()) {
			old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		//        id         code   credit tran-info
		addClient("t_login", "TC0", "N", "N");
		addClient("t_send", "TC1", "N", "N");
		addClient("t_bill", "TC2", "Y", "N");
		addClient("t_tran", "TC3", "N", "Y");
		addClient("t_report", "TC4", "N", "N");
		// The server must be built after the client rows are written.
		EMMA1BridgeServer server = new EMMA1BridgeServer();
		server.init(0);
		// server.start() runs on its own thread; as a daemon it does not keep the JVM alive after
		// the tests end.
		Thread listener = new Thread(() -> {
			try {
				server.start();
			} catch (Exception e) {
				// Runnable cannot throw checked exceptions, so a failure is rethrown unchecked.
				throw new IllegalStateException(e);
			}
		});
		listener.setDaemon(true);
		listener.start();
		// Probes up to 100 times, 50 ms apart (about 5 s), until the server accepts a connection.
		for (int i = 0; i < 100 && !started; i++) {
			try (Socket probe = new Socket("127.0.0.1", PORT)) {
				started = true;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
	}

	/** A client with password "pw", one line of each kind, SMS priorities 1/3/2 and URL 5/-/4. */
	private static void addClient(String id, String code, String credit, String tranInfo) throws Exception {
		// Database settings come from db.cf.
		IBConfiguration db = IBConfiguration.getInstance("db.cf");
		// REPLACE INTO overwrites a row with the same key, so rerunning the tests against the same
		// database does not fail on existing clients.
		try (Connection conn = DriverManager.getConnection(db.get("bridge.db.url", null), db.get("bridge.db.user", null),
				db.get("bridge.db.password", ""));
				PreparedStatement stmt = conn.prepareStatement("REPLACE INTO eb_e1com_client (client_id, client_pwd,"
						+ " client_code, group_code, credit_check_yn, group_credit_check_yn, use_tran_info, max_sendline,"
						+ " max_reportline, pri_sms_slow, pri_sms_fast, pri_sms_real, pri_url_slow, pri_url_real)"
						+ " VALUES (?, 'pw', ?, 'TG', ?, ?, ?, 1, 1, '1', '3', '2', '5', '4')")) {
			stmt.setString(1, id);
			stmt.setString(2, code);
			// credit fills both the client and the group credit-check flags.
			stmt.setString(3, credit);
			stmt.setString(4, credit);
			stmt.setString(5, tranInfo);
			stmt.executeUpdate();
		}
	}

	/** Every element now on the queue, taken off, as PDU text. */
	static List<String> drain(IBFlexNIOQue que) throws Exception {
		List<String> pdus = new ArrayList<>();
		byte[] data;
		// Stops at the first null, the queue being empty; each element is unwrapped to its PDU and
		// dumped as text.
		while ((data = que.takeFromHead()) != null) {
			pdus.add(EMBPdu.getPacketDump(IBPduWrapper.unwrap(data)));
		}
		return pdus;
	}

	/** A client connection that writes PDU text and reads whole PDUs. */
	static final class Line implements AutoCloseable {
		private final Socket socket;
		private final BufferedReader in;

		Line() throws Exception {
			// A read that gets nothing for 3 s throws SocketTimeoutException, which ReportTest
			// uses to show nothing more is pending.
			socket = new Socket("127.0.0.1", PORT);
			socket.setSoTimeout(3000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		}

		/** A logged-in line: CONNECT with the client's id and password, acked with 100. */
		static Line login(String id, boolean reportLine) throws Exception {
			Line line = new Line();
			// A successful login is answered with ACK 100 carrying no KEY or DATA.
			assertEquals("BEGIN ACK\nCODE:100\nEND\n", line.call("BEGIN CONNECT\nID:" + id + "\nPASSWORD:pw\nREPORTLINE:"
					+ (reportLine ? "Y" : "N") + "\nEND\n"));
			return line;
		}

		/**
		 * Writes without reading, for PDUs such as report ACKs that the bridge does not answer.
		 */
		void send(String pdu) throws Exception {
			OutputStream out = socket.getOutputStream();
			out.write(pdu.getBytes(StandardCharsets.UTF_8));
			out.flush();
		}

		/** The next PDU, lines up to END; null once the bridge has closed the connection. */
		String read() throws Exception {
			StringBuilder pdu = new StringBuilder();
			String line;
			// readLine drops the line end, so CRLF and LF from the bridge both come back as LF.
			while ((line = in.readLine()) != null) {
				pdu.append(line).append('\n');
				if (line.equals("END")) {
					return pdu.toString();
				}
			}
			// End of stream gives null, even if part of a PDU had already been read.
			return null;
		}

		/**
		 * Suits request and answer pairs only: it returns the next whole PDU, whatever it is.
		 */
		String call(String pdu) throws Exception {
			send(pdu);
			return read();
		}

		@Override
		public void close() throws Exception {
			socket.close();
		}
	}
}
