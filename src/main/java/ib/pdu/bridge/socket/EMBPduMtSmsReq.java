/*
 * A PDU type whose only content is the fixed type name MTSMS.
 */
package ib.pdu.bridge.socket;

public class EMBPduMtSmsReq extends EMBPduMtReq {
	public EMBPduMtSmsReq() {
		super("MTSMS");
	}
}
