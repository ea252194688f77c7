/*
 * Drives P2PVideoActivity under Robolectric against a CameraStandIn and checks playback, the
 * pause, lock and surface cycle, the failure panel and retry, snapshots sent to Dart, the
 * screenshot and recording saves, and the fullscreen, zoom and pan controls. setUp registers a
 * fake HEVC decoder that counts the buffers it takes, so a rising `decoded` stands for playing
 * video. open builds the activity and can fire surfaceCreated through ShadowHostSurfaceView. Tests
 * wait with MainLooper.runUntil on that counter, on view visibility, on toasts or on counts of log
 * lines such as "PPCS_DeInitialize done". tearDown waits until PPCS reports not initialised, so
 * each test starts with PPCS down.
 */
package com.cydarex.smartstable.acitity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cs2.p2p.view.P2PAndVideoView;
import com.cydarex.smartstable.MainLooper;
import com.cydarex.smartstable.R;
import com.cydarex.smartstable.ShadowHostSurfaceView;
import com.p2p.pppp_api.CameraStandIn;
import com.p2p.pppp_api.PPCS_APIs;

import io.flutter.embedding.engine.dart.DartSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The live view (video, snapshots, screenshot, recording, view controls) against the camera stand-in, as P2PVideoActivity runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostSurfaceView.class)
public class LiveViewTest {
    /**
     * The DID given to CameraStandIn.start; tests that expect video open this one, the failure
     * tests open others.
     */
    private static final String DID = "LIVE-000001-CAMRA";
    /**
     * Bumped by the fake codec on the thread that feeds it and read by the test thread, so it is
     * an AtomicInteger.
     */
    private final AtomicInteger decoded = new AtomicInteger();
    private CameraStandIn camera;
    private ActivityController<P2PVideoActivity> controller;
    private P2PVideoActivity activity;

