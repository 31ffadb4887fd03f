package ib.bridge.server.billing.callback;

import ib.bridge.server.socket.transaction.TranServiceType;

/**
 * Charges a client for the messages of a transaction before they are queued; the billing service
 * behind it is not part of the bridge.
 */
public interface BridgeBillingCallback {
	/**
	 * Returns SUCCESS or FAIL. count is the number of messages of the transaction to charge.
	 */
	BridgeBillingResult doBillImmediately(String clientCode, String tranKey, TranServiceType serviceType,
			int count, String reserved);
}
