// Stand-in for the Flutter engine's BasicMessageChannel: plain messages and replies over a named
// channel of a BinaryMessenger.
package io.flutter.plugin.common;

/**
 * This class has no send with a reply callback, unlike Flutter's.
 */
public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;

    /**
     * The codec only marks the message type: the stand-in passes messages on as they are.
     */
    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
    }

    /**
     * Sets the handler for messages from the other side; null removes it.
     */
    @SuppressWarnings("unchecked")
    public void setMessageHandler(MessageHandler<T> handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
        } else {
            messenger.setMessageHandler(name, (message, reply) -> handler.onMessage((T) message, reply::reply));
        }
    }

    /**
     * Sends message to the other side; its reply is not wanted.
     */
    public void send(T message) {
        messenger.send(name, message, null);
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
