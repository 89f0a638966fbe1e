/*
 * Every call reloads the whole classpath resource webconsole.properties, so nothing is cached
 * between calls. addProperty reads, sets one key and writes the whole file back, while
 * getComponentProperties returns one section with its prefix removed. Both are synchronized on the
 * class, so concurrent updates within the JVM don't lose each other's keys.
 */
package org.ow2.petals.tools.webadmin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Reads and saves the webconsole settings: one properties file whose keys are "section.key"
 */
public final class WebconsoleConfigHelper {

	public static synchronized void addProperty(String section, String key, String value) throws WebConsoleConfigException {
		Properties properties = load();
		properties.setProperty(section + "." + key, value);
		// Rewrites the whole file; comments it held are not kept.
		try (OutputStream out = new FileOutputStream(getConfigFile())) {
			properties.store(out, null);
		} catch (Exception e) {
			throw new WebConsoleConfigException("Can't save the webconsole configuration", e);
		}
	}

	public static synchronized Properties getComponentProperties(String section) throws WebConsoleConfigException {
		Properties properties = load();
		Properties sectionProperties = new Properties();
		for (String name : properties.stringPropertyNames()) {
			// The dot belongs to the prefix, so for section "mail", "mail.host" becomes "host"
			// while "mailer.host" is skipped.
			if (name.startsWith(section + ".")) {
				sectionProperties.setProperty(name.substring(section.length() + 1), properties.getProperty(name));
			}
		}
		return sectionProperties;
	}

	private static File getConfigFile() throws Exception {
		// Needs the resource as a plain file: a resource inside a jar, or a missing one, makes
		// this throw, which callers see as WebConsoleConfigException.
		return new File(WebconsoleConfigHelper.class.getResource("/webconsole.properties").toURI());
	}

	private static Properties load() throws WebConsoleConfigException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(getConfigFile())) {
			properties.load(in);
		} catch (Exception e) {
			throw new WebConsoleConfigException("Can't read the webconsole configuration", e);
		}
		return properties;
	}
}
