/*
 * The PONG answer to a PING; its KEY is set by the answering side.
 */
package ib.pdu.emma1;

public class SMGPduPong extends SMGPdu {
	public SMGPduPong() {
		super("PONG");
	}

	public void setKey(String key) { set("KEY", key); }
}
