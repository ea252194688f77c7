/*
 * Embeds a P2PVideoView in Flutter: the constructor builds it once from the creation params,
 * messenger and view id, getView returns that same instance, and dispose calls its onDestroy.
 */
package com.cydarex.smartstable.plugin;

import android.content.Context;
import android.view.View;

import com.cs2.p2p.view.P2PVideoView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

/**
 * PlatformView通常可以理解来自某个平台（本文即Android）一个View（控件）,
 * 目的就是将Android的View嵌入Flutter，
 */
public class FlutterVideoView implements PlatformView {
    public Context context;
    BinaryMessenger messenger;
    P2PVideoView videoView;

    public FlutterVideoView(Context context, BinaryMessenger messenger, int viewId, Map<String, String> params) {
        this.context = context;
        this.messenger = messenger;
        videoView = new P2PVideoView(context, params, messenger, viewId);
    }

    @Override
    public View getView() {
        return videoView;
    }

    @Override
    public void dispose() {
        if (videoView != null) {
            // Flutter calls dispose when the platform view is removed, so this is where the
            // wrapped view's onDestroy teardown runs.
            videoView.onDestroy();
        }
    }
}
