/*
 * Checked exception for network errors; writePdu wraps an IOException in it along with its cause.
 */
package ib.frame.exception;

public class NetException extends IBException {
	private static final long serialVersionUID = 1L;

	public NetException(String message) {
		super(message);
	}

	public NetException(String message, Throwable cause) {
		super(message, cause);
	}
}
