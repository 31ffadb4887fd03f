package ib.pdu;

import ib.frame.exception.PduException;
import ib.pdu.bridge.BridgePdu;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A PDU as a queue element: the PDU's class name on the first line, then its encoded bytes.
 */
public class IBPduWrapper {
	private String pduType;
	private byte[] pduBytes;

	public void setPduType(String pduType) {
		this.pduType = pduType;
	}

	public void setPduBytes(ByteBuffer pduBytes) {
		// Copies from position to limit and leaves the source buffer's position at its limit.
		this.pduBytes = new byte[pduBytes.remaining()];
		pduBytes.get(this.pduBytes);
	}

	public byte[] encode() {
		// unwrap splits at the first '\n', so the class name must contain none.
		byte[] type = (pduType + "\n").getBytes(StandardCharsets.UTF_8);
		byte[] data = new byte[type.length + pduBytes.length];
		System.arraycopy(type, 0, data, 0, type.length);
		System.arraycopy(pduBytes, 0, data, type.length, pduBytes.length);
		return data;
	}

	public static byte[] wrap(BridgePdu pdu) {
		IBPduWrapper wrapper = new IBPduWrapper();
		wrapper.setPduType(pdu.getClass().getName());
		wrapper.setPduBytes(pdu.encode());
		return wrapper.encode();
	}

	/** The PDU of a wrapped element, of the class its first line names. */
	public static BridgePdu unwrap(byte[] data) throws PduException {
		// The whole element is decoded as UTF-8, which matches the UTF-8 that BridgePdu.encode
		// writes.
		String text = new String(data, StandardCharsets.UTF_8);
		int newline = text.indexOf('\n');
		try {
			// The named class needs an accessible no-argument constructor. An abstract class fails
			// here.
			BridgePdu pdu = (BridgePdu) Class.forName(text.substring(0, newline)).getDeclaredConstructor()
					.newInstance();
			pdu.decode(StandardCharsets.UTF_8.encode(text.substring(newline + 1)));
			return pdu;
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new PduException("Not a wrapped PDU.", e);
		}
	}
}
