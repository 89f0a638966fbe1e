/*
 * Binding component whose start registers the ChannelClientBean in the JBI context's MBean server
 * and then publishes that server over JMX RMI, so remote clients can listen to the bean's
 * notifications. stop undoes the two steps in reverse order before the base class stops. The
 * exchanges themselves are received by the listener that createListener returns.
 */
package org.ow2.petals.bc.channelclient;

import javax.jbi.JBIException;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.ow2.petals.bc.channelclient.jmx.rmi.RMIConnector;
import org.ow2.petals.bc.channelclient.listener.JBIListener;
import org.ow2.petals.component.framework.AbstractComponent;
import org.ow2.petals.component.framework.listener.AbstractJBIListener;

public class ChannelClientComponent extends AbstractComponent {

    public static final String RMI_PORT = "channelclient.rmi.port";

    public static final int DEFAULT_RMI_PORT = 7701;

    private final ChannelClientBean channelClientBean = new ChannelClientBean();

    private final RMIConnector rmiConnector = new RMIConnector(getLogger());

    public ChannelClientBean getChannelClientBean() {
        return this.channelClientBean;
    }

    @Override
    protected AbstractJBIListener createListener() {
        return new JBIListener();
    }

    /**
     * Register the channel client bean and publish the MBean server over JMX RMI.
     */
    @Override
    public void start() throws JBIException {
        super.start();
        final MBeanServer mbeanServer = getContext().getMBeanServer();
        try {
            // A second registration under the same name, as when start runs twice without stop,
            // fails with an InstanceAlreadyExistsException, which is a JMException and so is
            // rethrown as a JBIException.
            mbeanServer.registerMBean(this.channelClientBean, new ObjectName(ChannelClientBean.OBJECT_NAME));
        } catch (final JMException e) {
            throw new JBIException(e);
        }
        // The port comes from the system property channelclient.rmi.port, or 7701 when it is
        // unset. The bean is registered before the server is published, so it is already there for
        // the first remote client.
        this.rmiConnector.startRMIServer(mbeanServer, Integer.getInteger(RMI_PORT, DEFAULT_RMI_PORT));
    }

    @Override
    public void stop() throws JBIException {
        // Unpublishes before unregistering, the reverse of start, and only then lets the base
        // class stop the receiving thread.
        this.rmiConnector.stopRMIServer();
        try {
            getContext().getMBeanServer().unregisterMBean(new ObjectName(ChannelClientBean.OBJECT_NAME));
        } catch (final JMException e) {
            throw new JBIException(e);
        }
        super.stop();
    }

    @Override
    public void shutDown() throws JBIException {
        this.rmiConnector.stopRMIServer();
        super.shutDown();
    }
}
