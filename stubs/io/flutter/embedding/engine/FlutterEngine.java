// Stand-in for the Flutter engine's FlutterEngine: one engine's messenger, view registry and
// plugins, without a Dart VM (DartSide plays the Dart code's part).
package io.flutter.embedding.engine;

import android.content.Context;
import android.util.Log;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

public class FlutterEngine {
    private static final String TAG = "FlutterEngine";

    private final DartExecutor dartExecutor;
    private final Plugins plugins;

    /**
     * Context is unused; Flutter's engine uses it to load its native library.
     */
    public FlutterEngine(Context context) {
        dartExecutor = new DartExecutor();
        plugins = new Plugins(new FlutterPlugin.FlutterPluginBinding(dartExecutor, dartExecutor.getPlatformViewRegistry()));
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    private static final class Plugins implements PluginRegistry {
        private final FlutterPlugin.FlutterPluginBinding binding;
        private final Map<Class<?>, FlutterPlugin> attached = new LinkedHashMap<>();

        Plugins(FlutterPlugin.FlutterPluginBinding binding) {
            this.binding = binding;
        }

        @Override
        public void add(FlutterPlugin plugin) {
            synchronized (attached) {
                if (attached.containsKey(plugin.getClass())) {
                    Log.w(TAG, "Plugin " + plugin.getClass().getName() + " is already attached to this engine");
                    return;
                }
                attached.put(plugin.getClass(), plugin);
            }
            // Only onAttachedToEngine runs; Flutter's registry also attaches ActivityAware plugins
            // to a current activity.
            plugin.onAttachedToEngine(binding);
        }
    }
}
