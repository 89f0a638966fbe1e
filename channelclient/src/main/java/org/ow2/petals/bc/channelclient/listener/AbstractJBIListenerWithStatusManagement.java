/*
 * Routes each active incoming exchange to a subclass hook and then sets its status. An
 * in-optional-out exchange that already carries a fault goes to serviceOnJBIMessageWithfault, and
 * any other active exchange goes to serviceOnJBIMessage. After the hook returns, an error on the
 * exchange switches it to error status, and some fault-free patterns are marked done. A
 * MessagingException raised here is stored as the exchange's error instead of being thrown.
 */
package org.ow2.petals.bc.channelclient.listener;

import javax.jbi.messaging.MessagingException;

import org.ow2.petals.component.framework.api.exception.PEtALSCDKException;
import org.ow2.petals.component.framework.api.message.Exchange;
import org.ow2.petals.component.framework.listener.AbstractJBIListener;

public abstract class AbstractJBIListenerWithStatusManagement extends AbstractJBIListener {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onJBIMessage(final Exchange exchange) {
        try {
            if (exchange.isActiveStatus()) {
                if (exchange.isInOptionalOutPattern() && (exchange.getFault() != null)) {
                    serviceOnJBIMessageWithfault(exchange);
                } else {
                    serviceOnJBIMessage(exchange);
                }

                if (exchange.getError() != null) {
                    exchange.setErrorStatus();
                } else {
                    // Because && binds tighter than ||, the out-message check applies only to the
                    // in-optional-out case. Done is set for in-only, for robust-in-only without a
                    // fault, or for in-optional-out with neither a fault nor an out message.
                    if (exchange.isInOnlyPattern()
                            || (exchange.isRobustInOnlyPattern() && (exchange.getFault() == null))
                            || (exchange.isInOptionalOutPattern() && (exchange.getFault() == null))
                            && (exchange.getOutMessage() == null)) {
                        exchange.setDoneStatus();
                    }
                }
            }
        } catch (final MessagingException e) {
            exchange.setError(new PEtALSCDKException("Unable to manage the default Message Exchange Pattern into the "
                    + "exchange", e));
        }
    }

    /**
     * Process the provided fault exchange.
     * 
     * @param exchange
     *            the fault exchange to process.
     */
    protected abstract void serviceOnJBIMessageWithfault(final Exchange exchange);

    /**
     * Process the provided exchange with no Fault.
     * 
     * @param exchange
     *            the exchange to process.
     */
    protected abstract void serviceOnJBIMessage(final Exchange exchange);

}
