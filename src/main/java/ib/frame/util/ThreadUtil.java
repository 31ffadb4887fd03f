package ib.frame.util;

public class ThreadUtil {

	/** Sleeps, keeping the interrupt flag when interrupted. */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Returns early on interrupt. A caller looping on sleep keeps looping unless it checks
			// the flag.
			Thread.currentThread().interrupt();
		}
	}
}
