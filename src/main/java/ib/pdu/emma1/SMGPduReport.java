package ib.pdu.emma1;

/** A delivery report for the message of the client's KEY. */
public class SMGPduReport extends SMGPdu {
	public SMGPduReport() {
		super("REPORT");
	}

	public void setKey(String key) { set("KEY", key); }
	public void setCode(String code) { set("CODE", code); }
	/**
	 * DATE has 14 digits in ReportTest, and NET names the carrier, e.g. KTF.
	 */
	public void setDate(String date) { set("DATE", date); }
	public void setNet(String net) { set("NET", net); }
	public void setData(String data) { set("DATA", data); }
}
