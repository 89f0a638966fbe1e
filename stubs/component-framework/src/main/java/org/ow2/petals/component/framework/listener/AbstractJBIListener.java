/*
 * Stand-in for the component framework's listener: it takes each exchange that the component's
 * delivery channel accepts, and sends it back once it is done or in error (a failure of the
 * listener puts it in error).
 */
package org.ow2.petals.component.framework.listener;

import java.util.logging.Logger;

import javax.jbi.messaging.DeliveryChannel;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;

import org.ow2.petals.component.framework.AbstractComponent;
import org.ow2.petals.component.framework.api.message.Exchange;
import org.ow2.petals.component.framework.message.ExchangeImpl;

public abstract class AbstractJBIListener implements Runnable {

    private AbstractComponent component;

    public final void init(final AbstractComponent component) {
        this.component = component;
        init();
    }

    protected abstract void init();

    protected abstract void onJBIMessage(Exchange exchange);

    public AbstractComponent getComponent() {
        return this.component;
    }

    public Logger getLogger() {
        return this.component.getLogger();
    }

    /**
     * Receive until the channel is closed or the thread interrupted.
     */
    public void run() {
        final DeliveryChannel channel = this.component.getChannel();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                final MessageExchange messageExchange = channel.accept();
                final Exchange exchange = new ExchangeImpl(messageExchange);
                final boolean active = exchange.isActiveStatus();
                try {
                    onJBIMessage(exchange);
                } catch (final RuntimeException e) {
                    exchange.setError(e);
                }
                if (active && !exchange.isActiveStatus()) {
                    channel.send(messageExchange);
                }
            }
        } catch (final MessagingException e) {
            getLogger().fine("The listener stops receiving: " + e.getMessage());
        }
    }
}
