/*
 * Immutable pair of a message for the administrator and its type; the two constants are the type
 * values the class offers.
 */
package org.ow2.petals.tools.webadmin.ui.infra.bean;

/**
 * The message shown to the administrator and its type
 */
public class InfoBean {

	public static final String SUCCESS_MESSAGE = "success";

	public static final String ERROR_MESSAGE = "error";

	private final String message;

	private final String type;

	public InfoBean(String message, String type) {
		this.message = message;
		this.type = type;
	}

	public String getMessage() {
		return this.message;
	}

	public String getType() {
		return this.type;
	}
}
