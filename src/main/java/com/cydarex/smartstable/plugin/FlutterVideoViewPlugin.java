/*
 * Registers the video view factory under the view type string the Dart side must use, building the
 * factory with StandardMessageCodec so Dart creation params arrive as a Java Map.
 */
package com.cydarex.smartstable.plugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformViewRegistry;

public class FlutterVideoViewPlugin implements FlutterPlugin {

    public void registerWith(FlutterEngine engine) {
        // Adding the plugin to the engine's plugin registry triggers onAttachedToEngine, which is
        // where the factory gets registered.
        engine.getPlugins().add(this);
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        PlatformViewRegistry registry = binding.getPlatformViewRegistry();
        registry.registerViewFactory("plugins.shangyun.videoview", new FlutterVideoViewFactory(StandardMessageCodec.INSTANCE, binding.getBinaryMessenger()));
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {

    }
}
