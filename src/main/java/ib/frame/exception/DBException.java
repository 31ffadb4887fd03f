/*
 * Checked exception of the framework for database errors, carrying only a message.
 */
package ib.frame.exception;

public class DBException extends IBException {
	private static final long serialVersionUID = 1L;

	public DBException(String message) {
		super(message);
	}
}
