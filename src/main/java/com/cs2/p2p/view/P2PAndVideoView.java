/*
 * Hosts a SurfaceView whose surface is handed to a ReadWriteUtils player, and passes the player's
 * state reports on to an OnPlayStateListener. surfaceCreated builds the player and calls
 * canStartPlayData, and only after that can startPlay do anything; surfaceDestroyed and onDestroy
 * tear the player down. startPlay arms a main-thread timeout message (what == 1) that reports
 * PLAY_FAIL_NET unless a state report cancels it first, and fires it at once when no network is
 * available. The video data listener is kept in a field so each player built later by
 * initReadWriteUtils or surfaceCreated receives it.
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
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cs2.p2p.ReadWriteTester.ReadWriteUtils;
import com.cs2.p2p.Util.NetworkUtils;

import io.flutter.plugin.common.BasicMessageChannel;

public class P2PAndVideoView extends FrameLayout implements SurfaceHolder.Callback, BasicMessageChannel.MessageHandler {
    public ReadWriteUtils readWriteUtils;
    public String TAG = "P2PVideoView";
    private SurfaceView surface;
    private SurfaceHolder holder;
    private OnVideoDataListener videoDataListener; // 视频数据监听器

    /**
     * Runs on the main looper, so the failure callback reaches the listener on the UI thread; only
     * what == 1, the network timeout, is handled, and other messages are ignored.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (onPlayStateListener != null)
                    onPlayStateListener.onPlayState(ReadWriteUtils.PLAY_FAIL_NET, "请检查网络设置或者重试");
            }
        }
    };
    OnPlayStateListener onPlayStateListener;
    /**
     * Delay in milliseconds before a started play with no state reply is reported as
     * PLAY_FAIL_NET: 40 * 1000 = 40000, or 40 seconds. It is static, so changing it affects every
     * instance.
     */
    public static int delayTime = 40 * 1000;

    public P2PAndVideoView(Context context) {
        super(context);
        initView(context);
    }

    public P2PAndVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);

    }


    /**
     * Destroys any existing player first, then builds a new one only on a valid surface; otherwise
     * readWriteUtils stays null and startPlay returns early until surfaceCreated builds one.
     * Unlike surfaceCreated, this path does not call canStartPlayData.
     */
    public void initReadWriteUtils() {
        if (readWriteUtils != null) {
            readWriteUtils.onDestroy();
            readWriteUtils = null;
        }
        
        // 检查 Surface 是否有效
        if (holder != null && holder.getSurface() != null && holder.getSurface().isValid()) {
            readWriteUtils = new ReadWriteUtils(holder.getSurface());
            readWriteUtils.setVideoDataListener(videoDataListener);
            readWriteUtils.setOnPlayStateListener(new ReadWriteUtils.OnPlayStateListener() {
                @Override
                public void onPlayState(int playState, String msg) {
                    if (onPlayStateListener != null) {
                        // Any state report but the play's own PLAY_START means a reply arrived, so
                        // the pending network timeout is dropped before forwarding.
                        if (playState != ReadWriteUtils.PLAY_START) handler.removeMessages(1);
                        onPlayStateListener.onPlayState(playState, msg);
                    }
                    // Checked even when no listener is set, so reaching PLAY_PLAYING cancels the
                    // timeout in every case.
                    if (playState == ReadWriteUtils.PLAY_PLAYING) {
                        // 已开始播放，取消网络超时提示
                        handler.removeMessages(1);
                    }
                }


            });
        } else {
            Log.e(TAG, "Surface is not valid or has been released. Initialization postponed.");
        }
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

    @Override
    public void onMessage(Object message, BasicMessageChannel.Reply reply) {
        // 使用Log.e输出日志
        Log.e(TAG, "onMessage call.method>>" + message);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "====surfaceCreated====");
        // Uses a fixed 1280x720 frame, a ratio of about 1.78, whatever size the stream has.
        adjustSurfaceViewSize(1280, 720); // 这里的参数应该是视频的实际宽高比
        // Builds the player when none exists, as on the first creation or after surfaceDestroyed
        // dropped the one on the old surface.
        if (readWriteUtils == null) {
            readWriteUtils = new ReadWriteUtils(this.holder.getSurface());
            readWriteUtils.setVideoDataListener(videoDataListener);
            readWriteUtils.setOnPlayStateListener(new ReadWriteUtils.OnPlayStateListener() {

                @Override
                public void onPlayState(int playState, String msg) {
                    if (onPlayStateListener != null) {
                        if (playState != ReadWriteUtils.PLAY_START) handler.removeMessages(1);
                        onPlayStateListener.onPlayState(playState, msg);
                    }
                    if (playState == ReadWriteUtils.PLAY_PLAYING) {
                        // 已开始播放，取消网络超时提示
                        handler.removeMessages(1);
                    }
                }
            });
            // 通知监听者可以开始播放数据
            if (onPlayStateListener != null)
                onPlayStateListener.canStartPlayData();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The decoder renders to this surface: the next surfaceCreated builds a player on the new
        // one.
        if (readWriteUtils != null) {
            readWriteUtils.onDestroy();
            readWriteUtils = null;
        }
    }


    // 调整SurfaceView大小以维持宽高比
    public void adjustSurfaceViewSize(int videoWidth, int videoHeight) {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;

        float videoAspectRatio = (float) videoWidth / videoHeight;
        float screenAspectRatio = (float) screenWidth / screenHeight;

        ViewGroup.LayoutParams layoutParams = surface.getLayoutParams();
        layoutParams.width = screenWidth;

        if (videoAspectRatio > screenAspectRatio) {
            // 视频宽高比大于屏幕宽高比，按宽度缩放
            layoutParams.height = (int) (screenWidth / videoAspectRatio);
        } else {
            // 视频宽高比小于屏幕宽高比，按高度缩放
            layoutParams.height = screenHeight;
        }

        surface.setLayoutParams(layoutParams);
        surface.requestLayout();  // 请求布局更新
    }


    /**
     * The player is not released, so startPlay can be called on it again.
     */
    public void stopPlay() {
        if (readWriteUtils != null) {
            readWriteUtils.stop();
            Log.d(TAG, "调用 ReadWriteUtils.stop() 以中断 P2P 播放");
        }
    }

    /**
     * Does nothing, not even arming the timeout, when no player exists or when did or initString
     * is null or empty. The four int arguments go to readWrite unchanged.
     */
    public void startPlay(final int mode, final int sizeOption, final int direction, final int threadNum, String did, String initString) {
        if (readWriteUtils == null) {
            Log.d(TAG, "surfaceCreated 方法没有调用");
            return;
        }
        Log.d(TAG, "did =" + did + " initString=" + initString);
        if (!TextUtils.isEmpty(did) && !TextUtils.isEmpty(initString)) {
            boolean networkAvailable = NetworkUtils.isNetworkAvailable(getContext());
            if (networkAvailable) {
                Message msg = Message.obtain();
                msg.what = 1;
                // Arms the timeout before the read starts, so a reply reported right away can
                // still cancel it.
                handler.sendMessageDelayed(msg, delayTime);
                readWriteUtils.readWrite(mode, sizeOption, direction, threadNum, did, initString);
            } else {
                Message msg = Message.obtain();
                msg.what = 1;
                // No network: the timeout message is posted with no delay, so PLAY_FAIL_NET
                // reaches the listener on the next main-loop pass and readWrite is never called.
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Destroys the player and drops every pending handler message, so a queued timeout cannot
     * report after teardown. With holder set to null, a later initReadWriteUtils only destroys the
     * old player again and builds no new one.
     */
    public void onDestroy() {
        if (readWriteUtils != null) {
            readWriteUtils.onDestroy();
        }
        handler.removeCallbacksAndMessages(null);
        surface = null;
        holder = null;

    }

    public interface OnVideoDataListener {
        void onVideoDataReceived(byte[] data);
    }

    /**
     * Stored even when no player exists yet, so the next player gets it; when a player exists it
     * is switched over at once, including to null.
     */
    public void setOnVideoDataListener(OnVideoDataListener listener) {
        this.videoDataListener = listener;
        Log.d(TAG, "setOnVideoDataListener called with listener: " + (listener != null ? "not null" : "null"));
        
        // 将监听器传递给 ReadWriteUtils
        if (readWriteUtils != null) {
            readWriteUtils.setVideoDataListener(listener);
            Log.d(TAG, "readWriteUtils is not null, listener set");
        } else {
            Log.d(TAG, "readWriteUtils is null, cannot set listener");
        }
    }

    // 在数据接收时通知监听器
    public void notifyVideoData(byte[] data) {
        if (videoDataListener != null) {
            videoDataListener.onVideoDataReceived(data);
        }
    }

    public SurfaceView getSurfaceView() {
        return surface;
    }

    /**
     * onPlayState receives ReadWriteUtils state codes, including PLAY_FAIL_NET from the timeout;
     * canStartPlayData comes from surfaceCreated after a new player is built.
     */
    public interface OnPlayStateListener {
        void onPlayState(int playState, String msg);

        void canStartPlayData();
    }


    public void setOnPlayStateListener(OnPlayStateListener onPlayStateListener) {
        this.onPlayStateListener = onPlayStateListener;
    }
}
