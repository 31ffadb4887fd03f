package ib.bridge.server.socket.handler.helper;

import ib.bridge.queue.TranQueFactory;
import ib.bridge.server.session.EBServerSession;
import ib.bridge.server.socket.dispatcher.AbstractDispatcher;
import ib.bridge.server.socket.transaction.TransactionInfo;
import ib.frame.exception.NetException;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;
import ib.pdu.IBPduWrapper;
import ib.pdu.bridge.socket.EMBPduMtReq;

public class HandlerHelper {

	/**
	 * 1000 when the session may use the service (type 0 SMS, 1 URL) and the request has a
	 * recipient and a callback number; 1101 for a service the client may not use, 1102 for a
	 * request without recipient or callback.
	 */
	public static int processMtReqCheck(EMBPduMtReq request, EBServerSession session, int type) {
		// Type 0 needs SMS use and type 1 needs callback-URL use. Any other type is refused with
		// 1101.
		boolean allowed = (type == 0) ? session.getUseSmsMt() : (type == 1 && session.getUseCallbackUrl());
		if (!allowed) {
			return 1101;
		}
		// A null callback and a callback of only blanks both count as missing. An empty recipient
		// list means no numbered recipient was added.
		if (request.getReceipientInfoList().isEmpty() || StringUtil.nvl(request.getCallback()).isBlank()) {
			return 1102;
		}
		return 1000;
	}

	/** NetException is declared for queues behind the network; the folder queue throws none. */
	public static void putToTailSendQue(EMBPduMtReq request, EBServerSession session, AbstractDispatcher dispatcher,
			TransactionInfo tranInfo) throws SysException, NetException {
		// Queued at once rather than held on tranInfo, so a rollback does not withdraw it.
		TranQueFactory.getSendQueInstance().putToTail(IBPduWrapper.wrap(request));
	}

	/** The request stays on the transaction and goes to the send queue when it commits. */
	public static void putToTailTranQue(EMBPduMtReq request, EBServerSession session, AbstractDispatcher dispatcher,
			TransactionInfo tranInfo) {
		// Queued only if the transaction commits. A rollback drops held requests.
		tranInfo.holdRequest(request);
	}
}
