/*
 * Service type of a transaction with its integer code, SMS 0 and URL 1.
 */
package ib.bridge.server.socket.transaction;

public enum TranServiceType {
	SMS(0), URL(1);

	private final int code;

	TranServiceType(int code) {
		this.code = code;
	}

	public int typeByInteger() {
		return code;
	}
}
