/*
 * STAND-IN for the billing service, which is not part of this program and is not rebuilt here.
 * It answers FAIL (unpaid) to every charge; only a test's own call to answer() changes that.
 */
package ib.stub;

import ib.bridge.server.billing.callback.BridgeBillingCallback;
import ib.bridge.server.billing.callback.BridgeBillingResult;
import ib.bridge.server.socket.transaction.TranServiceType;

public class BillingCallbackStub implements BridgeBillingCallback {
	private static volatile BridgeBillingResult answer = BridgeBillingResult.FAIL;

	/** For tests: the answer every later charge gets. */
	public static void answer(BridgeBillingResult result) {
		answer = result;
	}

	@Override
	public BridgeBillingResult doBillImmediately(String clientCode, String tranKey, TranServiceType serviceType,
			int count, String reserved) {
		return answer;
	}
}
