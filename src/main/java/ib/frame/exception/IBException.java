/*
 * Base checked exception of the framework; DBException, NetException, PduException and
 * SysException all extend it, so one catch covers them.
 */
package ib.frame.exception;

/**
 * Base of the framework's checked exceptions.
 */
public class IBException extends Exception {
	private static final long serialVersionUID = 1L;

	public IBException(String message) {
		super(message);
	}

	public IBException(String message, Throwable cause) {
		super(message, cause);
	}

	public IBException(Throwable cause) {
		super(cause);
	}
}
