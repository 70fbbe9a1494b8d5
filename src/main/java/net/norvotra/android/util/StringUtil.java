/*
 * Null-tolerant emptiness checks for strings: null and the zero-length string both count as empty.
 */
package net.norvotra.android.util;

/**
 * 文字列の判定
 */
public final class StringUtil {

	/** null or "" */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}
}
