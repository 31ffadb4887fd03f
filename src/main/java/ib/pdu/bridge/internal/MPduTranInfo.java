/*
 * Record of one committed transaction, encoded by the shared BridgePdu codec as a TRANINFO block
 * of NAME:VALUE lines. Each setter fills one field; a null string leaves its field out, while the
 * count and the reservation flag are written whenever they are set.
 */
package ib.pdu.bridge.internal;

import ib.pdu.bridge.BridgePdu;

/**
 * A committed transaction, as a record for the transaction DB loader.
 */
public class MPduTranInfo extends BridgePdu {
	public MPduTranInfo() {
		super("TRANINFO");
	}

	public void setCreditKey(String creditKey) { set("CREDIT_KEY", creditKey); }
	public void setBridgeId(String bridgeId) { set("BRIDGE_ID", bridgeId); }
	public void setClientCode(String clientCode) { set("CLIENT_CODE", clientCode); }
	public void setClientGroupCode(String groupCode) { set("CLIENT_GROUP_CODE", groupCode); }
	public void setContentSummary(String summary) { set("CONTENT_SUMMARY", summary); }
	public void setTrandate(String tranDate) { set("TRAN_DATE", tranDate); }
	/**
	 * Written as decimal text, so 3 becomes TRAN_CNT:3.
	 */
	public void setTrancnt(int tranCount) { set("TRAN_CNT", Integer.toString(tranCount)); }
	public void setServiceType(String serviceType) { set("SERVICE_TYPE", serviceType); }
	public void setCientType(String clientType) { set("CLIENT_TYPE", clientType); }
	/**
	 * Written as Y or N, so the field is present once set.
	 */
	public void setReserved(boolean reserved) { set("RESERVED", reserved ? "Y" : "N"); }
	public void setUserField01(String value) { set("USER_FIELD_01", value); }
	public void setUserField02(String value) { set("USER_FIELD_02", value); }
	public void setUserField03(String value) { set("USER_FIELD_03", value); }
	public void setUserField04(String value) { set("USER_FIELD_04", value); }
	public void setUserField05(String value) { set("USER_FIELD_05", value); }
}
