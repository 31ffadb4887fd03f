/*
 * Declares how one client-protocol PDU is read and returned as a BridgePdu. A PDU can come from a
 * buffer, a stream or a channel. Each source has a plain form and a form that also takes a
 * symmetric key and a crypto method. Channel reads also have forms that take a timeout.
 */
package ib.pdu.util;

import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.pdu.bridge.BridgePdu;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * Reads one PDU of a client protocol from a buffer, a stream or a channel.
 */
public interface IPduBuilder {
	/**
	 * The returned object's concrete class follows the PDU's BEGIN word; FrameworkRulesTest casts
	 * a decoded CONNECT to SMGPduConnect.
	 */
	BridgePdu decodePdu(ByteBuffer buf) throws PduException;

	BridgePdu decodePdu(ByteBuffer buf, byte[] symmKey, int cryptoMethod) throws PduException;

	BridgePdu decodePdu(InputStream is) throws NetException, PduException;

	BridgePdu decodePdu(InputStream is, byte[] symmKey, int cryptoMethod) throws NetException, PduException;

	BridgePdu decodePdu(ReadableByteChannel sc) throws NetException, PduException;

	BridgePdu decodePdu(ReadableByteChannel sc, long timeout) throws NetException, PduException;

	BridgePdu decodePdu(ReadableByteChannel sc, byte[] symmKey, int cryptoMethod)
			throws NetException, PduException;

	BridgePdu decodePdu(ReadableByteChannel sc, long timeout, byte[] symmKey, int cryptoMethod)
			throws NetException, PduException;
}
