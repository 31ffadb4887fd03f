package ib.bridge.server.socket.transaction;

import ib.bridge.server.socket.handler.AbstractProcessHandler;
import ib.pdu.bridge.BridgePdu;
import ib.pdu.bridge.socket.EMBPduMtReq;

import java.util.ArrayList;
import java.util.List;

/**
 * The open transaction of a session: the PDU it serves, what it bills and logs, and the requests
 * it holds for the send queue until it commits.
 */
public class TransactionInfo {
	private final AbstractProcessHandler handler;
	private final boolean asyncTran;
	/**
	 * Queued only by TransactionManager.commitTransaction, in the order they were held.
	 */
	private final List<EMBPduMtReq> heldRequests = new ArrayList<>();
	private BridgePdu pdu;
	private TranServiceType tranServiceType;
	private String contentSummary;
	private String tranDate;
	private boolean reservedYn;
	private String tranKey;
	private boolean autoCommit = true;

	/**
	 * Package-private, so only classes of this package, such as TransactionManager, create one.
	 */
	TransactionInfo(AbstractProcessHandler handler, boolean asyncTran) {
		this.handler = handler;
		this.asyncTran = asyncTran;
	}

	AbstractProcessHandler getHandler() { return handler; }
	/**
	 * Returns the live list, not a copy. The manager iterates it on commit.
	 */
	List<EMBPduMtReq> getHeldRequests() { return heldRequests; }

	public boolean isAsyncTran() { return asyncTran; }
	/** Messages in the transaction: one a request here. */
	public int getTranCount() { return 1; }

	public BridgePdu getPdu() { return pdu; }
	/**
	 * The setters return this so that calls can be chained.
	 */
	public TransactionInfo setPdu(BridgePdu pdu) { this.pdu = pdu; return this; }
	public TranServiceType getTranServiceType() { return tranServiceType; }
	public TransactionInfo setTranServiceType(TranServiceType type) { this.tranServiceType = type; return this; }
	public String getContentSummary() { return contentSummary; }
	public TransactionInfo setContentSummary(String summary) { this.contentSummary = summary; return this; }
	public String getTranDate() { return tranDate; }
	public TransactionInfo setTranDate(String tranDate) { this.tranDate = tranDate; return this; }
	public boolean getReservedYn() { return reservedYn; }
	public TransactionInfo setReservedYn(boolean reservedYn) { this.reservedYn = reservedYn; return this; }
	public String getTranKey() { return tranKey; }
	public TransactionInfo setTranKey(String tranKey) { this.tranKey = tranKey; return this; }
	public boolean isAutoCommit() { return autoCommit; }
	public TransactionInfo setAutoCommit(boolean autoCommit) { this.autoCommit = autoCommit; return this; }

	/** Holds a request until the commit puts it on the send queue. */
	public void holdRequest(EMBPduMtReq request) {
		// Duplicates are kept: a request held twice is queued twice.
		heldRequests.add(request);
	}
}
