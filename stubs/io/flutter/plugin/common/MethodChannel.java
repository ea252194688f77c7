// Stand-in for the Flutter engine's MethodChannel: method calls and their answers over a named
// channel of a BinaryMessenger.
package io.flutter.plugin.common;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class MethodChannel {
    private static final String TAG = "MethodChannel";

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /**
     * Sets the handler for calls from the other side; null removes it. A RuntimeException thrown
     * by the handler before it answered is answered as error("error", message, stack trace).
     */
    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
        } else {
            messenger.setMessageHandler(name, (message, reply) -> handleCall(handler, message, reply));
        }
    }

    /**
     * Calls method on the other side. The callback, if not null, gets its answer; notImplemented
     * when nobody handles this channel there.
     */
    public void invokeMethod(String method, Object arguments, Result callback) {
        // The MethodCall object goes to the messenger as it is and replies come back as Envelope
        // objects or null, unlike Flutter's MethodChannel, which encodes calls and answers into a
        // ByteBuffer with a MethodCodec (StandardMethodCodec by default) and decodes them on the
        // other side.
        messenger.send(name, new MethodCall(method, arguments), callback == null ? null : reply -> deliver(reply, callback));
    }

    private void handleCall(MethodCallHandler handler, Object message, BinaryMessenger.BinaryReply reply) {
        if (!(message instanceof MethodCall)) {
            Log.e(TAG, "Not a method call on channel " + name + ": " + message);
            reply.reply(null);
            return;
        }
        MethodCall call = (MethodCall) message;
        AtomicBoolean answered = new AtomicBoolean();
        Result result = new Result() {
            @Override
            public void success(Object value) {
                answer(Envelope.success(value));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer(Envelope.error(errorCode, errorMessage, errorDetails));
            }

            @Override
            public void notImplemented() {
                answer(null);
            }

            private void answer(Envelope envelope) {
                if (answered.getAndSet(true)) {
                    throw new IllegalStateException("Reply already submitted for " + call.method + " on " + name);
                }
                reply.reply(envelope);
            }
        };
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to handle method call " + call.method + " on " + name, e);
            if (!answered.get()) {
                result.error("error", e.getMessage(), Log.getStackTraceString(e));
            }
        }
    }

    private void deliver(Object reply, Result callback) {
        if (reply == null) {
            callback.notImplemented();
        } else if (reply instanceof Envelope) {
            Envelope envelope = (Envelope) reply;
            if (envelope.isSuccess) {
                callback.success(envelope.result);
            } else {
                callback.error(envelope.errorCode, envelope.errorMessage, envelope.errorDetails);
            }
        } else {
            // A reply that is neither null nor an Envelope goes to callback.error here, where
            // Flutter's MethodChannel, when it fails to decode a reply, logs the failure instead.
            callback.error("error", "Invalid method call reply on " + name + ": " + reply, null);
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    /**
     * The answer to a method call as it travels back; notImplemented travels as null.
     */
    private static final class Envelope {
        final boolean isSuccess;
        final Object result;
        final String errorCode;
        final String errorMessage;
        final Object errorDetails;

        private Envelope(boolean isSuccess, Object result, String errorCode, String errorMessage, Object errorDetails) {
            this.isSuccess = isSuccess;
            this.result = result;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
        }

        static Envelope success(Object result) {
            return new Envelope(true, result, null, null, null);
        }

        static Envelope error(String errorCode, String errorMessage, Object errorDetails) {
            return new Envelope(false, null, errorCode, errorMessage, errorDetails);
        }
    }
}
