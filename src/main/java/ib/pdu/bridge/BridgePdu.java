package ib.pdu.bridge;

import ib.frame.exception.PduException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A PDU as text lines, each ended by '\n': "BEGIN type", then one "NAME:VALUE" line a field, then
 * "END". The codec is shared by every PDU; subclasses name their fields.
 */
public abstract class BridgePdu {
	private final String pduType;
	/**
	 * LinkedHashMap keeps fields in the order first set, and encode writes them in that order.
	 * Setting a field again keeps its place.
	 */
	private final Map<String, String> fields = new LinkedHashMap<>();

	protected BridgePdu(String pduType) {
		this.pduType = pduType;
	}

	protected String get(String name) {
		return fields.get(name);
	}

	/** A null value leaves the field out. */
	protected void set(String name, String value) {
		if (value == null) {
			fields.remove(name);
		} else {
			fields.put(name, value);
		}
	}

	public ByteBuffer encode() {
		StringBuilder text = new StringBuilder("BEGIN ").append(pduType).append('\n');
		// Values must contain no '\n', because decode splits lines on it.
		fields.forEach((name, value) -> text.append(name).append(':').append(value).append('\n'));
		text.append("END\n");
		return ByteBuffer.wrap(text.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Reads the NAME:VALUE lines of buf; lines without a ':' (BEGIN, END) are skipped. */
	public void decode(ByteBuffer buf) throws PduException {
		// Consumes buf. Fields absent from buf keep their current values.
		for (String line : StandardCharsets.UTF_8.decode(buf).toString().split("\n")) {
			int colon = line.indexOf(':');
			// A line starting with ':' has no name and is skipped. The value is everything after
			// the first colon, so it may contain ':'. Names are trimmed and '\r' is removed from
			// values.
			if (colon > 0) {
				set(line.substring(0, colon).trim(), line.substring(colon + 1).replace("\r", ""));
			}
		}
	}
}
