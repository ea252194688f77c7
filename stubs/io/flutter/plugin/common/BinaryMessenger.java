// Stand-in for the Flutter engine's BinaryMessenger: the transport under the channels. It carries
// Java objects from one side to the other as they are, where the real engine carries encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /**
     * Sends a message to whatever the other side listens with on channel. The callback, if not
     * null, gets the other side's reply; null when nobody listens on that channel.
     */
    void send(String channel, Object message, BinaryReply callback);

    /**
     * Sets this side's handler for messages arriving on channel; null removes it.
     */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
