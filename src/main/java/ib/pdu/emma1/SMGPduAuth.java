package ib.pdu.emma1;

/** Asks for a seed for the MD5 login. */
public class SMGPduAuth extends SMGPdu {
	public SMGPduAuth() {
		super("AUTH");
	}

	/**
	 * The client's VERSION; the answering ACK carries the seed in DATA.
	 */
	public String getVersion() { return get("VERSION"); }
}
