/*
 * Creates one FlutterVideoView per platform-view request, passing along the shared messenger kept
 * from construction and the creation arguments decoded by the codec given to the superclass.
 */
package com.cydarex.smartstable.plugin;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class FlutterVideoViewFactory extends PlatformViewFactory {
    public BinaryMessenger messenger;

    public FlutterVideoViewFactory(MessageCodec<Object> createArgsCodec, BinaryMessenger messenger) {
        super(createArgsCodec);
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        //参数，有的时候我们想动态处理Flutter SDK里面的PlatformView,例如初始化一些配置/布局控制，可以通过args对象来进行调用
        Map<String, String> map = (Map<String, String>) args;
        return new FlutterVideoView(context, messenger, viewId, map);
    }
}
