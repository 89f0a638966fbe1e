/*
 * Integration test that installs the channel client archive into a ServiceMix JBI container and
 * deploys an assembly providing the receiver endpoint on it. It then drives exchanges through an
 * ExchangeManager bound to the echo component's context and delivery channel. Setup runs once per
 * class, so all tests share the container, the deployed assembly and the JMX RMI server. The JMX
 * test stops the component and then restarts it and the assembly, so the tests after it find the
 * receiver available again. Remote listeners log in with the credentials written to the password
 * file named by RMIConnector.PASSWORD_FILE.
 */
package org.ow2.petals.bc.channelclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.jbi.JBIException;
import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.MessageExchange;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.servicemix.components.util.EchoComponent;
import org.apache.servicemix.jbi.container.JBIContainer;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.petals.bc.channelclient.jmx.rmi.RMIConnector;
import org.ow2.petals.bc.channelclient.listener.ExchangeManager;
import org.ow2.petals.bc.channelclient.listener.ExchangeManager.SendStyle;
import org.ow2.petals.component.framework.Constants.MEPConstants;
import org.ow2.petals.component.framework.api.message.Exchange;
import org.ow2.petals.component.framework.message.ExchangeImpl;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The channel client installed from its archive into ServiceMix's JBI container, a unit providing
 * the receiver endpoint deployed to it; the exchanges are sent from ServiceMix's echo component.
 */
public class ChannelClientTest {

    /**
     * Uses the default port 7701, the one the component falls back to because
     * channelclient.rmi.port is not set in this test.
     */
    private static final String JMX_URL = RMIConnector.getJmxServiceURL("localhost", -1,
            ChannelClientComponent.DEFAULT_RMI_PORT);

    /**
     * Credentials go under the standard JMX credentials key as a two-string array of user and
     * password, matching the line written to the password file in installChannelClient.
     */
    private static final Map<String, ?> CREDENTIALS = Collections.singletonMap(JMXConnector.CREDENTIALS,
            new String[] { "test", "secret" });

    private static JBIContainer container;

    private static ExchangeManager exchangeManager;

    @BeforeClass
    public static void installChannelClient() throws Exception {
        // Set before the component is installed and started below, so the file already exists and
        // is named when the component's RMI server comes up.
        System.setProperty(RMIConnector.PASSWORD_FILE, Files.write(Files.createTempFile("password", ""),
                "test secret".getBytes()).toString());
        container = new JBIContainer();
        // The container's own JMX connector stays off, so the only JMX endpoint the tests reach is
        // the one published by the channel client.
        container.setCreateJmxConnector(false);
        container.setRootDir(Files.createTempDirectory("jbi").toString());
        container.init();
        container.start();
        // The echo component acts as the consumer: exchanges leave through its delivery channel,
        // and its own echo endpoint answers the patterns that need an out message.
        final EchoComponent echo = new EchoComponent(QName.valueOf("{urn:test}echo"), "echo");
        container.activateComponent(echo, "echo");
        exchangeManager = new ExchangeManager(echo.getContext(), echo.getDeliveryChannel(), Logger.getLogger("test"));
        // The installer archive is read from target, so the component must already be packaged
        // when the test runs.
        container.installArchive("target/channelclient-1.0-SNAPSHOT-installer.zip");
        // Deploying the assembly to channelclient and starting sa is what activates the receiver
        // endpoint that the tests send to.
        container.getDeploymentService().deploy(serviceAssembly("channelclient").getPath());
        container.getDeploymentService().start("sa");
    }

