package ib.frame.util;

import java.util.concurrent.atomic.AtomicLong;

public class TransactionKey {
	private static final AtomicLong sequence = new AtomicLong();

	/** A key unique to this bridge and listener: bridge id, listener index, time and a sequence. */
	public static String getKey(String bridgeId, int listenerIndex) {
		// The sequence wraps every million, e.g. 1000001 gives 000001. %02d pads the index, so 3
		// gives 03.
		return String.format("%s%02d%s%06d", bridgeId, listenerIndex,
				DateUtil.getCurrentDateString("yyyyMMddHHmmssSSS"), sequence.incrementAndGet() % 1000000);
	}
}
