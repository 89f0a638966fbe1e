/*
 * Stand-in for the ESB server: it launches Apache ServiceMix's JBI container, whose JBI management
 * MBeans install, deploy and run the artifacts, and publishes its MBean server over JMX RMI at
 * RMIConnector.getJmxServiceURL("localhost", -1, port).
 */
package esbtools.node;

import java.io.File;
import java.util.logging.Logger;

import javax.jbi.JBIException;
import javax.management.MBeanServerFactory;

import org.apache.servicemix.jbi.container.JBIContainer;
import org.ow2.petals.bc.channelclient.jmx.rmi.RMIConnector;

public final class Node {

    public static final int DEFAULT_PORT = 7700;

    public final JBIContainer container = new JBIContainer();

    public final RMIConnector connector = new RMIConnector(Logger.getLogger(Node.class.getName()));

    /**
     * Start the container in the given root folder, its install and deploy folders watched.
     */
    public Node(final int port, final File rootDir) throws JBIException {
        this.container.setEmbedded(false);
        this.container.setCreateJmxConnector(false);
        this.container.setMBeanServer(MBeanServerFactory.newMBeanServer());
        this.container.setRootDir(rootDir.getAbsolutePath());
        this.container.init();
        this.container.start();
        this.connector.startRMIServer(this.container.getMBeanServer(), port);
    }

    /**
     * Run until stopped, on the port given as argument or by the node.port property.
     */
    public static void main(final String[] args) throws Exception {
        new Node(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("node.port", DEFAULT_PORT),
                new File("data"));
        Thread.currentThread().join();
    }
}
