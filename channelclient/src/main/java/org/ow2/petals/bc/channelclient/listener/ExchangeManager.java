/*
 * Builds outgoing JBI message exchanges and sends them over the delivery channel given at
 * construction. createMsg picks the exchange kind from the pattern constant and wraps it in
 * ExchangeImpl. It then fills in addressing, operation, in-message content, properties, file
 * attachments and security subject, and returns the wrapper. send unwraps that wrapper and passes
 * the underlying exchange to the channel, either asynchronously or synchronously. The component
 * context is used only to resolve endpoints.
 */
package org.ow2.petals.bc.channelclient.listener;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.jbi.JBIException;
import javax.jbi.component.ComponentContext;
import javax.jbi.messaging.DeliveryChannel;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;
import javax.security.auth.Subject;
import javax.xml.namespace.QName;

import org.ow2.petals.component.framework.Constants;
import org.ow2.petals.component.framework.api.message.Exchange;
import org.ow2.petals.component.framework.message.ExchangeImpl;
import org.ow2.petals.component.framework.util.StringHelper;
import org.w3c.dom.Document;

public class ExchangeManager {

    public static enum SendStyle {
        ASYNCHRONOUS_SEND, SYNCHRONOUS_SEND;
    };

    private final DeliveryChannel dc;

    private final ComponentContext cc;

    private Logger logger;

    public ExchangeManager(final ComponentContext cc, final DeliveryChannel dc, final Logger logger)
            throws MessagingException {
        this.dc = dc;
        this.cc = cc;
        this.logger = logger;
    }

    public Exchange createMsg(final String interfaceName, final String serviceName, final String operationName,
            final String endpointName, final Constants.MEPConstants mep, final Document content,
            final List<File> attachmentFiles, final Map<String, String> properties, final Subject subject)
            throws JBIException {

        // A null pattern is rejected before any exchange is created.
        if (mep == null) {
            throw new JBIException("the mep is null");
        }

        MessageExchange messageExchange = null;
        if (mep.equals(Constants.MEPConstants.IN_ONLY_PATTERN)) {
            messageExchange = this.dc.createExchangeFactory().createInOnlyExchange();
        } else if (mep.equals(Constants.MEPConstants.IN_OUT_PATTERN)) {
            messageExchange = this.dc.createExchangeFactory().createInOutExchange();
        } else if (mep.equals(Constants.MEPConstants.IN_OPTIONAL_OUT_PATTERN)) {
            messageExchange = this.dc.createExchangeFactory().createInOptionalOutExchange();
        } else if (mep.equals(Constants.MEPConstants.ROBUST_IN_ONLY_PATTERN)) {
            messageExchange = this.dc.createExchangeFactory().createRobustInOnlyExchange();
        }
        final Exchange me = new ExchangeImpl(messageExchange);

        // The endpoint is looked up by the service QName together with the endpoint name. So an
        // endpoint name is resolved against the serviceName string, parsed as "{namespace}local",
        // for example "{ns}Svc".
        if (!StringHelper.isNullOrEmpty(endpointName)) {
            me.setEndpoint(this.cc.getEndpoint(QName.valueOf(serviceName), endpointName));
        }
        if (!StringHelper.isNullOrEmpty(serviceName)) {
            me.setService(QName.valueOf(serviceName));
        }
        if (!StringHelper.isNullOrEmpty(interfaceName)) {
            me.setInterfaceName(QName.valueOf(interfaceName));
        }

        // Service, interface and endpoint are all optional, but a null operation aborts creation
        // with a JBIException.
        if (operationName == null) {
            throw new JBIException("operation cannot be null");
        }

        me.setOperation(QName.valueOf(operationName));
        me.setInMessageContent(content);
        if (properties != null) {
            for (final Map.Entry<String, String> entry : properties.entrySet()) {
                // Keys and values are trimmed before being set, so the entry " prio " -> " 5 " is
                // stored as "prio" -> "5".
                me.setProperty(entry.getKey().trim(), entry.getValue().trim());
            }
        }

        if (attachmentFiles != null) {
            for (final File attachmentFile : attachmentFiles) {
                try {
                    // Each file is attached under its bare file name, not its path. A messaging
                    // failure while attaching is rethrown as a JBIException that names the file.
                    me.getInMessage().addAttachment(attachmentFile.getName(),
                            new DataHandler(new FileDataSource(attachmentFile)));
                } catch (final MessagingException e) {
                    throw new JBIException("Error when attaching file " + attachmentFile.getName());
                }
            }
        }

        if (subject != null) {
            me.getInMessage().setSecuritySubject(subject);
        }
        return me;

    }

    public DeliveryChannel getDeliveryChannel() {
        return this.dc;
    }

    public Logger getLogger() {
        return this.logger;
    }

    /**
     * Returns the same exchange it was given. For a synchronous send the call blocks until the
     * exchange comes back, so the returned object then holds the reply state.
     */
    public Exchange send(final SendStyle sendStyle, final Exchange msgIn, final Long syncTime)
            throws MessagingException {
        getLogger().finest("Entering in send method");
        if (sendStyle == SendStyle.ASYNCHRONOUS_SEND) {
            // The cast requires an ExchangeImpl, such as those returned by createMsg, because only
            // that class exposes the underlying MessageExchange.
            this.dc.send(((ExchangeImpl) msgIn).getMessageExchange());
        } else if (sendStyle == SendStyle.SYNCHRONOUS_SEND) {
            // A positive syncTime is passed as the timeout in milliseconds; zero or a negative
            // value waits with no timeout.
            if (syncTime > 0) {
                this.dc.sendSync(((ExchangeImpl) msgIn).getMessageExchange(), syncTime);
            } else {
                this.dc.sendSync(((ExchangeImpl) msgIn).getMessageExchange());
            }
        } else {
            throw new MessagingException("this type of message (" + sendStyle + ") is unknown");
        }
        getLogger().finest("Exit to the send method");
        return msgIn;
    }

    public void setLogger(final Logger logger) {
        this.logger = logger;
    }

}
