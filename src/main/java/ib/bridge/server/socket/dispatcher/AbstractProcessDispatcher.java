package ib.bridge.server.socket.dispatcher;

import ib.bridge.queue.TranQueFactory;
import ib.bridge.server.factory.AbstractSocketUnitFactory;
import ib.bridge.server.session.EBServerSession;
import ib.bridge.server.socket.handler.AbstractProcessHandler;
import ib.bridge.server.socket.transaction.TransactionInfo;
import ib.frame.net.wrapper.BufferedSocketChannelWrapper;
import ib.frame.util.ThreadUtil;
import ib.pdu.IBPduWrapper;
import ib.pdu.bridge.BridgePdu;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves its sessions in turn: reads each PDU a session sends and runs it through the handler of
 * the session's type (1001 MTS, 1002 MTR, 1003 SMO, 1004 MMO). An MTR session with no open
 * transaction also gets the next report queued for its client. A read failure or a closed peer
 * closes the session.
 */
public abstract class AbstractProcessDispatcher extends AbstractDispatcher {
	static final Logger logger = LoggerFactory.getLogger(AbstractProcessDispatcher.class);
	private static final long PDU_READ_TIMEOUT = 30000;

	/**
	 * Copy-on-write so other threads can add and remove sessions while run iterates. Each pass
	 * sees a snapshot.
	 */
	private final List<EBServerSession> sessions = new CopyOnWriteArrayList<>();

	protected AbstractProcessDispatcher(String name, AbstractSocketUnitFactory unitFactory) {
		super(name, unitFactory);
	}

	public void addSessionToDispatcher(EBServerSession session) {
		session.setDispatcher(this);
		sessions.add(session);
	}

	public void removeSession(EBServerSession session) {
		sessions.remove(session);
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			boolean served = false;
			for (EBServerSession session : sessions) {
				// Sessions still logging in are skipped, because their accept thread is still
				// using the channel.
				if (session.isReady()) {
					served |= serve(session);
				}
			}
			// Backs off only when a whole pass found no work, so a busy dispatcher loops without
			// pause.
			if (!served) {
				ThreadUtil.sleep(10);
			}
		}
	}

	/** True when the session had something to process. */
	private boolean serve(EBServerSession session) {
		BufferedSocketChannelWrapper channel = session.getSocketChannel();
		try {
			int buffered = channel.fill();
			// A negative fill result means end of stream, which is the peer closing.
			if (buffered < 0) {
				logger.info("Session closed by peer. [{}:{}]", session.getClientIpAddr(), session.getClientPort());
				unitFactory.getSessionManager().closeSession(channel.getChannel());
				return true;
			}
			if (buffered > 0) {
				BridgePdu pdu = unitFactory.getPduBuilderInstance().decodePdu(channel, PDU_READ_TIMEOUT);
				// A PDU the builder cannot recognise closes the session through the catch below.
				if (pdu == null) {
					throw new IllegalStateException("Unknown PDU type.");
				}
				process(pdu, session);
				return true;
			}
			// Reports are sent only between transactions, so none is mixed into an open exchange.
			// At most one report is sent per pass.
			if (session.getSessionType() == 1002
					&& unitFactory.getTransactionManager().getTransactionInfo(session) == null) {
				byte[] report = TranQueFactory.getReportQueInstance(session.getClientCode()).takeFromHead();
				if (report != null) {
					process(IBPduWrapper.unwrap(report), session);
					return true;
				}
			}
		} catch (Exception e) {
			logger.error("Session failed. [{}:{}]", session.getClientIpAddr(), session.getClientPort(), e);
			unitFactory.getSessionManager().closeSession(channel.getChannel());
			return true;
		}
		return false;
	}

	/** onEnque, doProcess, then the commit of a transaction still open with auto-commit on. */
	private void process(BridgePdu pdu, EBServerSession session) throws Exception {
		AbstractProcessHandler handler;
		// Uses the same type codes as the session manager; any other code goes to the MMO handler.
		switch (session.getSessionType()) {
		case 1001: handler = unitFactory.newMTSHandlerInstance(this, pdu, session, unitFactory); break;
		case 1002: handler = unitFactory.newMTRHandlerInstance(this, pdu, session, unitFactory); break;
		case 1003: handler = unitFactory.newSMOHandlerInstance(this, pdu, session, unitFactory); break;
		default: handler = unitFactory.newMMOHandlerInstance(this, pdu, session, unitFactory); break;
		}
		handler.onEnque();
		handler.doProcess();
		// Read again after doProcess, because the handler may have opened or ended the
		// transaction.
		TransactionInfo tranInfo = unitFactory.getTransactionManager().getTransactionInfo(session);
		// A transaction without auto-commit stays open for later PDUs.
		if (tranInfo != null && tranInfo.isAutoCommit()) {
			unitFactory.getTransactionManager().commitTransaction(session);
		}
	}
}
