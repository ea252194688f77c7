package com.cydarex.smartstable;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/**
 * The host's surface. Robolectric's SurfaceView holder has no Surface and nobody calls its
 * callbacks; this holder has a valid Surface, and createSurfaces does what Android does when a
 * window shows its SurfaceViews.
 */
@Implements(SurfaceView.class)
public class ShadowHostSurfaceView extends ShadowSurfaceView {
    /**
     * One holder per view, so the callbacks added through getHolder are the ones createSurfaces
     * calls.
     */
    private final HostHolder holder = new HostHolder();

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /**
     * Calls surfaceCreated on the callbacks of every SurfaceView under root.
     */
    public static void createSurfaces(View root) {
        forEachSurface(root, true);
    }

    /**
     * Calls surfaceDestroyed on the callbacks of every SurfaceView under root; their next
     * surface is a new one.
     */
    public static void destroySurfaces(View root) {
        forEachSurface(root, false);
    }

    private static void forEachSurface(View root, boolean created) {
        if (root instanceof SurfaceView) {
            // The cast holds while this shadow is installed, since every SurfaceView's holder is
            // then a HostHolder.
            HostHolder h = (HostHolder) ((SurfaceView) root).getHolder();
            // Iterates a copy, so a callback that adds or removes callbacks cannot disturb the
            // loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(h.getCallbacks())) {
                if (created) {
                    callback.surfaceCreated(h);
                } else {
                    callback.surfaceDestroyed(h);
                }
            }
            if (!created) {
                // Dropped after the callbacks ran, so getSurface builds a new Surface for the next
                // create.
                h.surface = null;
            }
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                forEachSurface(group.getChildAt(i), created);
            }
        }
    }

    static class HostHolder extends FakeSurfaceHolder {
        private Surface surface;

        @Override
        public Surface getSurface() {
            if (surface == null) {
                surface = new Surface(new SurfaceTexture(0));
            }
            return surface;
        }
    }
}
