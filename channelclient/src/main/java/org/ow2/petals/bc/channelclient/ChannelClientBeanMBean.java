package org.ow2.petals.bc.channelclient;

/**
 * The channel client bean has no attribute nor operation: its remote listeners get the received
 * messages as notifications.
 */
public interface ChannelClientBeanMBean {
}
