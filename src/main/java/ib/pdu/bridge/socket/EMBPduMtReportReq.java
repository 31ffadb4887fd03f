/*
 * Delivery report of a sent message: an MTREPORT block whose fields are plain strings, read and
 * written by name. TransactionManager puts it back on the report queue chosen by its CLIENT_CODE
 * when its transaction rolls back. Each getter returns null for a field that was never set or
 * decoded.
 */
package ib.pdu.bridge.socket;

/**
 * A delivery report of a sent message, queued for the client that sent it.
 */
public class EMBPduMtReportReq extends EMBPdu {
	public EMBPduMtReportReq() {
		super("MTREPORT");
	}

	public String getReportType() { return get("REPORT_TYPE"); }
	public void setReportType(String reportType) { set("REPORT_TYPE", reportType); }
	public String getMtReportcode() { return get("MT_REPORT_CODE"); }
	public void setMtReportcode(String code) { set("MT_REPORT_CODE", code); }
	public String getClientMsgKey() { return get("CLIENT_MSG_KEY"); }
	public void setClientMsgKey(String key) { set("CLIENT_MSG_KEY", key); }
	public String getClientCode() { return get("CLIENT_CODE"); }
	public void setClientCode(String clientCode) { set("CLIENT_CODE", clientCode); }
	public String getRecipientNum() { return get("RECIPIENT_NUM"); }
	public void setRecipientNum(String num) { set("RECIPIENT_NUM", num); }
	public String getCarrier() { return get("CARRIER"); }
	public void setCarrier(String carrier) { set("CARRIER", carrier); }
	public String getDateSent() { return get("DATE_SENT"); }
	public void setDateSent(String date) { set("DATE_SENT", date); }
	public String getDateRslt() { return get("DATE_RSLT"); }
	public void setDateRslt(String date) { set("DATE_RSLT", date); }
	public String getDateMtReport() { return get("DATE_MT_REPORT"); }
	public void setDateMtReport(String date) { set("DATE_MT_REPORT", date); }
}
