/*
 * Stand-in for the component framework's exchange: a JBI message exchange seen by a component.
 */
package org.ow2.petals.component.framework.api.message;

import javax.jbi.messaging.Fault;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.jbi.servicedesc.ServiceEndpoint;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;

/**
 * Only part of the component framework's exchange interface is kept here; the real one also reads
 * and writes message content in more ways.
 */
public interface Exchange {

    String getExchangeId();

    boolean isActiveStatus();

    boolean isInOnlyPattern();

    boolean isRobustInOnlyPattern();

    boolean isInOptionalOutPattern();

    NormalizedMessage getInMessage();

    NormalizedMessage getOutMessage();

    Fault getFault();

    Exception getError();

    void setError(Exception error);

    void setDoneStatus() throws MessagingException;

    void setErrorStatus() throws MessagingException;

    void setEndpoint(ServiceEndpoint endpoint);

    void setService(QName service);

    void setInterfaceName(QName interfaceName);

    void setOperation(QName operation);

    void setProperty(String name, Object value);

    /**
     * Create the in message with the given content.
     */
    void setInMessageContent(Document content) throws MessagingException;
}
