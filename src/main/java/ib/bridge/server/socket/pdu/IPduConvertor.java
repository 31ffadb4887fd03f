package ib.bridge.server.socket.pdu;

import ib.bridge.server.factory.AbstractSocketUnitFactory;
import ib.bridge.server.session.EBServerSession;
import ib.frame.exception.PduException;
import ib.pdu.bridge.BridgePdu;

/**
 * Converts between a client protocol's PDUs and the bridge's own.
 */
public interface IPduConvertor {
	/**
	 * Conversion may need the session and the factory. A failure is reported as PduException.
	 */
	BridgePdu convertPdu(BridgePdu src, EBServerSession session, AbstractSocketUnitFactory unitFactory)
			throws PduException;
}
