package com.cydarex.smartstable;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;

import com.p2p.pppp_api.CameraStandIn;

import io.flutter.embedding.engine.dart.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start: Robolectric is this app's Android host. Boots MainApplication and MainActivity, puts
 * the camera stand-in online, sends one channel call as the Dart side, creates the activity that
 * the call started and its surface, and lets the main looper run with logcat on stdout.
 *
 * mvn -q test -Dtest=AppLauncher [-Dcall=METHOD] [-Dargs=k=v,k=v] [-Ddid=DID] [-DinitString=S] [-Dseconds=N]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostSurfaceView.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        String did = System.getProperty("did", "STBL-000001-CAMRA");
        String initString = System.getProperty("initString", "STANDIN-P2P-INITSTRING");
        String call = System.getProperty("call", "openAndroidLiveActivity");
        int seconds = Integer.parseInt(System.getProperty("seconds", "5"));

        // The device's H.265 decoder: Robolectric's codec, with buffers large enough for a frame.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_HEVC,
                new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        CameraStandIn camera = CameraStandIn.start(did);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        Map<String, Object> args = new LinkedHashMap<>();
        String argsText = System.getProperty("args", "mode=0,size_option=2,direction_mode=0,threadNum=1,did=" + did
                + ",initString=" + initString + ",name=,horseId=horse-1");
        for (String pair : argsText.split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                args.put(kv[0], kv[1].matches("-?\\d{1,9}") ? (Object) Integer.valueOf(kv[1]) : kv[1]);
            }
        }
        DartSide.Reply reply = DartSide.invokeMethod(main.get().getFlutterEngine(),
                "com.cydarex.smartstable_channel", call, args);
        System.out.println("Dart side: " + call + args + " -> " + reply);

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            ActivityController<? extends Activity> started = Robolectric.buildActivity(type, next).setup();
            ShadowHostSurfaceView.createSurfaces(started.get().getWindow().getDecorView());
            runMainLooper(seconds);
            started.pause().stop().destroy();
        } else {
            runMainLooper(seconds);
        }
        main.pause().stop().destroy();
        camera.stop();
    }

    private static void runMainLooper(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
