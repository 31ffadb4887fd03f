/*
 * Keeps one open TransactionInfo per session in a map guarded by this object's lock, and starting
 * a new one for a session replaces the old one without committing it. Commit and rollback both
 * remove the entry first, so a second commit or rollback of the same session finds nothing and
 * does nothing. Queue work and the handler callback run outside the lock.
 */
package ib.bridge.server.socket.transaction;

import ib.bridge.queue.TranQueFactory;
import ib.bridge.server.session.EBServerSession;
import ib.bridge.server.socket.dispatcher.AbstractProcessDispatcher;
import ib.bridge.server.socket.handler.AbstractProcessHandler;
import ib.frame.exception.SysException;
import ib.pdu.IBPduWrapper;
import ib.pdu.bridge.socket.EMBPduMtReportReq;
import ib.pdu.bridge.socket.EMBPduMtReq;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One open transaction a session. A commit puts the requests it holds on the send queue and calls
 * its handler's commit callback; a rollback gives a report back to its client's report queue.
 */
public class TransactionManager {
	static final Logger logger = LoggerFactory.getLogger(TransactionManager.class);

	private final Map<EBServerSession, TransactionInfo> transactions = new HashMap<>();

	public synchronized TransactionInfo startTransaction(AbstractProcessDispatcher dispatcher,
			AbstractProcessHandler handler, EBServerSession session, boolean async) {
		TransactionInfo tranInfo = new TransactionInfo(handler, async);
		transactions.put(session, tranInfo);
		return tranInfo;
	}

	public synchronized TransactionInfo getTransactionInfo(EBServerSession session) {
		return transactions.get(session);
	}

	private synchronized TransactionInfo endTransaction(EBServerSession session) {
		return transactions.remove(session);
	}

	/**
	 * Held requests go to the send queue in the order they were held, then the callback runs. If
	 * putToTail throws, the entry is already removed, requests put so far stay queued and the
	 * callback does not run.
	 */
	public void commitTransaction(EBServerSession session) throws SysException {
		TransactionInfo tranInfo = endTransaction(session);
		if (tranInfo == null) {
			return;
		}
		for (EMBPduMtReq request : tranInfo.getHeldRequests()) {
			TranQueFactory.getSendQueInstance().putToTail(IBPduWrapper.wrap(request));
		}
		tranInfo.getHandler().doCommitCallback(tranInfo);
	}

	/**
	 * Only a report PDU is put back, on the report queue of the client code it carries; any other
	 * PDU, or no transaction, just ends it.
	 */
	public void rollbackTransaction(EBServerSession session) {
		TransactionInfo tranInfo = endTransaction(session);
		if (tranInfo != null && tranInfo.getPdu() instanceof EMBPduMtReportReq) {
			EMBPduMtReportReq report = (EMBPduMtReportReq) tranInfo.getPdu();
			try {
				TranQueFactory.getReportQueInstance(report.getClientCode()).putToTail(IBPduWrapper.wrap(report));
			} catch (SysException e) {
				logger.error("Report lost on rollback. [ck={}]", report.getClientMsgKey(), e);
			}
		}
	}
}
