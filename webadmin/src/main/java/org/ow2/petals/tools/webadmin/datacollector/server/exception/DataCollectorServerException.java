/*
 * Checked exception wrapping, with its cause, a failure to build the collector's connection.
 */
package org.ow2.petals.tools.webadmin.datacollector.server.exception;

public class DataCollectorServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataCollectorServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
