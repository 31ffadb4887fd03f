package ib.bridge.server.session;

import ib.bridge.server.socket.transaction.TransactionManager;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The logged-in sessions of a listener, by channel, within each client's line limits.
 */
public class EBServerSessionManager {
	static final Logger logger = LoggerFactory.getLogger(EBServerSessionManager.class);

	/**
	 * Keyed by the raw SocketChannel, so lookups must pass the same channel object that the
	 * wrapper holds.
	 */
	private final Map<SocketChannel, EBServerSession> sessions = new HashMap<>();
	private final TransactionManager tranManager;

	public EBServerSessionManager(TransactionManager tranManager) {
		this.tranManager = tranManager;
	}

	public synchronized EBServerSession getSession(SocketChannel sc) {
		return sessions.get(sc);
	}

	/**
	 * Registers the session and returns 1000, or returns 1006 and registers nothing when its client
	 * already holds the maximum of lines of that session type.
	 */
	public synchronized int addSession(EBServerSession session) {
		// Only this listener's sessions are counted; the same client on another listener has its
		// own manager.
		int maxLines;
		switch (session.getSessionType()) {
		case 1001: maxLines = session.getMaxMtsSessionCnt(); break;
		case 1002: maxLines = session.getMaxMtrSessionCnt(); break;
		case 1003: maxLines = session.getMaxSmoSessionCnt(); break;
		default: maxLines = session.getMaxMmoSessionCnt(); break;
		}
		long lines = sessions.values().stream()
				.filter(s -> s.getClientId().equals(session.getClientId()) && s.getSessionType() == session.getSessionType())
				.count();
		// For example, with a maximum of 2 and two live MTS lines for the client, 2 >= 2, so a
		// third line is refused.
		if (lines >= maxLines) {
			logger.info("Line limit reached. [clientId={}/sessionType={}/max={}]", session.getClientId(),
					session.getSessionType(), maxLines);
			return 1006;
		}
		sessions.put(session.getSocketChannel().getChannel(), session);
		return 1000;
	}

	/**
	 * Unregisters the channel's session, takes it off its dispatcher, rolls back its open
	 * transaction and closes the channel.
	 */
	public void closeSession(SocketChannel sc) {
		// Only the map change is locked. The dispatcher removal, rollback and channel close run
		// outside the lock and do not hold up addSession.
		EBServerSession session;
		synchronized (this) {
			session = sessions.remove(sc);
		}
		if (session != null) {
			if (session.getDispatcher() != null) {
				session.getDispatcher().removeSession(session);
			}
			tranManager.rollbackTransaction(session);
		}
		// Closes the channel even when no session was registered for it.
		try {
			sc.close();
		} catch (IOException e) {
			// closed either way
		}
	}
}
