/*
 * Checked exception raised when a request names a server other than the collected one.
 */
package org.ow2.petals.tools.webadmin.datacollector.server.exception;

public class DataCollectorClientDoesNotExistException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataCollectorClientDoesNotExistException(String message) {
		super(message);
	}
}
