package ib.bridge.server.socket.dispatcher;

import ib.bridge.server.factory.AbstractSocketUnitFactory;

/**
 * A thread of a listener that serves work for its unit factory.
 */
public abstract class AbstractDispatcher extends Thread {
	protected final AbstractSocketUnitFactory unitFactory;

	protected AbstractDispatcher(String name, AbstractSocketUnitFactory unitFactory) {
		super(name);
		this.unitFactory = unitFactory;
		// Daemon threads, so dispatchers alone never keep the JVM running.
		setDaemon(true);
	}
}
