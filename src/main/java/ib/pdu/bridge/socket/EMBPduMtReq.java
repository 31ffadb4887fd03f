/*
 * Base of a client's send request (MT), whose fields are kept by the shared BridgePdu codec and
 * whose recipients are packed into one comma-separated RECIPIENTS field. addReceipientInfo appends
 * to that field, and getReceipientInfoList builds new recipient objects from it, so changes to the
 * returned list or objects leave the PDU unchanged. HandlerHelper rejects a request whose list is
 * empty or whose callback is blank.
 */
package ib.pdu.bridge.socket;

import java.util.ArrayList;
import java.util.List;

/**
 * A message a client asked the bridge to send (MT), as it goes to the send queue.
 */
public abstract class EMBPduMtReq extends EMBPdu {
	protected EMBPduMtReq(String pduType) {
		super(pduType);
	}

	/**
	 * Flags are stored as Y or N text, as MPduTranInfo does for RESERVED.
	 */
	private void setYn(String name, boolean value) {
		set(name, value ? "Y" : "N");
	}

	public String getClientMsgKey() { return get("CLIENT_MSG_KEY"); }
	public void setClientMsgKey(String key) { set("CLIENT_MSG_KEY", key); }
	public String getBridgeKey() { return get("BRIDGE_KEY"); }
	public void setBridgeKey(String key) { set("BRIDGE_KEY", key); }
	public String getBridgeId() { return get("BRIDGE_ID"); }
	public void setBridgeId(String bridgeId) { set("BRIDGE_ID", bridgeId); }
	public String getClientCode() { return get("CLIENT_CODE"); }
	public void setClientCode(String clientCode) { set("CLIENT_CODE", clientCode); }
	public String getCallback() { return get("CALLBACK"); }
	public void setCallback(String callback) { set("CALLBACK", callback); }
	public void setContent(String content) { set("CONTENT", content); }
	public void setPriority(int priority) { set("PRIORITY", Integer.toString(priority)); }
	public void setBridgeRecvTime(String time) { set("BRIDGE_RECV_TIME", time); }
	public void setReportRecvYn(boolean yn) { setYn("REPORT_RECV_YN", yn); }
	public void setClientType(String clientType) { set("CLIENT_TYPE", clientType); }
	public void setUseTranInfoYn(boolean yn) { setYn("USE_TRAN_INFO_YN", yn); }
	public void setSpamCheckYn(boolean yn) { setYn("SPAM_CHECK_YN", yn); }
	public void setCreditKey(String creditKey) { set("CREDIT_KEY", creditKey); }
	public void setBillStatus(String billStatus) { set("BILL_STATUS", billStatus); }

	/** Recipients are kept as one comma-separated field; one without a number is left out. */
	public void addReceipientInfo(EMBPduRecipientInfo recipient) {
		String nums = get("RECIPIENTS");
		String num = recipient.getRecipientNum();
		// A null or empty number is skipped, since adding it would leave an empty entry between
		// commas, as in 010,,011.
		if (num != null && !num.isEmpty()) {
			set("RECIPIENTS", (nums == null) ? num : nums + "," + num);
		}
	}

	public List<EMBPduRecipientInfo> getReceipientInfoList() {
		List<EMBPduRecipientInfo> recipients = new ArrayList<>();
		String nums = get("RECIPIENTS");
		// No RECIPIENTS field gives an empty list; a field such as a,b gives two recipients whose
		// only set field is the number.
		for (String num : (nums == null) ? new String[0] : nums.split(",")) {
			EMBPduRecipientInfo recipient = new EMBPduRecipientInfo();
			recipient.setRecipientNum(num);
			recipients.add(recipient);
		}
		return recipients;
	}
}
