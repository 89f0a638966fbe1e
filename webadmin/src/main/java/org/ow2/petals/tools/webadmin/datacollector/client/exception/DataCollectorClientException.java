/*
 * Checked exception carrying a message and its cause, for failures of the collector client.
 */
package org.ow2.petals.tools.webadmin.datacollector.client.exception;

public class DataCollectorClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataCollectorClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
