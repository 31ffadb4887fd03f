package ib.frame.pool;

import ib.frame.exception.IBException;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Lends handlers: an idle one, or a new one while fewer than size exist; else null.
 */
public abstract class HandlerPool<T> {
	private final int size;
	private final Deque<T> idle = new ArrayDeque<>();
	private int created = 0;

	public HandlerPool(int size) {
		this.size = size;
	}

	protected abstract T createHandler() throws IBException;

	/**
	 * Returns null at once, without waiting, when all handlers are lent. Callers must handle null.
	 */
	public synchronized T get() throws IBException {
		if (!idle.isEmpty()) {
			return idle.pop();
		}
		if (created < size) {
			// created grows only after createHandler succeeds, so a failed create does not use up
			// a place.
			T handler = createHandler();
			created++;
			return handler;
		}
		return null;
	}

	public synchronized void put(T handler) {
		// The handler is not checked: one put back twice is lent twice.
		idle.push(handler);
	}
}