    @Before
    public void setUp() {
        // Each buffer queued to any HEVC decoder bumps decoded and is copied unchanged to the
        // output; 1 << 20 sets the input and output buffer sizes.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_HEVC,
                new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {
                    decoded.incrementAndGet();
                    out.put(in);
                }));
        camera = CameraStandIn.start(DID);
    }

    @After
    public void tearDown() {
        // pause, stop, destroy takes the activity down in lifecycle order; it is skipped only if
        // open was never reached.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        camera.stop();
        // The tester threads end by de-initialising PPCS.
        MainLooper.runUntil(() -> PPCS_APIs.PPCS_LoginStatus_Check(new byte[1]) == PPCS_APIs.ERROR_PPCS_NOT_INITIALIZED, 5000);
    }

    /**
     * setup() runs the activity through create, start, resume and visible; surfaces can only be
     * created after it, once the decor view exists, and passing false keeps playback from
     * starting.
     */
    private void open(String did, boolean withSurface) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), P2PVideoActivity.class)
                .putExtra("did", did).putExtra("initString", "STANDIN-P2P-INITSTRING")
                .putExtra("name", "Stable 1").putExtra("horseId", "horse-7");
        controller = Robolectric.buildActivity(P2PVideoActivity.class, intent).setup();
        activity = controller.get();
        if (withSurface) {
            ShadowHostSurfaceView.createSurfaces(activity.getWindow().getDecorView());
        }
    }


    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Counts the current test's log lines of tag whose message begins with fragment, so tests
     * compare against counts taken earlier.
     */
    private static long logCount(String tag, String fragment) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.startsWith(fragment)).count();
    }

    @Test
    public void framesReachTheDecoderAndPauseAndLockStopThePlay() {
        open(DID, true);
        assertEquals(View.VISIBLE, visibility(R.id.progress));
        // More than five decoded buffers counts as playing; by then the progress view must be
        // hidden.
        MainLooper.runUntil(() -> decoded.get() > 5, 5000);
        assertEquals(View.INVISIBLE, visibility(R.id.progress));
        assertEquals(View.GONE, visibility(R.id.llFail));

        controller.pause();
        // Pausing ends the session, seen as the first de-init line; the count must then stay still
        // for 300 ms.
        MainLooper.runUntil(() -> logCount("P2P", "PPCS_DeInitialize done") == 1, 5000);
        int stopped = decoded.get();
        SystemClock.sleep(300);
        assertEquals(stopped, decoded.get());
        controller.resume();
        MainLooper.runUntil(() -> decoded.get() > stopped + 5, 5000);

        // A screen-off broadcast ends the session like a pause (second de-init) and user-present
        // starts it again.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        MainLooper.runUntil(() -> logCount("P2P", "PPCS_DeInitialize done") == 2, 5000);
        int locked = decoded.get();
        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        MainLooper.runUntil(() -> decoded.get() > locked + 5, 5000);

        // A new surface gets a decoder of its own, which plays again.
        ShadowHostSurfaceView.destroySurfaces(activity.getWindow().getDecorView());
        // Destroying the surface ends the third session.
        MainLooper.runUntil(() -> logCount("P2P", "PPCS_DeInitialize done") == 3, 5000);
        long decoders = logCount("ReadWriteTester", "=====initMediaCodec");
        ShadowHostSurfaceView.createSurfaces(activity.getWindow().getDecorView());
        // createSurfaces calls the callbacks synchronously, so the extra "=====initMediaCodec"
        // line must be there at once, without running the looper.
        assertEquals(decoders + 1, logCount("ReadWriteTester", "=====initMediaCodec"));
        int recreated = decoded.get();
        MainLooper.runUntil(() -> decoded.get() > recreated + 5, 5000);
    }

    @Test
    public void failuresShowTheMappedTextAndRetryRestarts() {
        // This DID is not the camera's, so the attempt fails and the panel shows the mapped text.
        open("NONE-000009-ABCDE", true);
        TextView reason = activity.findViewById(R.id.tvFailReason);
        MainLooper.runUntil(() -> visibility(R.id.llFail) == View.VISIBLE, 5000);
        assertEquals("设备未在线", reason.getText().toString());
        MainLooper.runUntil(() -> logCount("P2P", "PPCS_DeInitialize done") == 1, 5000);

        View retry = activity.findViewById(R.id.tvRetry);
        long starts = logCount("P2P", "startTester...");
        // The first click hides the failure panel; the second, right after it, starts no tester,
        // since starts rises by one only.
        retry.performClick();
        assertEquals(View.GONE, visibility(R.id.llFail));
        retry.performClick();
        assertEquals(starts + 1, logCount("P2P", "startTester..."));
        MainLooper.runUntil(() -> visibility(R.id.llFail) == View.VISIBLE, 5000);
        MainLooper.runUntil(() -> logCount("P2P", "PPCS_DeInitialize done") == 2, 5000);

        // With no active network, a click after the DOUBLE_CLICK gap starts no tester, keeps the
        // panel up and writes the other text; clearing reason first proves it was written again.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        reason.setText("");
        SystemClock.sleep(DOUBLE_CLICK);
        retry.performClick();
        // Runs the work the click posted to the main thread before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, visibility(R.id.llFail));
        assertEquals("未知错误，出现了一些问题", reason.getText().toString());
        assertEquals(starts + 1, logCount("P2P", "startTester..."));
        assertEquals(1, logCount("MSG", "请检查网络设置或者重试"));
    }

    @Test
    public void aPlayWithNoReplyFailsAfterTheTimeout() {
        // delayTime is shared by every P2PAndVideoView, so it is shortened to 300 ms and put back
        // in finally for the other tests.
        int delay = P2PAndVideoView.delayTime;
        P2PAndVideoView.delayTime = 300;
        try {
            // The DID check refuses it, so no tester starts and nothing answers.
            open("NONE-12-ABCDE", true);
            assertEquals(View.VISIBLE, visibility(R.id.progress));
            // 3000 ms leaves ample room over the 300 ms timeout.
            MainLooper.runUntil(() -> visibility(R.id.llFail) == View.VISIBLE, 3000);
            assertEquals(1, logCount("MSG", "请检查网络设置或者重试"));
        } finally {
            P2PAndVideoView.delayTime = delay;
        }
    }

    /**
     * Milliseconds slept before a click that must not count as a repeat of the previous one.
     */
    private static final long DOUBLE_CLICK = 600;

    @Test
    public void snapshotsGoToDartOnceASecond() {
        open(DID, true);
        List<Map<String, Object>> images = new CopyOnWriteArrayList<>();
        // Records only updateHorseLiveImage arguments and answers every call with success so the
        // sender is not left waiting.
        DartSide.setMethodCallHandler(activity.getFlutterEngine().getDartExecutor(), "com.cydarex.smartstable_channel",
                (call, result) -> {
                    if (call.method.equals("updateHorseLiveImage")) {
                        images.add((Map<String, Object>) call.arguments);
                    }
                    result.success(null);
                });
        // Two seconds of main-looper time at one snapshot a second gives at least two images.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(images.size() >= 2);
        assertEquals("horse-7", images.get(0).get("horseId"));
        // The image decodes to bytes starting 0xFF 0xD8, the JPEG start-of-image marker.
        byte[] jpeg = Base64.decode((String) images.get(0).get("imageBase64"), Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void screenshotIsSavedToTheGallery() {
        open(DID, true);
        activity.findViewById(R.id.ivScreenshot).performClick();
        MainLooper.runUntil(() -> "截图已保存到相册".equals(ShadowToast.getTextOfLatestToast()), 5000);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The first MediaStore insert must target the screenshots folder through relative_path.
        assertEquals("Pictures/Screenshots", resolver.getInsertStatements().get(0).getContentValues().get("relative_path"));
    }

    @Test
    public void recordingConvertsTheFramesToAGalleryVideo() {
        open(DID, true);
        ImageView record = activity.findViewById(R.id.ivRecord);
        record.performClick();
        // While recording the button shows the stop drawable and the chronometer is visible.
        assertEquals(R.drawable.ic_record_stop, shadowOf(record.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, visibility(R.id.chronometer));
        int start = decoded.get();
        // Over one loop of the camera's sample, so that its parameter sets are recorded.
        MainLooper.runUntil(() -> decoded.get() > start + 40, 8000);
        record.performClick();
        assertEquals(R.drawable.ic_record_start, shadowOf(record.getDrawable()).getCreatedFromResId());
        // The long wait allows for converting the recorded frames before the toast.
        MainLooper.runUntil(() -> "视频已保存到相册".equals(ShadowToast.getTextOfLatestToast()), 20000);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        assertEquals("Movies/SmartStable", resolver.getInsertStatements().get(0).getContentValues().get("relative_path"));

        // Nothing recorded: ffmpeg rejects the empty input.
        controller.pause();
        // Waiting for the session to end means no frames arrive between the two clicks, so the
        // recording is empty.
        MainLooper.runUntil(() -> logCount("P2P", "PPCS_DeInitialize done") == 1, 5000);
        record.performClick();
        record.performClick();
        MainLooper.runUntil(() -> "视频保存失败".equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    @Test
    public void backFullscreenZoomAndPan() {
        open(DID, false);
        ImageView toggle = activity.findViewById(R.id.ivToggleScreen);
        P2PAndVideoView video = activity.findViewById(R.id.p2pVideo);
        // In portrait a pinch leaves the scale at 1.
        pinch(video, 200, 600);
        assertEquals(1f, video.getScaleX(), 0f);

        toggle.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(R.drawable.ic_fullscreen_lessen, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        // In landscape a pinch from 200 to 300 zooms, but stays under the 3x cap.
        pinch(video, 200, 300);
        float zoom = video.getScaleX();
        assertTrue(zoom > 1f && zoom < 3f);
        pinch(video, 200, 900);
        // A pinch from 200 to 900 is clamped at exactly 3.
        assertEquals(3f, video.getScaleX(), 0f);
        drag(video, 5000, 5000);
        // Panning is clamped so the scaled view's edge stays at its parent's edge: for a view and
        // parent both 400 wide, (400 * 3 - 400) / 2 = 400.
        float maxX = (video.getWidth() * 3f - ((View) video.getParent()).getWidth()) / 2f;
        assertEquals(maxX, video.getTranslationX(), 0.5f);
        // Pinching back down to scale 1 also resets the translation to 0.
        pinch(video, 900, 200);
        assertEquals(1f, video.getScaleX(), 0f);
        assertEquals(0f, video.getTranslationX(), 0f);

        toggle.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(R.drawable.ic_fullscreen_toggle, shadowOf(toggle.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.ivBack).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Two fingers on a horizontal line through the centre, from span `from` to span `to` (spans
     * over the detector's minimum of 27 mm).
     */
    private static void pinch(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 1, cx - from / 2, cx + from / 2, cy));
        // The second finger goes down as pointer index 1, packed into the action by
        // ACTION_POINTER_INDEX_SHIFT.
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, cx - from / 2, cx + from / 2, cy));
        // Ten moves step the span linearly, 10 ms apart: from 200 to 600, step 5 has span 400.
        for (int i = 1; i <= 10; i++) {
            float span = from + (to - from) * i / 10;
            view.dispatchTouchEvent(event(t + i * 10, MotionEvent.ACTION_MOVE, 2, cx - span / 2, cx + span / 2, cy));
        }
        // Both fingers lift at the final span, pointer 1 first, then pointer 0.
        view.dispatchTouchEvent(event(t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, cx - to / 2, cx + to / 2, cy));
        view.dispatchTouchEvent(event(t + 130, MotionEvent.ACTION_UP, 1, cx - to / 2, cx + to / 2, cy));
    }

    /**
     * One finger at (10, 10) moves by (dx, dy) in a single step and lifts; with one pointer the x1
     * argument is unused.
     */
    private static void drag(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 1, 10, 0, 10));
        view.dispatchTouchEvent(event(t + 10, MotionEvent.ACTION_MOVE, 1, 10 + dx, 0, 10 + dy));
        view.dispatchTouchEvent(event(t + 20, MotionEvent.ACTION_UP, 1, 10 + dx, 0, 10 + dy));
    }

    /**
     * Builds an event with pointers fingers, ids 0 and 1, at (x0, y) and (x1, y); down time equals
     * event time, and meta, button, device, edge, source and flags are 0 with precision 1.
     */
    private static MotionEvent event(long time, int action, int pointers, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(time, time, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
