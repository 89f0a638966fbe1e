package org.ow2.petals.bc.channelclient.jmx.rmi;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

public class RMIConnector {

    /**
     * System property naming the file of "user password" lines that the JMX clients authenticate
     * against; by default the JDK's own management password file.
     */
    public static final String PASSWORD_FILE = "channelclient.rmi.password.file";

    protected JMXConnectorServer connectorServer;

    private Logger logger;

    public RMIConnector(final Logger logger) {
        this.logger = logger;
    }

    /**
     * Start a jmx rmi server.
     *
     * @param mbeanServer
     *            the mbeanServer
     * @param rmiPort
     *            the port of the registry
     */
    public void startRMIServer(final MBeanServer mbeanServer, final int rmiPort) {
        try {
            if ((this.connectorServer != null) && this.connectorServer.isActive()
                    && (this.connectorServer.getAddress().getPort() == rmiPort)) {
                return;
            }
            if (this.connectorServer != null) {
                this.connectorServer.stop();
            }
            final Registry registry = LocateRegistry.getRegistry(rmiPort);
            try {
                registry.list();
            } catch (final Exception e) {
                LocateRegistry.createRegistry(rmiPort);
            }

            final JMXServiceURL jmxUrl = new JMXServiceURL(RMIConnector.getJmxServiceURL("localhost", -1, rmiPort));
            this.connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(jmxUrl, Collections.singletonMap(
                    "jmx.remote.x.password.file", System.getProperty(PASSWORD_FILE, System.getProperty("java.home")
                            + "/conf/management/jmxremote.password")), mbeanServer);

            this.connectorServer.start();
            if (this.logger != null) {
                this.logger.info("PEtALS Channel Client JMX RMI server started at : service:jmx:rmi://"
                        + this.connectorServer.getAddress().getURLPath());
                this.logger.info("/!\\ For now, only ONE channel client per domain is supported");
            }
        } catch (final Exception e) {
            if (this.logger != null) {
                this.logger.log(Level.SEVERE, "Error during the instanciation of the MX4J RMI adaptor:", e);
            }
        }

    }

    /**
     * Return a string suitable to create a the JMXServiceURL with
     * {@link JMXServiceURL#JMXServiceURL(String)} method.
     *
     * @param host
     *            host to attach.
     * @param jmxPort
     *            port of the JMX returned, the ip of the rmi server.
     * @param jmxJndiPort
     *            the port of the rmi registry.
     * @return the string
     */
    public static final String getJmxServiceURL(final String host, final int jmxPort, final int jmxJndiPort) {
        final StringBuffer sJmxURL = new StringBuffer("service:jmx:rmi://");
        if (jmxPort != -1) {
            sJmxURL.append(host).append(":").append(jmxPort);
        }
        sJmxURL.append("/jndi/rmi://").append(host).append(":").append(jmxJndiPort)
                .append("/management/rmi-jmx-connector");

        return sJmxURL.toString();
    }

    public void stopRMIServer() {
        if (this.connectorServer != null) {
            try {
                this.connectorServer.stop();
            } catch (final Exception e) {
                if (this.logger != null) {
                    this.logger.log(Level.SEVERE, "Problem while stopping the JMX server", e);
                }
            }
        }
    }
}
