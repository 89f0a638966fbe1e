/*
 * Passes each fault-free active exchange to the component's channel client bean, which emits it as
 * a received message. Faulted in-optional-out exchanges are ignored. Status handling is inherited
 * from the parent class.
 */
package org.ow2.petals.bc.channelclient.listener;

import java.util.logging.Level;

import org.ow2.petals.bc.channelclient.ChannelClientComponent;
import org.ow2.petals.component.framework.api.message.Exchange;

public final class JBIListener extends AbstractJBIListenerWithStatusManagement {

    @Override
    protected void init() {
    }

    @Override
    protected void serviceOnJBIMessage(final Exchange exchange) {
        getLogger().log(Level.FINEST,
                "The channel client received a message : " + exchange.getExchangeId());
        ((ChannelClientComponent) getComponent()).getChannelClientBean().emitReceivedMessage(exchange);
    }

    @Override
    protected void serviceOnJBIMessageWithfault(final Exchange exchange) {
        // nothing to do at the moment
    }

}
