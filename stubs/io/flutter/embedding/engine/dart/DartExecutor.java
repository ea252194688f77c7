// Stand-in for the Flutter engine's DartExecutor: the engine's BinaryMessenger. It keeps the Java
// handlers and the Dart side's handlers per channel, and the engine's platform view factories;
// DartSide is the Dart end of it.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";

    private final Map<String, BinaryMessageHandler> javaHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();
    private final ViewFactories viewFactories = new ViewFactories();

    /**
     * The Dart end of this messenger: what it sends reaches the Java handlers, and the handlers
     * set on it get what Java sends.
     */
    final BinaryMessenger dartMessenger = new BinaryMessenger() {
        @Override
        public void send(String channel, Object message, BinaryReply callback) {
            deliver(javaHandlers, channel, message, callback);
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            setHandler(dartHandlers, channel, handler);
        }
    };

    public DartExecutor() {
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /**
     * The engine's registry of platform view factories, handed to plugins.
     */
    public PlatformViewRegistry getPlatformViewRegistry() {
        // Flutter's DartExecutor has no such method; its plugins reach the registry only through
        // the binding.
        return viewFactories;
    }

    /**
     * Java sends to the Dart side's handler for channel, on the calling thread.
     */
    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        // The Dart handler and any immediate reply run before this returns; Flutter's send is
        // asynchronous, with replies on the platform thread.
        deliver(dartHandlers, channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        setHandler(javaHandlers, channel, handler);
    }

    PlatformViewFactory viewFactory(String viewType) {
        return viewFactories.factories.get(viewType);
    }

    private static void setHandler(Map<String, BinaryMessageHandler> handlers, String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * Hands message to the handler for channel on the calling thread. With no handler the reply is
     * null at once, as for a channel nobody listens on. A handler may reply once, now or later.
     */
    private static void deliver(Map<String, BinaryMessageHandler> handlers, String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler handler = handlers.get(channel);
        AtomicBoolean replied = new AtomicBoolean();
        BinaryReply once = reply -> {
            if (replied.getAndSet(true)) {
                throw new IllegalStateException("Reply already submitted on channel " + channel);
            }
            if (callback != null) {
                callback.reply(reply);
            }
        };
        if (handler == null) {
            once.reply(null);
            return;
        }
        try {
            handler.onMessage(message, once);
        } catch (RuntimeException e) {
            Log.e(TAG, "Uncaught exception in the handler of channel " + channel, e);
            if (!replied.get()) {
                once.reply(null);
            }
        }
    }

    private static final class ViewFactories implements PlatformViewRegistry {
        final Map<String, PlatformViewFactory> factories = new ConcurrentHashMap<>();

        @Override
        public boolean registerViewFactory(String viewType, PlatformViewFactory factory) {
            return factories.putIfAbsent(viewType, factory) == null;
        }
    }
}
