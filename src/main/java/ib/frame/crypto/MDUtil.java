package ib.frame.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class MDUtil {

	/** Lower-case hex of the digest of data with the named algorithm (MD5, SHA-256, ...). */
	public static String digestHex(String algorithm, byte[] data) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
		} catch (NoSuchAlgorithmException e) {
			// An unknown algorithm name becomes an unchecked IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}
}
