package ib.pdu.emma1;

/** A callback URL message to RECEIVER from CALLBACK, with the client's KEY. */
public class SMGPduUrl extends SMGPdu {
	/**
	 * Queued as MTURL with the client's URL priority, not the SMS one.
	 */
	public SMGPduUrl() {
		super("URL");
	}

	public String getKey() { return get("KEY"); }
	public String getReceiverNum() { return get("RECEIVER"); }
	public String getCallback() { return get("CALLBACK"); }
	public String getData() { return get("DATA"); }
}
