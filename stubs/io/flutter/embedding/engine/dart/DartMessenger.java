// Stand-in for the Flutter engine's embedding (io.flutter.*): the engine's messenger. Platform handlers are kept by
// channel name; what the platform sends goes to Dart's side, here a listener that the host (the start's example)
// gives, and dispatch() brings a message from Dart's side to the platform handler of its channel.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public final class DartMessenger implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private final BiConsumer<String, Object> dart;

    public DartMessenger(BiConsumer<String, Object> dart) {
        this.dart = dart;
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        dart.accept(channel, message);
        if (callback != null) callback.reply(null);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** A message from Dart's side; with no handler on the channel, the reply is null, as the engine gives. */
    public void dispatch(String channel, Object message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) reply.reply(null);
        else handler.onMessage(message, reply);
    }
}
