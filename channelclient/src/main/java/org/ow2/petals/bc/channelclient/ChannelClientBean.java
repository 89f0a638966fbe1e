/*
 * Turns each received exchange into a JMX notification of type RECEIVED_MESSAGE and broadcasts it
 * to the listeners registered on this MBean. The notification's message is the exchange id, and
 * its user data is the in message's content as an XML string. ChannelClientComponent registers the
 * bean under OBJECT_NAME, which lets remote JMX clients subscribe through the RMI server.
 */
package org.ow2.petals.bc.channelclient;

import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.ow2.petals.component.framework.api.message.Exchange;

public class ChannelClientBean extends NotificationBroadcasterSupport implements ChannelClientBeanMBean {

    public static final String OBJECT_NAME = "org.ow2.petals.bc.channelclient:type=ChannelClient";

    public static final String RECEIVED_MESSAGE = "channelclient.message.received";

    /**
     * Numbers notifications 1, 2, 3 in emission order, and the atomic increment keeps them
     * distinct if several threads emit at once.
     */
    private final AtomicLong sequenceNumber = new AtomicLong();

    /**
     * Emit a notification with the exchange id as message and the in message's content as user data.
     */
    public void emitReceivedMessage(final Exchange exchange) {
        final Notification notification = new Notification(RECEIVED_MESSAGE, this,
                this.sequenceNumber.incrementAndGet(), exchange.getExchangeId());
        try {
            final StringWriter content = new StringWriter();
            // An identity transformer copies the in content, whatever kind of Source it is, to the
            // writer as XML text. Content that cannot be parsed, such as a stream holding "not
            // xml", throws here, so nothing is sent.
            TransformerFactory.newInstance().newTransformer()
                    .transform(exchange.getInMessage().getContent(), new StreamResult(content));
            notification.setUserData(content.toString());
        } catch (final TransformerException e) {
            throw new IllegalStateException("The content of " + exchange.getExchangeId() + " is not XML", e);
        }
        sendNotification(notification);
    }
}
