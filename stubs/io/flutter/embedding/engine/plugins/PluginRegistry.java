// Stand-in for the Flutter engine's plugin registry: the plugins attached to one engine.
package io.flutter.embedding.engine.plugins;

/**
 * Flutter's registry also has get, has and remove.
 */
public interface PluginRegistry {

    /**
     * Attaches plugin to the engine, calling its onAttachedToEngine. A plugin of a class already
     * attached to this engine is ignored.
     */
    void add(FlutterPlugin plugin);
}
