package com.lorvonix.martin;

final class ObjectUtils {

	private ObjectUtils() {
	}

	/**
	 * Null-safe equals: two nulls are equal.
	 */
	static boolean isEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
