package ib.frame.util;

import java.nio.ByteBuffer;

public class NIOUtil {

	/**
	 * Copies from src to dst up to and including delim; true when delim was found, false when src
	 * ran out first.
	 */
	public static boolean readUntil(ByteBuffer src, ByteBuffer dst, byte delim) {
		while (src.hasRemaining()) {
			byte b = src.get();
			// If dst has no room, this throws after src has already moved past b.
			dst.put(b);
			if (b == delim) {
				return true;
			}
		}
		return false;
	}
}
