package ib.pdu.emma1;

/** The answer to a login, a send or a report, with its result CODE. */
public class SMGPduAck extends SMGPdu {
	public SMGPduAck() {
		super("ACK");
	}

	/**
	 * KEY echoes the client's message key; a login ACK carries no KEY.
	 */
	public void setKey(String key) { set("KEY", key); }
	public void setCode(String code) { set("CODE", code); }
	public String getCode() { return get("CODE"); }
	public void setData(String data) { set("DATA", data); }
}
