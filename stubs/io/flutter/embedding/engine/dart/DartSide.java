// Stand-in for the app's Dart code (no Flutter class): does what the Dart side of an engine would
// do, for the launcher and the tests: calls Java on channels, listens to what Java sends, and
// creates and disposes platform views.
package io.flutter.embedding.engine.dart;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.HashMap;
import java.util.Map;

public final class DartSide {

    private DartSide() {
    }

    /**
     * Calls method with args on channel of engine, as Dart's MethodChannel.invokeMethod does. The
     * Java handler runs on the calling thread; the Reply shows its answer, or PENDING until it
     * answers. With no Java handler on the channel the reply is NOT_IMPLEMENTED (Dart's
     * MissingPluginException). A handler that throws before answering gives ERROR with code "error".
     */
    public static Reply invokeMethod(FlutterEngine engine, String channel, String method, Map<String, Object> args) {
        Reply reply = new Reply();
        // This copy gives the handler a map of its own, as decoding does on Flutter's Java side.
        Object arguments = args == null ? null : new HashMap<>(args);
        new MethodChannel(engine.getDartExecutor().dartMessenger, channel).invokeMethod(method, arguments, reply.result);
        return reply;
    }

    /**
     * Sends message on channel to the Java BasicMessageChannel handler, as Dart's
     * BasicMessageChannel.send does. The Reply becomes SUCCESS with the Java reply, stays PENDING
     * while the handler has not replied, and is SUCCESS with null at once when no Java handler is
     * set. Throws IllegalArgumentException when messenger is not an engine's DartExecutor.
     */
    public static Reply sendMessage(BinaryMessenger messenger, String channel, Object message) {
        Reply reply = new Reply();
        executorOf(messenger).dartMessenger.send(channel, message, value -> reply.answer(Reply.State.SUCCESS, value, null, null));
        return reply;
    }

    /**
     * Sets (null removes) the Dart handler for method calls Java makes on channel. Where none is
     * set, Java's invokeMethod gets notImplemented. Throws IllegalArgumentException when
     * messenger is not an engine's DartExecutor.
     */
    public static void setMethodCallHandler(BinaryMessenger messenger, String channel, MethodChannel.MethodCallHandler dartHandler) {
        new MethodChannel(executorOf(messenger).dartMessenger, channel).setMethodCallHandler(dartHandler);
    }

    /**
     * Sets (null removes) the Dart handler for messages Java sends on channel. Where none is set,
     * Java's messages get a null reply. Throws IllegalArgumentException when messenger is not an
     * engine's DartExecutor.
     */
    public static void setMessageHandler(BinaryMessenger messenger, String channel, BasicMessageChannel.MessageHandler<Object> dartHandler) {
        new BasicMessageChannel<>(executorOf(messenger).dartMessenger, channel, StandardMessageCodec.INSTANCE).setMessageHandler(dartHandler);
    }

    /**
     * Creates a view of viewType with creation params through the factory registered on engine.
     * Throws IllegalArgumentException when no factory is registered for viewType.
     */
    public static PlatformView createView(FlutterEngine engine, Context context, String viewType, int viewId, Object params) {
        PlatformViewFactory factory = engine.getDartExecutor().viewFactory(viewType);
        if (factory == null) {
            throw new IllegalArgumentException("No platform view factory registered for view type " + viewType);
        }
        return factory.create(context, viewId, params);
    }

    /**
     * Removes the view from the Dart UI, which disposes it.
     */
    public static void disposeView(PlatformView view) {
        view.dispose();
    }

    private static DartExecutor executorOf(BinaryMessenger messenger) {
        if (!(messenger instanceof DartExecutor)) {
            throw new IllegalArgumentException("Not an engine's messenger: " + messenger);
        }
        return (DartExecutor) messenger;
    }

    /**
     * What Java answered a call or message from the Dart side, as it stands now. It starts
     * PENDING and changes once, when Java answers (possibly later, from another thread).
     */
    public static final class Reply {

        public enum State { PENDING, SUCCESS, ERROR, NOT_IMPLEMENTED }

        private State state = State.PENDING;
        private Object value;
        private String errorCode;
        private String errorMessage;

        final MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer(State.SUCCESS, result, null, null);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer(State.ERROR, null, errorCode, errorMessage);
            }

            @Override
            public void notImplemented() {
                answer(State.NOT_IMPLEMENTED, null, null, null);
            }
        };

        private Reply() {
        }

        synchronized void answer(State state, Object value, String errorCode, String errorMessage) {
            this.state = state;
            this.value = value;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public synchronized State getState() {
            return state;
        }

        /**
         * The success value; null unless SUCCESS.
         */
        public synchronized Object getResult() {
            return value;
        }

        @Override
        public synchronized String toString() {
            switch (state) {
                case SUCCESS:
                    return "SUCCESS(" + value + ")";
                case ERROR:
                    return "ERROR(" + errorCode + ", " + errorMessage + ")";
                default:
                    return state.name();
            }
        }
    }
}
