// Stand-in for the Flutter engine's PlatformViewFactory: makes a PlatformView when Dart creates a
// view of the type it is registered for.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {

    /**
     * The codec only marks the type of the creation arguments: the stand-in passes them on as
     * they are.
     */
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
