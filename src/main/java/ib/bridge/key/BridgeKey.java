package ib.bridge.key;

import ib.bridge.server.factory.AbstractSocketUnitFactory;

import java.util.concurrent.atomic.AtomicLong;

public class BridgeKey {
	// starts from the start time, so that keys stay unique across restarts
	private static final AtomicLong sequence = new AtomicLong(System.currentTimeMillis());

	/** Bridge id, listener index, a sequence and the client's own message key. */
	public static String getBridgeSmsKey(String clientMsgKey, AbstractSocketUnitFactory unitFactory) {
		// For example, bridge EB01, listener 3, sequence 1700000000001 and key ab give
		// EB01031700000000001_ab.
		return String.format("%s%02d%d_%s", unitFactory.getBridgeId(), unitFactory.getListenerIndex(),
				sequence.incrementAndGet(), clientMsgKey);
	}
}
