package com.cydarex.smartstable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.AiPN.AiPNDataCenter;
import com.AiPN.AiPNDeviceModel;
import com.AiPN.AiPNSDK;
import com.cs2.p2p.view.P2PVideoView;
import com.cydarex.smartstable.acitity.P2PVideoActivity;
import com.cydarex.smartstable.acitity.PushTestActivity;
import com.p2p.pppp_api.CameraStandIn;
import com.p2p.pppp_api.PPCS_APIs;

import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.plugin.platform.PlatformView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The jobs that start on MainActivity's channel (app start, live view, push, push test screen, P2P
 * transfer) and the embedded video view, driven by the Dart side.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostSurfaceView.class)
public class ChannelJobsTest {
    private static final String CHANNEL = "com.cydarex.smartstable_channel";
    private MainActivity main;

    @Before
    public void boot() {
        // setup() takes the activity through create, start and resume, so its Flutter engine and
        // channel exist before any call.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private DartSide.Reply call(String method, Map<String, Object> args) {
        // The reply carries the call's state and result, which the tests compare.
        return DartSide.invokeMethod(main.getFlutterEngine(), CHANNEL, method, args);
    }

    private static Map<String, Object> p2pArgs(String did, String name) {
        Map<String, Object> args = new HashMap<>();
        args.put("mode", 2);
        args.put("size_option", 0);
        args.put("direction_mode", 1);
        args.put("threadNum", 3);
        args.put("did", did);
        args.put("initString", "STANDIN-P2P-INITSTRING");
        args.put("name", name);
        return args;
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static boolean logged(String tag, String fragment) {
        // A substring match on any entry under the tag.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(fragment));
    }


    @Test
    public void appBootsWithPushConfiguredAndUnknownMethodsAreNotImplemented() {
        // Booting MainApplication stores the application instance in appContext.
        assertSame(RuntimeEnvironment.getApplication(), MainApplication.appContext);
        // The test takes 0 from checkDeviceToken as push being configured at boot.
        assertEquals(0, AiPNSDK.getInstance().checkDeviceToken());
        // An unknown method gets NOT_IMPLEMENTED rather than an error reply.
        assertEquals(DartSide.Reply.State.NOT_IMPLEMENTED, call("noSuchMethod", new HashMap<>()).getState());
    }

    @Test
    public void openAndroidLiveActivityStartsTheLiveViewWithItsExtras() {
        Map<String, Object> args = p2pArgs("LIVE-000002-ABCDE", "Stable 3");
        args.put("horseId", "horse-3");
        // Each argument is expected as an extra of the same name, while name becomes the live
        // view's title.
        assertEquals(DartSide.Reply.State.SUCCESS, call("openAndroidLiveActivity", args).getState());
        Intent intent = nextStarted();
        assertEquals(P2PVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("mode", -1));
        assertEquals(0, intent.getIntExtra("size_option", -1));
        assertEquals(1, intent.getIntExtra("direction_mode", -1));
        assertEquals(3, intent.getIntExtra("threadNum", -1));
        assertEquals("LIVE-000002-ABCDE", intent.getStringExtra("did"));
        assertEquals("STANDIN-P2P-INITSTRING", intent.getStringExtra("initString"));
        assertEquals("horse-3", intent.getStringExtra("horseId"));
        P2PVideoActivity live = Robolectric.buildActivity(P2PVideoActivity.class, intent).setup().get();
        assertEquals("Stable 3", ((TextView) live.findViewById(R.id.tvTitle)).getText().toString());

        call("openAndroidLiveActivity", p2pArgs("LIVE-000002-ABCDE", ""));
        live = Robolectric.buildActivity(P2PVideoActivity.class, nextStarted()).setup().get();
        assertEquals("直播", ((TextView) live.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void androidSubscribePushSubscribesTheDevice() {
        Map<String, Object> args = new HashMap<>();
        args.put("did", "PUSH-000003-ABCDE");
        args.put("subscribeKey", "key-3");
        // The channel is passed as an Integer, as a Dart int would arrive.
        args.put("channel", 3);
        DartSide.Reply reply = call("androidSubscribePush", args);
        // The reply is a fixed success string, and the key is kept on the stored device model.
        assertEquals("Push subscribed successfully", reply.getResult());
        assertTrue(AiPNSDK.getInstance().isSubscribed("PUSH-000003-ABCDE"));
        assertEquals("key-3", AiPNDataCenter.getInstance().getDevice("PUSH-000003-ABCDE").subscribeKey);
    }

    @Test
    public void pushTestScreenChecksValidatesStoresAndSubscribes() {
        assertEquals(DartSide.Reply.State.SUCCESS, call("openAndroidPushActivity", new HashMap<>()).getState());
        Intent intent = nextStarted();
        assertEquals(PushTestActivity.class.getName(), intent.getComponent().getClassName());
        PushTestActivity push = Robolectric.buildActivity(PushTestActivity.class, intent).setup().get();

        // This click starts the network and SDK check, registering the activity as the callback
        // and logging both its start and the callback.
        push.findViewById(R.id.lxEmptyViewText).performClick();
        assertSame(push, AiPNDataCenter.getInstance().mCheckNetworkAndSdkCbk);
        assertTrue(logged("PushTestActivity", "检查 开始"));
        assertTrue(logged("PushTestActivity", "检查 回调:"));
        // Subscribe before any submit has no device to subscribe.
        push.findViewById(R.id.bntSubscribe).performClick();

        EditText did = push.findViewById(R.id.did);
        EditText channel = push.findViewById(R.id.chanl);
        ((EditText) push.findViewById(R.id.subscribkey)).setText("key-4");
        did.setText("PUSH-000004-ABCDE");
        // With a DID and key set but no channel, the channel toast is expected.
        push.findViewById(R.id.bntSubmit).performClick();
        assertEquals("请输入Channel", ShadowToast.getTextOfLatestToast());
        channel.setText("4");
        // A DID in the wrong format is refused with a toast and nothing is stored.
        did.setText("PUSH-12-AB");
        push.findViewById(R.id.bntSubmit).performClick();
        assertEquals("请输入DID", ShadowToast.getTextOfLatestToast());
        assertNull(AiPNDataCenter.getInstance().getDevice("PUSH-12-AB"));

        did.setText("PUSH-000004-ABCDE");
        // A valid submit stores the key and the channel, with "4" parsed to the int 4.
        push.findViewById(R.id.bntSubmit).performClick();
        AiPNDeviceModel stored = AiPNDataCenter.getInstance().getDevice("PUSH-000004-ABCDE");
        assertEquals("key-4", stored.subscribeKey);
        assertEquals(4, stored.channel);
        // Subscribing now uses the device stored by the submit.
        push.findViewById(R.id.bntSubscribe).performClick();
        assertTrue(AiPNSDK.getInstance().isSubscribed("PUSH-000004-ABCDE"));
    }

    @Test
    public void sendDateToP2PRunsTheTesterAgainstTheCamera() {
        CameraStandIn camera = CameraStandIn.start("TFCD-000005-ABCDE");
        try {
            Map<String, Object> args = p2pArgs("TFCD-000005-ABCDE", "tf");
            // The date is sent along; the test checks only that the call succeeds and the transfer
            // runs.
            args.put("date", "2026-12-12");
            assertEquals(DartSide.Reply.State.SUCCESS, call("sendDateToP2P", args).getState());
            // These three waits, each up to 10 s, expect 1000 packets received, then the test
            // done, and finally the P2P library deinitialized.
            MainLooper.runUntil(() -> logged("P2P", "----->Recv 1000 packets"), 10000);
            MainLooper.runUntil(() -> logged("P2P", "PktTransferTest done"), 10000);
            MainLooper.runUntil(() -> PPCS_APIs.PPCS_LoginStatus_Check(new byte[1]) == PPCS_APIs.ERROR_PPCS_NOT_INITIALIZED, 10000);
        } finally {
            camera.stop();
        }
    }

    @Test
    public void videoViewPluginCreatesPlaysAndDisposesTheView() {
        CameraStandIn camera = CameraStandIn.start("VIEW-000006-ABCDE");
        try {
            Map<String, String> params = new HashMap<>();
            params.put("did", "VIEW-000006-ABCDE");
            params.put("initString", "STANDIN-P2P-INITSTRING");
            // Creates view id 6 of the registered view type, with the DID and init string as
            // creation params.
            PlatformView view = DartSide.createView(main.getFlutterEngine(), main, "plugins.shangyun.videoview", 6, params);
            assertTrue(view.getView() instanceof P2PVideoView);
            DartSide.Reply before = DartSide.sendMessage(main.getFlutterEngine().getDartExecutor(), "p2p_android_video_player", "hi");
            // With no Dart handler on the channel yet, the message stays PENDING.
            assertEquals(DartSide.Reply.State.PENDING, before.getState());

            List<Object> states = new ArrayList<>();
            // Records each message and never replies.
            DartSide.setMessageHandler(main.getFlutterEngine().getDartExecutor(), "p2p_android_video_player",
                    (message, reply) -> states.add(message));
            // Giving the view a surface starts playback, and the first two messages are expected
            // to be play_start then play_playing.
            ShadowHostSurfaceView.createSurfaces(view.getView());
            // Playing means frames came from the camera online at the DID of the creation params.
            MainLooper.runUntil(() -> states.contains("play_playing"), 10000);
            assertEquals(Arrays.asList("play_start", "play_playing"), states.subList(0, 2));

            // Disposing should deinitialize the P2P library. After that, the test expects a
            // SUCCESS reply with a null result to the same message.
            DartSide.disposeView(view);
            MainLooper.runUntil(() -> PPCS_APIs.PPCS_LoginStatus_Check(new byte[1]) == PPCS_APIs.ERROR_PPCS_NOT_INITIALIZED, 10000);
            DartSide.Reply after = DartSide.sendMessage(main.getFlutterEngine().getDartExecutor(), "p2p_android_video_player", "hi");
            assertEquals(DartSide.Reply.State.SUCCESS, after.getState());
            assertNull(after.getResult());
        } finally {
            // Stopped in finally so the camera does not outlive a failed assertion.
            camera.stop();
        }
    }
}
