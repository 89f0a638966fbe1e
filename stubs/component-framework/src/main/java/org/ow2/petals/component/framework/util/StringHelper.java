/*
 * Stand-in for the component framework's string helper.
 */
package org.ow2.petals.component.framework.util;

public final class StringHelper {

    public static boolean isNullOrEmpty(final String value) {
        return (value == null) || (value.length() == 0);
    }
}
