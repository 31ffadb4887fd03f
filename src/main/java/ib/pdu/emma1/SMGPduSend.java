package ib.pdu.emma1;

/** An SMS to RECEIVER from CALLBACK, with the client's KEY. */
public class SMGPduSend extends SMGPdu {
	public SMGPduSend() {
		super("SEND");
	}

	public String getKey() { return get("KEY"); }
	/**
	 * RECEIVER is required: a SEND without it is answered with CODE 200.
	 */
	public String getReceiverNum() { return get("RECEIVER"); }
	public String getCallback() { return get("CALLBACK"); }
	public String getData() { return get("DATA"); }
}
