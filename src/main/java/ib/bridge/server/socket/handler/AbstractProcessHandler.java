/*
 * Base of the handler that serves one bridge PDU for one session, with the transaction manager
 * taken from the unit factory when it is built. Subclasses implement doProcess; onEnque and
 * doCommitCallback do nothing unless overridden, and writePdu is the shared way to send bytes back
 * to the client.
 */
package ib.bridge.server.socket.handler;

import ib.bridge.server.factory.AbstractSocketUnitFactory;
import ib.bridge.server.session.EBServerSession;
import ib.bridge.server.socket.dispatcher.AbstractDispatcher;
import ib.bridge.server.socket.transaction.TransactionInfo;
import ib.bridge.server.socket.transaction.TransactionManager;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.SysException;
import ib.frame.util.ThreadUtil;
import ib.pdu.bridge.BridgePdu;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Serves one PDU of a session: the dispatcher calls onEnque, then doProcess.
 */
public abstract class AbstractProcessHandler {
	protected AbstractDispatcher dispatcher = null;
	protected BridgePdu pduInstance = null;
	protected EBServerSession session = null;
	protected AbstractSocketUnitFactory unitFactory = null;
	protected TransactionManager tranManager = null;
	/**
	 * Null until a subclass sets it; nothing in this class assigns it.
	 */
	protected TransactionInfo tranInfo = null;

	public AbstractProcessHandler(AbstractDispatcher dispatcher, BridgePdu pdu, EBServerSession session,
			AbstractSocketUnitFactory unitFactory) {
		this.dispatcher = dispatcher;
		this.pduInstance = pdu;
		this.session = session;
		this.unitFactory = unitFactory;
		this.tranManager = unitFactory.getTransactionManager();
	}

	public void onEnque() throws IBException {
	}

	public abstract void doProcess();

	/** Writes the whole buffer to the session's socket. */
	protected void writePdu(ByteBuffer buf, EBServerSession session) throws NetException {
		SocketChannel channel = session.getSocketChannel().getChannel();
		try {
			// A non-blocking channel may take 0 bytes while its send buffer is full, so the loop
			// sleeps 1 ms and tries again until the buffer is empty, blocking the calling thread
			// meanwhile.
			while (buf.hasRemaining()) {
				if (channel.write(buf) == 0) {
					ThreadUtil.sleep(1);
				}
			}
		} catch (IOException e) {
			throw new NetException(e.getMessage(), e);
		}
	}

	/** Called when the handler's transaction commits. */
	public void doCommitCallback(TransactionInfo tranInfo) throws SysException {
	}
}
