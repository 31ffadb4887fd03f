/*
 * The two outcomes a billing callback can report for a charge.
 */
package ib.bridge.server.billing.callback;

public enum BridgeBillingResult {
	SUCCESS, FAIL
}
