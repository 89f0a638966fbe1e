/*
 * Checked exception raised when the collector's connection has been reported closed or failed.
 */
package org.ow2.petals.tools.webadmin.datacollector.server.exception;

public class DataCollectorServerNotInitializedException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataCollectorServerNotInitializedException(String message) {
		super(message);
	}
}
