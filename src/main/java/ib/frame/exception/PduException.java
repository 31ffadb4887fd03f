/*
 * Checked exception for PDU errors, such as data that cannot be unwrapped.
 */
package ib.frame.exception;

public class PduException extends IBException {
	private static final long serialVersionUID = 1L;

	public PduException(String message) {
		super(message);
	}

	public PduException(String message, Throwable cause) {
		super(message, cause);
	}
}
