/*
 * Checked exception for system errors; queue and configuration IO failures are wrapped in it.
 */
package ib.frame.exception;

public class SysException extends IBException {
	private static final long serialVersionUID = 1L;

	public SysException(String message) {
		super(message);
	}

	public SysException(Throwable cause) {
		super(cause);
	}
}
