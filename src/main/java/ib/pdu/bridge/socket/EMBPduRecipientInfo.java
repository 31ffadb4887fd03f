/*
 * Holds one recipient's number, read back per recipient when reports are built.
 */
package ib.pdu.bridge.socket;

public class EMBPduRecipientInfo {
	private String recipientNum;

	public String getRecipientNum() { return recipientNum; }
	public void setRecipientNum(String recipientNum) { this.recipientNum = recipientNum; }
}
