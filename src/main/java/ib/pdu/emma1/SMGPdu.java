package ib.pdu.emma1;

import ib.pdu.bridge.BridgePdu;

/**
 * A PDU of the EMMA1 client protocol; its type is the word after BEGIN.
 */
public abstract class SMGPdu extends BridgePdu {
	/**
	 * pduType is the word after BEGIN, e.g. CONNECT in "BEGIN CONNECT".
	 */
	protected SMGPdu(String pduType) {
		super(pduType);
	}
}