    /**
     * A service assembly "sa" whose unit provides the receiver endpoint on the given component.
     */
    public static File serviceAssembly(final String component) throws IOException {
        // Both descriptors start with this element, so the t prefix resolves to urn:test in the
        // service-name and interface-name attributes.
        final String jbi = "<jbi version='1.0' xmlns='http://java.sun.com/xml/ns/jbi' xmlns:t='urn:test'>";
        final byte[] unit = zip("META-INF/jbi.xml", jbi + "<services binding-component='true'>"
                + "<provides interface-name='t:receiver' service-name='t:receiver' endpoint-name='receiver'/>"
                + "</services></jbi>");
        // The assembly nests the unit's zip bytes as su.zip, the name its artifacts-zip element
        // points to. The component-name target decides which component activates the receiver
        // endpoint.
        final byte[] assembly = zip("META-INF/jbi.xml", jbi + "<service-assembly><identification><name>sa</name>"
                + "<description/></identification><service-unit><identification><name>su</name><description/>"
                + "</identification><target><artifacts-zip>su.zip</artifacts-zip><component-name>" + component
                + "</component-name></target></service-unit></service-assembly></jbi>", "su.zip", unit);
        final File file = File.createTempFile("assembly", ".zip");
        Files.write(file.toPath(), assembly);
        return file;
    }

