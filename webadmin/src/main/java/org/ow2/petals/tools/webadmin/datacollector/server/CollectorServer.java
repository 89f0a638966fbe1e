/*
 * Keeps one JMX connection to a server for the data collector, together with the HSQLDB server
 * that every instance in the JVM shares. The constructor first starts the database server if none
 * runs. It then connects with the user and password, registers itself for connection notifications
 * and wraps the MBean server connection in a CollectorClient. Notifications and getCollectorClient
 * meet in the connectionLost flag: once a close or failure is reported, every later lookup fails
 * and a new instance is needed.
 */
package org.ow2.petals.tools.webadmin.datacollector.server;

import java.util.Collections;
import java.util.Properties;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;
import org.hsqldb.Server;
import org.hsqldb.persist.HsqlProperties;
import org.ow2.petals.bc.channelclient.jmx.rmi.RMIConnector;
import org.ow2.petals.tools.webadmin.datacollector.client.CollectorClient;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorClientDoesNotExistException;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorServerException;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorServerNotInitializedException;

/**
 * Collects the data of a server through one JMX connection, and holds the database server of the
 * collector, started once per JVM
 */
public class CollectorServer implements NotificationListener {

	/**
	 * Shared by all instances and guarded by the class lock of the two static methods; null means
	 * no database server runs, so after stopDatabaseServer the next constructor starts a fresh
	 * one.
	 */
	private static Server databaseServer = null;

	final Logger log = Logger.getLogger(CollectorServer.class);

	private final String serverName;

	private final JMXConnector connector;

	private final CollectorClient collectorClient;

	/**
	 * Volatile because JMX delivers notifications on its own thread while requests read the flag;
	 * nothing resets it to false.
	 */
	private volatile boolean connectionLost = false;

	public CollectorServer(String host, String jndiPort, String user, String pwd, Properties database) throws DataCollectorServerException {
		// Runs before the connection attempt, so the database server stays started even when
		// connecting fails.
		startDatabaseServer(database);
		// Form "host:port": for example localhost and 7700 give "localhost:7700", which the server
		// parameter of requests must match exactly.
		this.serverName = host + ":" + jndiPort;
		try {
			// A non-numeric port throws NumberFormatException here, which the catch below wraps
			// like any connection error.
			JMXServiceURL url = new JMXServiceURL(RMIConnector.getJmxServiceURL(host, -1, Integer.parseInt(jndiPort)));
			this.connector = JMXConnectorFactory.connect(url, Collections.singletonMap(JMXConnector.CREDENTIALS, new String[] {user, pwd}));
			// Registered with no filter, so every connection notification reaches
			// handleNotification.
			this.connector.addConnectionNotificationListener(this, null, null);
			this.collectorClient = new CollectorClient(this.connector.getMBeanServerConnection());
		} catch (Exception e) {
			throw new DataCollectorServerException("Can't connect to PEtALS server " + this.serverName + " : " + e.getMessage(), e);
		}
	}

	private static synchronized void startDatabaseServer(Properties database) {
		if (databaseServer == null) {
			databaseServer = new Server();
			databaseServer.setProperties(new HsqlProperties(database));
			databaseServer.start();
		}
	}

	public static synchronized void stopDatabaseServer() {
		if (databaseServer != null) {
			databaseServer.stop();
			databaseServer = null;
		}
	}

	/**
	 * A closed or failed connection is lost for good: the collector has to be built again
	 */
	public void handleNotification(Notification notification, Object handback) {
		// Other notification types, such as opened or notifications lost, leave the flag
		// unchanged.
		if (JMXConnectionNotification.CLOSED.equals(notification.getType()) || JMXConnectionNotification.FAILED.equals(notification.getType())) {
			this.connectionLost = true;
		}
	}

	public String getServerName() {
		return this.serverName;
	}

	public CollectorClient getCollectorClient(String server) throws DataCollectorClientDoesNotExistException, DataCollectorServerNotInitializedException {
		// Checked before the flag, so an unknown server is reported as such even after the
		// connection is lost.
		if (!this.serverName.equals(server)) {
			throw new DataCollectorClientDoesNotExistException("No PEtALS server " + server);
		}
		if (this.connectionLost) {
			throw new DataCollectorServerNotInitializedException("The connection to " + server + " is lost");
		}
		return this.collectorClient;
	}

	public void stopMessagesListening() {
		try {
			// Afterwards a closed or failed connection no longer sets connectionLost.
			this.connector.removeConnectionNotificationListener(this);
		} catch (ListenerNotFoundException e) {
			log.warn("The connection to " + this.serverName + " was not listened to", e);
		}
	}

	public void stopQueuesListening() {
		try {
			// While this object is still registered, the closing connector's CLOSED notification
			// marks the connection lost.
			this.connector.close();
		} catch (Exception e) {
			log.warn("Can't close the connection to " + this.serverName, e);
		}
	}
}
