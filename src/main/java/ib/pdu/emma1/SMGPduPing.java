/*
 * The PING of the client protocol; its KEY is read back when answering.
 */
package ib.pdu.emma1;

public class SMGPduPing extends SMGPdu {
	public SMGPduPing() {
		super("PING");
	}

	public String getKey() { return get("KEY"); }
}