    /**
     * Builds a zip in memory from alternating path and content arguments. A String content is
     * written as UTF-8 and any other content must be a byte array. For example zip("a.xml",
     * "<x/>", "b.zip", bytes) gives two entries, while an odd count reads past the array and
     * throws ArrayIndexOutOfBoundsException.
     */
    public static byte[] zip(final Object... pathsAndContents) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream at the end of the block writes the zip's central directory, so
        // toByteArray must run after it, or the archive would be incomplete.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < pathsAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) pathsAndContents[i]));
                final Object content = pathsAndContents[i + 1];
                zip.write(content instanceof String ? ((String) content).getBytes("UTF-8") : (byte[]) content);
            }
        }
        return bytes.toByteArray();
    }

    private static Document content(final String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Every exchange built here targets the receiver endpoint with operation notify and carries no
     * attachments, properties or subject.
     */
    private static Exchange toReceiver(final MEPConstants mep, final String xml) throws Exception {
        return exchangeManager.createMsg(null, "{urn:test}receiver", "{urn:test}notify", "receiver", mep,
                content(xml), null, null, null);
    }

    /**
     * Reads the status from the wrapped JBI exchange, so it works only for exchanges that are
     * ExchangeImpl instances.
     */
    private static ExchangeStatus status(final Exchange exchange) {
        return ((ExchangeImpl) exchange).getMessageExchange().getStatus();
    }

    @Test
    public void receivedExchangesAreEmittedOverJmxUntilTheComponentStops() throws Exception {
        // Notifications arrive on the JMX client's thread, and the queue hands them to the test
        // thread. poll waits up to 10 seconds and returns null on time-out, which then fails the
        // next line with a NullPointerException.
        final BlockingQueue<Notification> notifications = new LinkedBlockingQueue<Notification>();
        try {
            // A connection without credentials must be refused with a SecurityException. Any other
            // exception fails the test.
            JMXConnectorFactory.connect(new JMXServiceURL(JMX_URL));
            fail("connected without credentials");
        } catch (final SecurityException e) {
            // refused
        }
        try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(JMX_URL), CREDENTIALS)) {
            connector.getMBeanServerConnection().addNotificationListener(
                    new ObjectName(ChannelClientBean.OBJECT_NAME), (n, handback) -> notifications.add(n), null, null);
            // An asynchronous send returns before the channel client handles the exchange, hence
            // the wait on the queue.
            final Exchange inOnly = exchangeManager.send(SendStyle.ASYNCHRONOUS_SEND,
                    toReceiver(MEPConstants.IN_ONLY_PATTERN, "<order id='1'/>"), null);
            final Notification notification = notifications.poll(10, TimeUnit.SECONDS);
            assertEquals(inOnly.getExchangeId(), notification.getMessage());
            // The user data is the in content re-serialized by the bean, so the attribute comes
            // back with double quotes.
            assertTrue(((String) notification.getUserData()).contains("<order id=\"1\"/>"));

            // the channel client gives no out message: an in-out exchange is left active
            assertNotEquals(ExchangeStatus.DONE, status(exchangeManager.send(SendStyle.SYNCHRONOUS_SEND,
                    toReceiver(MEPConstants.IN_OUT_PATTERN, "<order/>"), 1000L)));
        }
        // Once the component is stopped, connecting must fail with an IOException. The catch then
        // restarts the component and the assembly, so the tests that share the container find them
        // started again; these restarts run only when the connection failed.
        container.getComponent("channelclient").stop();
        try {
            JMXConnectorFactory.connect(new JMXServiceURL(JMX_URL), CREDENTIALS);
            fail("the JMX RMI server is still published");
        } catch (final IOException e) {
            container.getComponent("channelclient").start();
            container.getDeploymentService().start("sa");
        }
    }

    @Test
    public void anExchangeTheListenerFailsOnEndsInError() throws Exception {
        final Exchange exchange = toReceiver(MEPConstants.IN_ONLY_PATTERN, "<order/>");
        // The in content is replaced by text that is not XML. The bean's transformer therefore
        // throws, and the exchange must come back with status ERROR.
        exchange.getInMessage().setContent(new StreamSource(new StringReader("not xml")));
        assertEquals(ExchangeStatus.ERROR, status(exchangeManager.send(SendStyle.SYNCHRONOUS_SEND, exchange, 0L)));
    }

    @Test
    public void eachPatternIsBuiltAndSentSynchronously() throws Exception {
        final File attachment = File.createTempFile("attachment", ".txt");
        final Subject subject = new Subject();
        // Runs once for each pattern, reusing one attachment file and one subject across the loop.
        for (final MEPConstants mep : MEPConstants.values()) {
            // the echo component answers the patterns with an out message, the channel client the others
            final boolean out = (mep == MEPConstants.IN_OUT_PATTERN) || (mep == MEPConstants.IN_OPTIONAL_OUT_PATTERN);
            final String endpoint = out ? "echo" : "receiver";
            final Exchange exchange = exchangeManager.createMsg(null, "{urn:test}" + endpoint, "{urn:test}op",
                    endpoint, mep, content("<ping/>"), Collections.singletonList(attachment),
                    Collections.singletonMap(" key ", " value "), subject);
            final MessageExchange messageExchange = ((ExchangeImpl) exchange).getMessageExchange();
            // The property was given as " key " with value " value ", so createMsg is expected to
            // trim both name and value.
            assertEquals("value", messageExchange.getProperty("key"));
            // The attachment is looked up under the file's plain name.
            assertNotNull(exchange.getInMessage().getAttachment(attachment.getName()));
            assertEquals(subject, exchange.getInMessage().getSecuritySubject());
            assertEquals(endpoint, messageExchange.getEndpoint().getEndpointName());

            exchangeManager.send(SendStyle.SYNCHRONOUS_SEND, exchange, 5000L);
            // The status is read on the same exchange object that was sent, so the synchronous
            // send is expected to update it in place.
            if (out) {
                assertNotNull(mep.name(), exchange.getOutMessage().getContent());
            } else {
                assertEquals(mep.name(), ExchangeStatus.DONE, status(exchange));
            }
        }
    }

    @Test
    public void aNullPatternOrOperationIsRefused() throws Exception {
        // Two cases: a null pattern with an operation, then a pattern with a null operation. Each
        // must make createMsg throw a JBIException; any other exception fails the test.
        for (final MEPConstants mep : new MEPConstants[] { null, MEPConstants.IN_ONLY_PATTERN }) {
            try {
                exchangeManager.createMsg(null, "{urn:test}echo", (mep == null) ? "op" : null, "echo", mep, null, null,
                        null, null);
                fail("created without " + ((mep == null) ? "pattern" : "operation"));
            } catch (final JBIException e) {
                // refused
            }
        }
    }
}
