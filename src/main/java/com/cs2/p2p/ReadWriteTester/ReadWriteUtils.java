/*
 * Runs a read/write test against a device and decodes the returned data as HEVC video onto a
 * Surface, reporting progress through one play-state listener. The constructor starts the echo
 * receiver, builds the tester around the inherited mHandler and configures the decoder, so the
 * Surface must be ready at construction. readWrite() starts a test and attaches
 * onDataCallBackListener, which receives each data chunk, feeds it to decoder() and passes it on
 * to the optional video-data listener. playState is shared by readWrite(), stop(), play(),
 * decoder() and the data callback, and it decides whether arriving chunks are decoded or dropped.
 */
package com.cs2.p2p.ReadWriteTester;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.cs2.p2p.Base.BaseOpenUtils;
import com.cs2.p2p.Model.DIDModel;
import com.cs2.p2p.Model.UDPRecvEcho;
import com.cs2.p2p.view.P2PAndVideoView;
import com.cydarex.smartstable.MainApplication;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 读写测试类
 */
public class ReadWriteUtils extends BaseOpenUtils {

    public String TAG = "ReadWriteTester";
    ReadWriteTester mTester;
    private UDPRecvEcho mUDPRecvEcho;

    public ReadWriteUtils(Surface surface) {

        startRecvEcho();
        mTester = new ReadWriteTester(MainApplication.appContext, mHandler);
        initMediaCodec(surface);
    }


    /**
     * Builds the test model from the arguments and starts the tester only if checkDID accepts it.
     * PLAY_START is still reported when the check fails. The data listener is attached after
     * startTester returns.
     */
    public void readWrite(int mode, int sizeOption, int direction, int threadNum, String did, String initString) {
        DIDModel didModel = new DIDModel(did, initString);
        didModel.mode = mode;
        didModel.threadNum = threadNum;
        didModel.sizeOption = sizeOption;
        didModel.direction = direction;
        if (mTester.checkDID(didModel)) {
            mTester.startTester(didModel);
        }
        if (onPlayStateListener != null) {
            playState = PLAY_START;
            onPlayStateListener.onPlayState(PLAY_START, "");
        }
        mTester.setDataCallBackListener(onDataCallBackListener);
    }


    /**
     * Set to true by the first data chunk and never reset here, so play() does nothing until data
     * has arrived at least once.
     */
    public boolean playPrepare = false;//是否准备完成 用于拉流

    //==========H265解码START===============
    private MediaCodec mediaCodec;
    //==========H265解码END===============
    private P2PAndVideoView.OnVideoDataListener videoDataListener;

    public void setVideoDataListener(P2PAndVideoView.OnVideoDataListener videoDataListener) {
        this.videoDataListener = videoDataListener;
        Log.d(TAG, "videoDataListener set successfully");
    }

