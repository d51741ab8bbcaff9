/*
 * Byte codes for the worklog type and the payment status. Each next() steps to the next higher
 * code and wraps past the highest to the first, so RECEIVED goes to OFFERED and NOTPAID goes to
 * NA.
 */
package com.minelix.bitacora.project.worklog;

public class WorklogType {
	public static final byte OFFERED = 1;
	public static final byte RECEIVED = 2;

	public static byte next(byte type) {
		int next = type + 1;
		if (next > RECEIVED)
			return OFFERED;
		return (byte) next;
	}

	public static abstract class PaymentStatus {
		public static final byte NA = 0;
		public static final byte PAID = 1;
		public static final byte NOTPAID = 2;

		public static byte next(byte type) {
			int next = type + 1;
			if (next > NOTPAID)
				return NA;
			return (byte) next;
		}
	}
}
