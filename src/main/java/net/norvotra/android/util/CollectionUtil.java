/*
 * Null-tolerant emptiness checks for collections: null counts as empty, so callers need no
 * separate null test.
 */
package net.norvotra.android.util;

import java.util.Collection;

/**
 * コレクションの判定
 */
public final class CollectionUtil {

	/** null or no element */
	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> collection) {
		return !isEmpty(collection);
	}
}
