/*
 * Checked exception for failures reading or saving the webconsole configuration, with its cause.
 */
package org.ow2.petals.tools.webadmin.util;

public class WebConsoleConfigException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebConsoleConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
