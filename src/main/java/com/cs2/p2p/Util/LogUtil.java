package com.cs2.p2p.Util;

import android.util.Log;

/**
 * The P2P kit's log: every tester writes through here to logcat under one tag.
 */
public class LogUtil {
    /**
     * Every message uses this one tag, so a single logcat filter shows all tester output.
     */
    public static final String TAG = "P2P";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
