/*
 * Embeds a SurfaceView player for a Flutter platform view and reports its play states to Flutter
 * over a string BasicMessageChannel. The did and initString from the creation map are stored, and
 * playback starts by itself in surfaceCreated once a ReadWriteUtils player is built on the
 * surface. Each state callback is mapped to a fixed string and posted to a main-looper handler,
 * which sends non-empty strings on the channel. onDestroy tears down the player, the channel and
 * any queued messages.
 */
package com.cs2.p2p.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.cs2.p2p.ReadWriteTester.ReadWriteUtils;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StringCodec;

import java.util.Map;

public class P2PVideoView extends FrameLayout implements SurfaceHolder.Callback, BasicMessageChannel.MessageHandler {
    ReadWriteUtils readWriteUtils;
    public String TAG = "P2PVideoView";
    private SurfaceView surface;
    private SurfaceHolder holder;
    private String did;
    private String initString;

    /**
     * Sends on the main thread; msg.obj holds the mapped state string, and an empty one, which
     * comes from an unmapped state code, is dropped.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String playState = (String) msg.obj;
            if (!TextUtils.isEmpty(playState)) {
                sendFlutterMessage(playState);
            }
        }
    };


    public P2PVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * initView and initData run before the channel is built. The surface callback fires later, but
     * if a state arrived with the channel still null, sendFlutterMessage would fail.
     */
    public P2PVideoView(Context context, Map<String, String> map, BinaryMessenger messenger, int id) {
        super(context);

        initView(context);
        initData(map);
        // The Flutter side must listen on this same channel name; StringCodec carries the states
        // as plain strings.
        basicMessageChannel = new BasicMessageChannel<>(messenger, "p2p_android_video_player"  , StringCodec.INSTANCE);
        basicMessageChannel.setMessageHandler(this);

    }



    private void initView(Context context) {
        surface = new SurfaceView(context);// 创建SurfaceView
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;  //屏幕分辨率-宽
        int height = metrics.heightPixels;  //屏幕分辨率-高
        holder = surface.getHolder();
        holder.setFixedSize(height, width);// 宽高反过来
        // 设置Surface尺寸
        holder.setSizeFromLayout();
        holder.addCallback(this);
        addView(surface);
    }

    private void initData(Map<String, String> map) {
        // A missing key yields null, which startPlay treats like an empty value, so no play
        // starts.
        did = map.get("did");
        initString = map.get("initString");
    }

    @Override
    public void onMessage(Object message, BasicMessageChannel.Reply reply) {
        // 使用Log.e输出日志
        Log.e(TAG, "onMessage call.method>>" + message);
    }

    private BasicMessageChannel basicMessageChannel;

    private void sendFlutterMessage(String playState) {
        // Must not run after onDestroy sets the channel to null; onDestroy also removes the
        // handler's queued messages.
        basicMessageChannel.send(playState);
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "====surfaceCreated====");
        if (readWriteUtils == null) {
            readWriteUtils = new ReadWriteUtils(this.holder.getSurface());
            readWriteUtils.setOnPlayStateListener(new ReadWriteUtils.OnPlayStateListener() {
                @Override
                public void onPlayState(int playState, String msg) {
                    // Codes not listed below keep the empty string, so nothing is sent for them;
                    // the player's msg text is not forwarded.
                    String s = "";
                    switch (playState) {
                        case ReadWriteUtils.PLAY_START:
                            s = "play_start";
                            break;
                        case ReadWriteUtils.PLAY_PLAYING:
                            s = "play_playing";
                            break;
                        case ReadWriteUtils.PLAY_STOP:
                            s = "play_stop";
                            break;
                        case ReadWriteUtils.PLAY_DESTROY:
                            s = "play_destroy";
                            break;
                    }

                    Message msg1 = Message.obtain();
                    msg1.obj = s;
                    handler.sendMessage(msg1);
                }
            });
            // After the state listener is attached, so the states of this play reach Flutter.
            startPlay();
        }
    }

    public void startPlay() {
        if (readWriteUtils == null) {
            Log.d(TAG, "surfaceCreated 方法没有调用");
            return;
        }
        Log.d(TAG, "did =" + did + " initString=" + initString);
        if (!TextUtils.isEmpty(did) && !TextUtils.isEmpty(initString)) {
            // Fixed values for mode, sizeOption, direction and threadNum, in the order
            // P2PAndVideoView.startPlay passes them to readWrite.
            readWriteUtils.readWrite(0,2,0,1,did,initString);
        }
    }

    /**
     * When this runs on the main thread, a state the player posts while being destroyed is still
     * queued when the last line removes it, so handleMessage never reaches the nulled channel.
     */
    public void onDestroy() {
        if (readWriteUtils != null) {
            readWriteUtils.onDestroy();
        }
        surface = null;
        holder = null;
        basicMessageChannel.setMessageHandler(null);
        basicMessageChannel = null;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
