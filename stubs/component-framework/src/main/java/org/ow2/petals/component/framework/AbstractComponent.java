/*
 * Stand-in for the component framework's base component: its life cycle keeps the context and the
 * delivery channel and runs the listener's receiving thread; its service unit manager activates the
 * endpoints that a unit provides while the unit is started.
 */
package org.ow2.petals.component.framework;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.jbi.JBIException;
import javax.jbi.component.Component;
import javax.jbi.component.ComponentContext;
import javax.jbi.component.ComponentLifeCycle;
import javax.jbi.component.ServiceUnitManager;
import javax.jbi.management.DeploymentException;
import javax.jbi.messaging.DeliveryChannel;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.servicedesc.ServiceEndpoint;
import javax.management.ObjectName;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ow2.petals.component.framework.listener.AbstractJBIListener;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class AbstractComponent implements Component, ComponentLifeCycle, ServiceUnitManager {

    private final Logger logger = Logger.getLogger(getClass().getName());

    private final Map<String, String> unitPaths = new HashMap<String, String>();

    private final Map<String, List<ServiceEndpoint>> unitEndpoints = new HashMap<String, List<ServiceEndpoint>>();

    private ComponentContext context;

    private DeliveryChannel channel;

    private AbstractJBIListener listener;

    private Thread receiver;

    /**
     * @return the listener that receives the exchanges sent to this component
     */
    protected abstract AbstractJBIListener createListener();

    public Logger getLogger() {
        return this.logger;
    }

    public ComponentContext getContext() {
        return this.context;
    }

    public DeliveryChannel getChannel() {
        return this.channel;
    }

    public ComponentLifeCycle getLifeCycle() {
        return this;
    }

    public ServiceUnitManager getServiceUnitManager() {
        return this;
    }

    public Document getServiceDescription(final ServiceEndpoint endpoint) {
        return null;
    }

    public boolean isExchangeWithConsumerOkay(final ServiceEndpoint endpoint, final MessageExchange exchange) {
        return true;
    }

    public boolean isExchangeWithProviderOkay(final ServiceEndpoint endpoint, final MessageExchange exchange) {
        return true;
    }

    public ServiceEndpoint resolveEndpointReference(final DocumentFragment epr) {
        return null;
    }

    public ObjectName getExtensionMBeanName() {
        return null;
    }

    public void init(final ComponentContext context) throws JBIException {
        this.context = context;
        this.channel = context.getDeliveryChannel();
        this.listener = createListener();
        this.listener.init(this);
    }

    public void start() throws JBIException {
        this.receiver = new Thread(this.listener, this.context.getComponentName());
        this.receiver.start();
    }

    public void stop() throws JBIException {
        this.receiver.interrupt();
    }

    public void shutDown() throws JBIException {
        this.channel.close();
    }

    /**
     * Returns a plain text line here, whereas the JBI specification has a service unit manager's
     * deploy and undeploy return an XML management message that states the result.
     */
    public String deploy(final String serviceUnitName, final String serviceUnitRootPath) {
        return "deployed " + serviceUnitName;
    }

    public void init(final String serviceUnitName, final String serviceUnitRootPath) {
        this.unitPaths.put(serviceUnitName, serviceUnitRootPath);
    }

    /**
     * Activate the endpoints that the unit's jbi.xml declares under provides.
     */
    public void start(final String serviceUnitName) throws DeploymentException {
        final List<ServiceEndpoint> endpoints = new ArrayList<ServiceEndpoint>();
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            final Document jbi = factory.newDocumentBuilder().parse(
                    new File(this.unitPaths.get(serviceUnitName), "META-INF/jbi.xml"));
            final NodeList provides = jbi.getElementsByTagNameNS("*", "provides");
            for (int i = 0; i < provides.getLength(); i++) {
                final Element provide = (Element) provides.item(i);
                final String service = provide.getAttribute("service-name");
                final int colon = service.indexOf(':');
                final String namespace = provide.lookupNamespaceURI(colon < 0 ? null : service.substring(0, colon));
                endpoints.add(this.context.activateEndpoint(new QName(namespace, service.substring(colon + 1)),
                        provide.getAttribute("endpoint-name")));
            }
        } catch (final Exception e) {
            throw new DeploymentException(e);
        } finally {
            this.unitEndpoints.put(serviceUnitName, endpoints);
        }
    }

    public void stop(final String serviceUnitName) throws DeploymentException {
        try {
            for (final ServiceEndpoint endpoint : this.unitEndpoints.remove(serviceUnitName)) {
                this.context.deactivateEndpoint(endpoint);
            }
        } catch (final JBIException e) {
            throw new DeploymentException(e);
        }
    }

    public void shutDown(final String serviceUnitName) {
        this.unitPaths.remove(serviceUnitName);
    }

    public String undeploy(final String serviceUnitName, final String serviceUnitRootPath) {
        return "undeployed " + serviceUnitName;
    }
}
