// Stand-in for the Flutter engine's embedding (io.flutter.*): a method channel over the stand-in BinaryMessenger.
// A reply reaches Dart's side as {"success", value}, {"error", code, message, details}, or null for notImplemented;
// as in the engine, a call is answered once, a second answer throws, an answer off the main thread throws and leaves
// the call unanswered, and an exception of the handler is answered as the error "error".
package io.flutter.plugin.common;

import android.os.Looper;
import java.util.concurrent.atomic.AtomicBoolean;

public class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.send(name, new MethodCall(method, arguments), null);
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            AtomicBoolean answered = new AtomicBoolean();
            try {
            handler.onMethodCall((MethodCall) message, new Result() {
                private void send(Object envelope) {
                    if (answered.getAndSet(true)) throw new IllegalStateException("Reply already submitted");
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        throw new RuntimeException("Methods marked with @UiThread must be executed on the main thread.");
                    }
                    reply.reply(envelope);
                }

                @Override
                public void success(Object result) {
                    send(new Object[] {"success", result});
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    send(new Object[] {"error", errorCode, errorMessage, errorDetails});
                }

                @Override
                public void notImplemented() {
                    send(null);
                }
            });
            } catch (RuntimeException e) {   // as the engine does: a handler's exception is answered as an error
                reply.reply(new Object[] {"error", "error", e.getMessage(), null});
            }
        });
    }
}
