package com.cydarex.smartstable;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cs2.p2p.Base.BaseTester;
import com.cs2.p2p.ConnectionTester.ConnectionTester;
import com.cs2.p2p.ListenTester.ListenTester;
import com.cs2.p2p.Model.DIDModel;
import com.p2p.pppp_api.CameraStandIn;
import com.p2p.wakeup.WakeupServerStandIn;

import io.flutter.embedding.android.FlutterActivity;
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

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The start: Robolectric is this app's Android host. Boots MainApplication and MainActivity, puts
 * the camera stand-in online, sends one channel call as the Dart side, creates the activity that
 * the call started and its surface, and lets the main looper run with logcat on stdout. The Dart
 * side answers that activity's snapshots. With -Dtester it runs the P2P kit's ConnectionTester or
 * ListenTester instead, -Dargs setting the DIDModel's fields.
 *
 * mvn -q test -Dtest=AppLauncher [-Dcall=METHOD | -Dtester=ConnectionTester|ListenTester] [-Dargs=k=v,k=v]
 *     [-Ddid=DID] [-DinitString=S] [-Dseconds=N] [-DlastSleepLogin=N]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostSurfaceView.class)
public class AppLauncher {
    /**
     * This must match the channel name MainActivity registers, or every call goes unanswered.
     */
    private static final String CHANNEL = "com.cydarex.smartstable_channel";

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        String did = System.getProperty("did", "STBL-000001-CAMRA");
        String initString = System.getProperty("initString", "STANDIN-P2P-INITSTRING");
        String call = System.getProperty("call", "openAndroidLiveActivity");
        String tester = System.getProperty("tester");
        // Seconds bound the main-looper run: each second is ten 100 ms steps.
        int seconds = Integer.parseInt(System.getProperty("seconds", "5"));

        // The device's H.265 decoder: Robolectric's codec, with buffers large enough for a frame.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_HEVC,
                new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        CameraStandIn camera = CameraStandIn.start(did);
        // setup() takes the activity through create, start and resume, so its Flutter engine
        // exists before the call.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        Map<String, Object> args = new LinkedHashMap<>();
        // With a tester the default is empty, so the DIDModel keeps its constructor values.
        // Otherwise the defaults are the live view's arguments. Values cannot contain commas.
        String argsText = System.getProperty("args", tester != null ? "" : "mode=0,size_option=2,direction_mode=0,threadNum=1,did=" + did
                + ",initString=" + initString + ",name=,horseId=horse-1");
        for (String pair : argsText.split(",")) {
            // The limit of 2 keeps any later '=' inside the value, and pairs without '=' are
            // dropped.
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                // An optional minus and up to nine digits always fit in an int (999999999 < 2^31),
                // so "threadNum=2" becomes Integer 2 and longer digit runs stay Strings.
                args.put(kv[0], kv[1].matches("-?\\d{1,9}") ? (Object) Integer.valueOf(kv[1]) : kv[1]);
            }
        }
        if (tester != null) {
            runTester(tester, args, did, initString, seconds);
        } else {
            sendCall(main.get(), call, args, seconds);
        }
        main.pause().stop().destroy();
        camera.stop();
    }

    /**
     * Sends the channel call as the Dart side, prints the reply, and runs the activity the call
     * started, with its surface, for the given seconds.
     */
    private static void sendCall(MainActivity main, String call, Map<String, Object> args, int seconds) throws Exception {
        DartSide.Reply reply = DartSide.invokeMethod(main.getFlutterEngine(), CHANNEL, call, args);
        System.out.println("Dart side: " + call + args + " -> " + reply);

        // This takes the intent off Robolectric's queue, and it is null when the call started
        // nothing.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            // The activity is built from the started intent so it receives the call's extras.
            ActivityController<? extends Activity> started = Robolectric.buildActivity(type, next).setup();
            if (started.get() instanceof FlutterActivity) {
                // The Dart code's part on the started activity's own engine: it takes the snapshots.
                DartSide.setMethodCallHandler(((FlutterActivity) started.get()).getFlutterEngine().getDartExecutor(),
                        CHANNEL, (methodCall, result) -> {
                            String image = methodCall.argument("imageBase64");
                            System.out.println("Dart side: " + methodCall.method + " horseId=" + methodCall.argument("horseId")
                                    + " imageBase64 length=" + (image == null ? 0 : image.length()));
                            result.success(null);
                        });
            }
            // Surfaces are created only after setup, once the view hierarchy exists.
            ShadowHostSurfaceView.createSurfaces(started.get().getWindow().getDecorView());
            runMainLooper(seconds, () -> false);
            started.pause().stop().destroy();
        } else {
            runMainLooper(seconds, () -> false);
        }
    }

    /**
     * Runs the P2P kit's tester on the camera: -Dargs sets the DIDModel's fields by name, a wakeup
     * key brings the wakeup server stand-in up, and the tester's log goes to stdout until it ends.
     */
    private static void runTester(String name, Map<String, Object> args, String did, String initString, int seconds)
            throws Exception {
        DIDModel model = new DIDModel(did, initString);
        for (Map.Entry<String, Object> arg : args.entrySet()) {
            // getField sees only public fields, so an unknown key fails with NoSuchFieldException.
            // An Integer is unboxed into an int field, while a String for an int field throws.
            Field field = DIDModel.class.getField(arg.getKey());
            field.set(model, field.getType() == String.class ? String.valueOf(arg.getValue()) : arg.getValue());
        }
        WakeupServerStandIn wakeupServer = null;
        if (!model.wakeupKey.isEmpty()) {
            wakeupServer = WakeupServerStandIn.start();
            // Integer.getInteger reads the lastSleepLogin system property, defaulting to 30.
            wakeupServer.setLastSleepLogin(model.did, Integer.getInteger("lastSleepLogin", 30));
        }
        // The flag is a one-element array so the anonymous handler can set it.
        boolean[] ended = {false};
        Handler log = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == BaseTester.MSG_ENABLE_EDIT) {
                    ended[0] = true;
                } else {
                    String text = String.valueOf(msg.obj);
                    // A newline is added only where one is missing, so each message prints on its
                    // own line.
                    System.out.print(text.endsWith("\n") ? text : text + "\n");
                }
            }
        };
        BaseTester baseTester = "ListenTester".equals(name) ? new ListenTester(RuntimeEnvironment.getApplication(), log)
                : new ConnectionTester(RuntimeEnvironment.getApplication(), log);
        boolean valid = baseTester.checkDID(model);
        // Anything already posted to the main looper prints before the checkDID result line.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(name + ": checkDID -> " + valid + ", " + model);
        if (valid) {
            baseTester.startTester(model);
            runMainLooper(seconds, () -> ended[0]);
        }
        if (wakeupServer != null) {
            wakeupServer.stop();
        }
    }

    private static void runMainLooper(int seconds, BooleanSupplier ended) throws InterruptedException {
        // Real sleep lets the tester's threads work while the looper's clock advances by the same
        // 100 ms. For example, 5 seconds gives at most 50 steps, and the loop stops early once
        // ended is true.
        for (int i = 0; i < seconds * 10 && !ended.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
