/*
 * Stand-in for the maker's link protocol library (not served by any registry): a service that
 * receives the frames of one service id from a MessageChannel and sends through it.
 */
package lib.usblink.core.protocol.session.channel;

import java.nio.ByteBuffer;

public abstract class MessageService {
    private int serviceId;
    private MessageChannel channel;

    /** Registers this service on the channel under serviceId; its frames start arriving. */
    public void registerChannel(int serviceId, MessageChannel channel) {
        this.serviceId = serviceId;
        this.channel = channel;
        if (channel != null) {
            channel.register(serviceId, this);
        }
    }

    public MessageChannel getChannel() {
        return channel;
    }

    public abstract void dispatchMessage(int serviceId, int messageId, ByteBuffer data);

    /** Receives frames again after stop. */
    public void start() {
        if (channel != null) {
            channel.register(serviceId, this);
        }
    }

    /** Stops receiving frames; sending still works. */
    public void stop() {
        if (channel != null) {
            channel.unregister(serviceId, this);
        }
    }

    /** Session state hook: the base service keeps none. */
    public void reset() {
    }

    /** Stops receiving and lets go of the channel. */
    public void release() {
        stop();
        channel = null;
    }
}
