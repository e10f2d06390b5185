// Stand-in for the Flutter engine's embedding (io.flutter.*, not served by any registry here): messages are passed
// between the platform side and the Dart side by channel name, as plain objects rather than encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }

    /** Sends a message from the platform to Dart's side of the channel. */
    void send(String channel, Object message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
