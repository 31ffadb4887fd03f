/*
 * Creates and starts size dispatchers in the constructor, then hands them out in rotation.
 */
package ib.bridge.server.socket.worker;

import ib.bridge.server.socket.dispatcher.AbstractDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed set of started dispatchers, handed out in turn.
 */
public abstract class AbstractDispatcherPool<T extends AbstractDispatcher> {
	private final List<T> dispatchers = new ArrayList<>();
	private final AtomicInteger next = new AtomicInteger();

	protected AbstractDispatcherPool(int size) {
		for (int i = 0; i < size; i++) {
			T dispatcher = createDispatcher(i);
			dispatcher.start();
			dispatchers.add(dispatcher);
		}
	}

	protected abstract T createDispatcher(int index);

	public T getDispatcherByRoundRobin() {
		// floorMod keeps the index in range once the counter overflows to negative: -1 with 4
		// dispatchers gives 3. A pool of size 0 throws ArithmeticException here.
		return dispatchers.get(Math.floorMod(next.getAndIncrement(), dispatchers.size()));
	}
}
