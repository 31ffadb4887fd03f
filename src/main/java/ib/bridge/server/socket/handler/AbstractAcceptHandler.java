/*
 * Base of a Runnable that handles one accepted socket channel, holding the dispatcher and the unit
 * factory it was built from. The constructor copies the listener index and bridge id from the
 * factory and the port from the socket, so subclasses find them ready.
 */
package ib.bridge.server.socket.handler;

import ib.bridge.server.factory.AbstractSocketUnitFactory;
import ib.bridge.server.socket.dispatcher.AbstractDispatcher;

import java.nio.channels.SocketChannel;

/**
 * Logs in one newly accepted connection, on a thread of its own.
 */
public abstract class AbstractAcceptHandler implements Runnable {
	protected AbstractDispatcher dispatcher = null;
	protected SocketChannel sc = null;
	protected AbstractSocketUnitFactory unitFactory = null;
	/**
	 * Taken from the factory, while listenerPort comes from the socket's local port.
	 */
	protected int listnerIndex;
	protected int listenerPort;
	protected String bridgeId;

	public AbstractAcceptHandler(AbstractDispatcher dispatcher, SocketChannel sc, AbstractSocketUnitFactory unitFactory) {
		this.dispatcher = dispatcher;
		this.sc = sc;
		this.unitFactory = unitFactory;
		this.listnerIndex = unitFactory.getListenerIndex();
		this.listenerPort = sc.socket().getLocalPort();
		this.bridgeId = unitFactory.getBridgeId();
	}
}
