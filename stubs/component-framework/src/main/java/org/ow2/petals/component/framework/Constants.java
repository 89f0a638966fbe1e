/*
 * Stand-in for the component framework: the message exchange patterns that a component names.
 */
package org.ow2.petals.component.framework;

public final class Constants {

    public static enum MEPConstants {
        IN_ONLY_PATTERN, IN_OUT_PATTERN, IN_OPTIONAL_OUT_PATTERN, ROBUST_IN_ONLY_PATTERN;
    }
}
