/*
 * A PDU type whose only content is the fixed type name MTURL.
 */
package ib.pdu.bridge.socket;

public class EMBPduMtUrlReq extends EMBPduMtReq {
	public EMBPduMtUrlReq() {
		super("MTURL");
	}
}