    //==========H265解码START===============
    //初始化解码器
    private void initMediaCodec(Surface surface) {
        try {
            Log.e(TAG, "=====initMediaCodec =====");
            // Only created here. If creation throws IOException, mediaCodec stays null and
            // decoder() later fails inside its catch blocks, so every chunk is ignored.
            mediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC);
            // These dimensions and the frame rate only configure the decoder. The decoded frames
            // are rendered straight to the Surface passed to configure.
            final int width = 1920, height = 1080;
            //数据的宽高
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, width, height);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
            mediaCodec.configure(mediaFormat, surface, null, 0);
            mediaCodec.start();

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "创建解码失败");
        }
    }

    //解码h265
    private void decoder(byte[] bytes) {
        try {
            Log.e(TAG, "deCode bytes size " + bytes.length);
            try {
                // Waits at most 30 microseconds for a free input buffer. When none is free, the
                // index is negative and this chunk is never queued, so it is lost rather than
                // retried.
                int inputBufferIndex = mediaCodec.dequeueInputBuffer(30);
                Log.e(TAG, "inputBufferIndex>=" + inputBufferIndex);
                if (inputBufferIndex >= 0) {
                    ByteBuffer inputBuffer = getInputBuffer(mediaCodec, inputBufferIndex);
                    inputBuffer.clear();
                    inputBuffer.put(bytes, 0, bytes.length);
                    // The presentation time is the current time in microseconds. Frames are
                    // therefore stamped as they arrive, not from the stream.
                    mediaCodec.queueInputBuffer(inputBufferIndex, 0, bytes.length, System.nanoTime() / 1000, 0);
                }
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                Log.e(TAG, "outputBufferIndex=" + outputBufferIndex);
                if (outputBufferIndex > 0) {
                    if (playState != PLAY_PLAYING && onPlayStateListener != null) {
                        onPlayStateListener.onPlayState(PLAY_PLAYING, "");
                    }
                    playState = PLAY_PLAYING;
                }
                // Drains every output buffer that is already ready and renders it to the Surface
                // (true). A negative index, such as "try again later" or a format change, ends the
                // loop.
                while (outputBufferIndex >= 0) {
                    mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
                    outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ByteBuffer getInputBuffer(MediaCodec mediaCodec, int index) {
        return mediaCodec.getInputBuffer(index);
    }
    //==========H265解码END===============

    public void stop() {
        mTester.stopTester();
        playState = PLAY_STOP;
        if (onPlayStateListener != null) {
            onPlayStateListener.onPlayState(playState, "");
        }
    }

    /**
     * Only valid after data has arrived. After stop(), calling play() sets PLAY_START, so the next
     * chunk passes the PLAY_STOP check in readWriteData and moves the state to PLAY_PLAYING again.
     */
    public void play() {
        if (!playPrepare) {
            Log.d(TAG, "尚云的流还没有推过来");
        }
        if (playPrepare) {
            playState = PLAY_START;
            if (onPlayStateListener != null) {
                onPlayStateListener.onPlayState(playState, "");
            }
        }
    }

    /**
     * Listeners are cleared only when a tester exists; the codec is released, the echo receiver
     * is not.
     */
    public void onDestroy() {
        if (mTester != null) {
            playState = PLAY_DESTROY;
            mTester.stopTester();
            onDataCallBackListener = null;
            onPlayStateListener = null;
        }
        if (mediaCodec != null) {
            mediaCodec.release();
        }
    }

    /**
     * Failures are negative and states are positive. playState starts at 0, which matches none of
     * them.
     */
    public static final int PLAY_FAIL_NET = -1;
    public static final int PLAY_FAIL_DEVICE = -2;
    public static final int PLAY_START = 1;
    public static final int PLAY_PLAYING = 2;
    public static final int PLAY_STOP = 3;
    public static final int PLAY_DESTROY = 4;
    public int playState = 0;

    ReadWriteTester.OnDataCallBackListener onDataCallBackListener = new ReadWriteTester.OnDataCallBackListener() {


        @Override
        public void readWriteData(byte[] datas) {
            Log.e(TAG, "=====onDataCallBackListener readWriteData=====");
            playPrepare = true;
            // A chunk that arrives after stop() is dropped.
            if (playState == PLAY_STOP)
                return;
            // The first chunk of data switches the state to PLAY_PLAYING.
            if (playState != PLAY_PLAYING && onPlayStateListener != null) {
                playState = PLAY_PLAYING;
                onPlayStateListener.onPlayState(playState, "");
            }
            decoder(datas);
            Log.d(TAG, "realdy data to onVideoDataReceived");
            if (videoDataListener != null) {
                Log.d(TAG, "Sending data to onVideoDataReceived");
                videoDataListener.onVideoDataReceived(datas);
            } else {
                Log.d(TAG, "videoDataListener is null");
            }
        }

        @Override
        public void readWriteMsg(int code, String msg) {
            Log.e(TAG, "=====onDataCallBackListener code=" + code + " msg=" + msg);

            if (onPlayStateListener != null) {
                // The tester's code is forwarded unchanged. Listeners can therefore receive tester
                // codes through the same callback as the PLAY_* constants.
                onPlayStateListener.onPlayState(code, msg);
            }


        }
    };

    OnPlayStateListener onPlayStateListener;

    public void setOnPlayStateListener(OnPlayStateListener onPlayStateListener) {
        this.onPlayStateListener = onPlayStateListener;
    }

    public interface OnPlayStateListener {
        void onPlayState(int code, String error);
    }


    private void startRecvEcho() {
        Log.d(TAG, "startRecvEcho()...");
        // A new receiver is created only when none exists or the previous one is no longer alive.
        // Repeated calls therefore keep a single running receiver.
        if (mUDPRecvEcho == null || !mUDPRecvEcho.isAlive()) {
            mUDPRecvEcho = new UDPRecvEcho(8899, 500);
            mUDPRecvEcho.start();
        }
    }


}
