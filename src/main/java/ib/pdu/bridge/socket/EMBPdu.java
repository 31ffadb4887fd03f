package ib.pdu.bridge.socket;

import ib.pdu.bridge.BridgePdu;

import java.nio.charset.StandardCharsets;

/**
 * A PDU the bridge passes between its own parts through its queues.
 */
public abstract class EMBPdu extends BridgePdu {
	protected EMBPdu(String pduType) {
		super(pduType);
	}

	/** The PDU as text, for the log. */
	public static String getPacketDump(BridgePdu pdu) {
		// Encodes afresh on each call. The text includes the BEGIN and END lines.
		return StandardCharsets.UTF_8.decode(pdu.encode()).toString();
	}
}
