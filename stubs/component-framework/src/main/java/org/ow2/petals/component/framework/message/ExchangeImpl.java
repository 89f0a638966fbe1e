/*
 * Stand-in for the component framework's exchange, working on the JBI message exchange it wraps.
 */
package org.ow2.petals.component.framework.message;

import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.Fault;
import javax.jbi.messaging.InOnly;
import javax.jbi.messaging.InOptionalOut;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.jbi.messaging.RobustInOnly;
import javax.jbi.servicedesc.ServiceEndpoint;
import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;

import org.ow2.petals.component.framework.api.message.Exchange;
import org.w3c.dom.Document;

public class ExchangeImpl implements Exchange {

    private final MessageExchange messageExchange;

    public ExchangeImpl(final MessageExchange messageExchange) {
        this.messageExchange = messageExchange;
    }

    public MessageExchange getMessageExchange() {
        return this.messageExchange;
    }

    public String getExchangeId() {
        return this.messageExchange.getExchangeId();
    }

    public boolean isActiveStatus() {
        return ExchangeStatus.ACTIVE.equals(this.messageExchange.getStatus());
    }

    public boolean isInOnlyPattern() {
        return this.messageExchange instanceof InOnly;
    }

    public boolean isRobustInOnlyPattern() {
        return this.messageExchange instanceof RobustInOnly;
    }

    public boolean isInOptionalOutPattern() {
        return this.messageExchange instanceof InOptionalOut;
    }

    public NormalizedMessage getInMessage() {
        return this.messageExchange.getMessage("in");
    }

    public NormalizedMessage getOutMessage() {
        return this.messageExchange.getMessage("out");
    }

    public Fault getFault() {
        return this.messageExchange.getFault();
    }

    public Exception getError() {
        return this.messageExchange.getError();
    }

    public void setError(final Exception error) {
        this.messageExchange.setError(error);
    }

    public void setDoneStatus() throws MessagingException {
        this.messageExchange.setStatus(ExchangeStatus.DONE);
    }

    public void setErrorStatus() throws MessagingException {
        this.messageExchange.setStatus(ExchangeStatus.ERROR);
    }

    public void setEndpoint(final ServiceEndpoint endpoint) {
        this.messageExchange.setEndpoint(endpoint);
    }

    public void setService(final QName service) {
        this.messageExchange.setService(service);
    }

    public void setInterfaceName(final QName interfaceName) {
        this.messageExchange.setInterfaceName(interfaceName);
    }

    public void setOperation(final QName operation) {
        this.messageExchange.setOperation(operation);
    }

    public void setProperty(final String name, final Object value) {
        this.messageExchange.setProperty(name, value);
    }

    public void setInMessageContent(final Document content) throws MessagingException {
        final NormalizedMessage in = this.messageExchange.createMessage();
        in.setContent(new DOMSource(content));
        this.messageExchange.setMessage(in, "in");
    }
}
