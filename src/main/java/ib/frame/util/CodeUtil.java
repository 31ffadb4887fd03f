package ib.frame.util;

public class CodeUtil {

	/** The bridge's carrier code as the EMMA1 NET value: KT is KTF, LGU is LGT, others unchanged. */
	public static String ptdCarrier(String carrier) {
		// The match is exact and case-sensitive. Null is returned as null.
		if ("KT".equals(carrier)) {
			return "KTF";
		}
		if ("LGU".equals(carrier)) {
			return "LGT";
		}
		return carrier;
	}
}
