/*
 * Checked exception for data collector configuration, with no message or cause of its own.
 */
package org.ow2.petals.tools.webadmin.datacollector.util;

public class DataCollectorConfigException extends Exception {

	private static final long serialVersionUID = 1L;
}
