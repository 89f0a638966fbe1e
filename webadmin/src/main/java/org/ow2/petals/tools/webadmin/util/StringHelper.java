/*
 * Null-or-empty check; a string of spaces is not empty.
 */
package org.ow2.petals.tools.webadmin.util;

public final class StringHelper {

	public static boolean isNullOrEmpty(String value) {
		return (value == null) || (value.length() == 0);
	}
}
