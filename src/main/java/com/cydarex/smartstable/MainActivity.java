/*
 * Connects the Flutter UI to native Android code through one method channel registered in
 * onCreate. Its handler picks a branch by method name: start the P2P video screen, subscribe to
 * push, open the push test screen, or pass data to TFUtils. Any other name is answered as not
 * implemented. configureFlutterEngine separately registers a video view plugin on the engine. Each
 * branch reads typed arguments from the call and answers the result itself, except the push
 * subscription, which the handler answers.
 */
package com.cydarex.smartstable;

import android.content.Intent;
import android.os.Bundle;

import com.cs2.p2p.ReadWriteTester.TFUtils;
import com.melvirex.PushUtils;
import com.cydarex.smartstable.acitity.P2PVideoActivity;
import com.cydarex.smartstable.acitity.PushTestActivity;
import com.cydarex.smartstable.plugin.FlutterVideoViewPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class MainActivity extends FlutterActivity {

    private static final String CHANNEL = "com.cydarex.smartstable_channel";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
         // super.onCreate must run first because it attaches the Flutter engine that
         // getFlutterEngine() returns on the next lines; calling it earlier would fail.
         super.onCreate(savedInstanceState);
        // 创建MethodChannel实例
        MethodChannel methodChannel = new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), CHANNEL);
        // 设置方法处理器
        methodChannel.setMethodCallHandler((call, result) -> {
            // Dispatch is by exact, case-sensitive method name, and every branch must answer
            // result or the Dart caller never completes.
            if (call.method.equals("openAndroidLiveActivity")) {
                // 调用P2P参数打开P2P视频流
                openAndroidLiveActivity(call,result);
            } else if (call.method.equals("androidSubscribePush")) {
                pushSubscribe(call);
                // Success is reported as soon as PushUtils.subscribe returns, since that call
                // gives back no outcome to check.
                result.success("Push subscribed successfully");
            }else if (call.method.equals("openAndroidPushActivity")) {
                openAndroidPushActivity(call,result);
            } else if(call.method.equals("sendDateToP2P")){
                sendDateToP2P(call,result);
            } else {
                // Answering notImplemented makes the Dart invokeMethod fail with
                // MissingPluginException instead of waiting forever.
                result.notImplemented();
            }
        });
    }

    //订阅消息推送
    private static void pushSubscribe(MethodCall call) {

        String did = call.argument("did");
        String subscribeKey = call.argument("subscribeKey");
        // channel is unboxed from an Integer, so a missing or null "channel" argument throws
        // NullPointerException before anything is subscribed.
        int channel = call.argument("channel");

        PushUtils.subscribe(did,subscribeKey,channel);
    }


    private  void openAndroidPushActivity(MethodCall call, MethodChannel.Result result) {
        // No call arguments are forwarded to the push screen, and success is answered right after
        // startActivity returns, not when the screen finishes.
        Intent intent = new Intent(MainActivity.this, PushTestActivity.class);
        startActivity(intent);
        result.success(null);
    }


    /**
     * Reads all arguments as given, hands them to TFUtils, then answers.
     */
    private static void sendDateToP2P(MethodCall call, MethodChannel.Result result) {
        // 从 call 中获取输入数据
        int mode = call.argument("mode");
        // Each int argument is unboxed, so a missing key throws NullPointerException before
        // TFUtils runs; a missing String argument simply arrives as null.
        int size_option = call.argument("size_option");
        int direction_mode = call.argument("direction_mode");
        int threadNum = call.argument("threadNum");
        String did = call.argument("did");
        String initString = call.argument("initString");
        String name = call.argument("name");
        String date = call.argument("date");
        // 打印输入数据
        System.out.println("mode: " + mode);
        System.out.println("size_option: " + size_option);
        System.out.println("direction_mode: " + direction_mode);
        System.out.println("threadNum: " + threadNum);
        System.out.println("did: " + did);
        System.out.println("initString: " + initString);
        System.out.println("name: " + name);
        System.out.println("date: " + date);



        System.out.println("查询TF卡");
        TFUtils tfUtils = new TFUtils();
        tfUtils.sendDateToP2P(
                mode,
                size_option,
                direction_mode,
                threadNum,
                did,
                initString,
                name,
                date
        );
        // Answered only after tfUtils.sendDateToP2P has returned, so the Dart future completes
        // after the hand-off.
        result.success(null);

    }


    /**
     * Only UnsatisfiedLinkError is caught. On success the activity starts and result is answered;
     * a NullPointerException from a missing int argument is not caught.
     */
    private void openAndroidLiveActivity(MethodCall call, MethodChannel.Result result) {
        try {
            // 从 call 中获取输入的初始化所需参数
            int mode = call.argument("mode");
            int size_option = call.argument("size_option");
            int direction_mode = call.argument("direction_mode");
            int threadNum = call.argument("threadNum");
            String did = call.argument("did");
            String initString = call.argument("initString");
            String name = call.argument("name");
            String horseId = call.argument("horseId");

            //P2P 视频界面
            Intent intent = new Intent(getActivity(), P2PVideoActivity.class);
            // Each argument is copied into an Intent extra under its own key name, so
            // P2PVideoActivity must read them back with exactly these keys.
            intent.putExtra("mode", mode);
            intent.putExtra("size_option", size_option);
            intent.putExtra("direction_mode", direction_mode);
            intent.putExtra("threadNum", threadNum);
            intent.putExtra("did", did);
            intent.putExtra("initString", initString);
            intent.putExtra("name", name);
            intent.putExtra("horseId", horseId);
            startActivity(intent);
            result.success(null);
        } catch (UnsatisfiedLinkError e) {
            // 捕获异常并处理错误
            System.out.println("Error loading PPCS API: " + e.getMessage());
            // The Dart side receives error code UNAVAILABLE when the native library cannot be
            // linked, instead of a crash.
            result.error("UNAVAILABLE", "PPCS API library not loaded", null);
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // A new plugin instance is registered every time the engine is configured, after the super
        // call has done its own setup.
        FlutterVideoViewPlugin plugin = new FlutterVideoViewPlugin();
        plugin.registerWith(flutterEngine);
    }

}
