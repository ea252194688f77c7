// Stand-in for the Flutter engine's PlatformViewRegistry: where plugins register their view
// factories by view type.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {

    /**
     * Registers factory for viewType. Answers true, or false (keeping the earlier factory) when a
     * factory is already registered for that type.
     */
    boolean registerViewFactory(String viewType, PlatformViewFactory factory);
}
