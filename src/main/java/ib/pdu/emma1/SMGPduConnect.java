package ib.pdu.emma1;

/** Login: ID, PASSWORD, REPORTLINE (Y for a report line) and VERSION. */
public class SMGPduConnect extends SMGPdu {
	public SMGPduConnect() {
		super("CONNECT");
	}

	public String getClientID() { return get("ID"); }
	public String getPassword() { return get("PASSWORD"); }
	/**
	 * Only Y, in either case, asks for a report line; a missing field gives false.
	 */
	public boolean getReportLine() { return "Y".equalsIgnoreCase(get("REPORTLINE")); }
	public String getVersion() { return get("VERSION"); }
}
