/*
 * Plays a live device stream through a peer-to-peer video view inside a Flutter activity, and adds
 * recording, screenshots, landscape-only pinch zoom and drag, and a once-per-second frame snapshot
 * sent to Flutter. Intent extras read in onCreate configure the stream, and the same six values go
 * to startPlay from the view's ready callback, from resume, from unlock and from the retry button.
 * Pause and screen lock stop play, and isPaused and isInit decide whether resume or unlock
 * restarts it. While recording, frames from the view's data listener are buffered, written to a
 * raw file, converted to MP4 by FFmpeg and copied into the shared Movies collection. A main-thread
 * handler reruns the snapshot task each second until onDestroy clears isTimerRunning and removes
 * it.
 */
package com.cydarex.smartstable.acitity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.cs2.p2p.ReadWriteTester.ReadWriteUtils;
import com.cs2.p2p.view.P2PAndVideoView;
import com.cydarex.smartstable.R;
import com.cydarex.smartstable.util.ErrorMessageUtil;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class P2PVideoActivity extends FlutterActivity implements P2PAndVideoView.OnVideoDataListener {
    private P2PAndVideoView p2PAndVideoView;
    /**
     * mode, size_option, direction_mode, threadNum, did and initString are filled from Intent
     * extras in initData and passed unchanged to every startPlay call in this class.
     */
    private int mode;
    private int size_option;
    private int direction_mode;
    private int threadNum;
    private String did;
    private String name;
    private String horseId;
    private String initString;
    private Chronometer chronometer;
    private MediaRecorder mediaRecorder;
    private BroadcastReceiver lockScreenReceiver;
    /**
     * Holds raw frame payloads collected by onVideoDataReceived while isRecording is set.
     * startRecording clears it, and at stop the frames are concatenated into one file in arrival
     * order.
     */
    private List<byte[]> recordedData = new ArrayList<>();
    /**
     * Activity-level recording flag read by onVideoDataReceived, set by startRecording and cleared
     * by stopRecording. The record button's listener keeps its own flag of the same name, which
     * only picks which of those two calls to make.
     */
    private boolean isRecording = false;
    private boolean isFullScreen = false;
    /**
     * Set when the view reports PLAY_START. Until then onResume only clears isPaused and starts
     * nothing.
     */
    private boolean isInit = false;
    /**
     * True between onPause and onResume. onScreenUnlocked checks it so that an unlock while the
     * activity is in the background leaves the restart to onResume.
     */
    private boolean isPaused = false;
    /**
     * Minimum gap in milliseconds between retry taps that start play. Resume and unlock also reset
     * lastClickTime, so a retry soon after an automatic restart is dropped. Example: restart at
     * t=10000 and a tap at t=10400 give a gap of 400, which is not over 500, so the tap is
     * ignored.
     */
    private static final long DOUBLE_CLICK_INTERVAL = 500;
    private long lastClickTime = 0;
    /**
     * The Dart side must register a handler on this exact channel name for updateHorseLiveImage
     * calls to reach it.
     */
    private static final String CHANNEL = "com.cydarex.smartstable_channel";
    private TextView tvTitle;
    private MethodChannel methodChannel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen window flag is applied before setContentView so the first layout pass
        // already runs without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_p2p);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // initData runs before the title is set because the title reads the name extra and falls
        // back to a fixed label when it is null or empty.
        initData();
        tvTitle = findViewById(R.id.tvTitle);
        if (this.name != null && !this.name.isEmpty()) {
            tvTitle.setText(this.name);
        } else {
            tvTitle.setText("直播");
        }
        initView();
        // The permission request is asynchronous, so onCreate goes on wiring the receiver and
        // timer without waiting for the user's answer.
        checkPermissions();

        // 注册锁屏广播接收器
        lockScreenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // SCREEN_OFF stops play at once. USER_PRESENT is sent after the keyguard is
                // dismissed, not when the screen merely turns on, and it leads to a restart only
                // if the lock's stop is still in effect.
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    Log.d("P2PVideoActivity", "屏幕已锁屏");
                    onScreenLocked();
                } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                    Log.d("P2PVideoActivity", "屏幕已解锁");
                    onScreenUnlocked();
                }
            }
        };

        // 注册广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Registered here and unregistered in onDestroy, so the receiver stays active for the
        // whole activity lifetime, paused periods included.
        registerReceiver(lockScreenReceiver, filter);
        // 初始化 MethodChannel 用于与 Flutter 通信
        methodChannel = new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), CHANNEL);

        // 初始化 Handler
        handler = new Handler(Looper.getMainLooper());

        // 定义每秒截图并发送的任务
        sendBase64Task = new Runnable() {
            @Override
            public void run() {
                // The task reposts itself at the end of every run, even when the view is null or
                // the flag is off. Clearing isTimerRunning only skips captures; the chain ends
                // only when onDestroy removes the pending callback.
                Log.e("P2PVideoActivity", "sendBase64Task is running");

                if (p2PAndVideoView == null) {
                    Log.e("P2PVideoActivity", "p2PAndVideoView is null");
                } else if (!isTimerRunning) {
                    Log.e("P2PVideoActivity", "isTimerRunning is false");
                } else {
                    Log.e("P2PVideoActivity", "Executing captureFrameAsBase64");
                }

                // A capture needs both a view and a running timer. Otherwise the tick is spent and
                // only rescheduling happens.
                if (p2PAndVideoView != null && isTimerRunning) {
                    Log.e("P2PVideoActivity", "通过截图获取当前帧的逻辑");
                    captureFrameAsBase64(horseId); // 捕获视频帧并发送
                }

                // 每秒调用一次
                handler.postDelayed(this, 1000);
            }
        };

        // 启动定时任务
        isTimerRunning = true;
        // isTimerRunning was set just above, so this first run is posted with no delay and already
        // attempts a capture.
        handler.post(sendBase64Task);
        Log.d("P2PVideoActivity", "sendBase64Task started");


    }



    private String videoFilePath; // 录制视频的文件路径
    private Runnable sendBase64Task; // 定时任务

    private Handler handler; // 处理定时任务的 Handler
    private boolean isTimerRunning = false;

    /**
     * Builds the same self-rescheduling snapshot task without the diagnostic logging. It only
     * assigns sendBase64Task and posts nothing, so the task runs only if a caller later posts it
     * to handler.
     */
    private void setupPeriodicScreenshot() {
        // 定义定时任务，每秒截图并发送到 Flutter
        sendBase64Task = new Runnable() {
            @Override
            public void run() {
                if (p2PAndVideoView != null && isTimerRunning) {
                    captureFrameAsBase64(horseId); // 捕获视频帧并发送
                }
                // 每秒调用一次
                handler.postDelayed(this, 1000);
            }
        };

    }

    /**
     * Copies the video surface into a new bitmap, then, from the asynchronous PixelCopy callback,
     * JPEG-encodes it to Base64 and sends it to Flutter tagged with horseId. A failed copy is only
     * logged.
     */
    private void captureFrameAsBase64(String horseId) {
        Log.d("captureFrameAsBase64", "Attempting to capture frame for horseId: " + horseId);

        SurfaceView surfaceView = p2PAndVideoView.getSurfaceView();
        // Bitmap.createBitmap throws for a zero width or height, so capture is skipped until the
        // surface has been laid out with a real size.
        if (surfaceView == null || surfaceView.getWidth() <= 0 || surfaceView.getHeight() <= 0) {
            Log.e("captureFrameAsBase64", "SurfaceView is not ready or has invalid dimensions.");
            return;
        }

        // 创建 Bitmap 用于保存视图截图
        Bitmap bitmap = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);

        // 使用 PixelCopy 请求截图
        PixelCopy.request(surfaceView, bitmap, copyResult -> {
            if (copyResult == PixelCopy.SUCCESS) {
                Log.d("captureFrameAsBase64", "Screenshot captured successfully.");

                // 将截图转换为 Base64 字符串并发送给 Flutter
                String base64Image = encodeBitmapToBase64(bitmap);
                // The horseId parameter, not the field, is what gets sent, and this runs on the
                // main thread, where invokeMethod must be called.
                sendBase64ToFlutter(base64Image,horseId); // 发送 Base64 字符串
            } else {
                Log.e("captureFrameAsBase64", "PixelCopy failed with result code: " + copyResult);
            }
        }, new Handler(Looper.getMainLooper()));
    }


    /**
     * Compresses at JPEG quality 100, then Base64-encodes with DEFAULT flags, which wrap the
     * output with line breaks. The Flutter receiver has to accept or strip those breaks when
     * decoding.
     */
    private String encodeBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // 将 Bitmap 数据压缩为 JPEG 格式
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        // 编码为 Base64 字符串
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Play stops every time the activity leaves the foreground. Setting isPaused here tells a
        // later unlock to leave the restart to onResume.
        isPaused = true;
        Log.d("P2PVideoActivity", "应用进入后台");
        p2PAndVideoView.stopPlay();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        // Before the first PLAY_START the view has not been set up for playing, so resume does
        // nothing beyond clearing isPaused.
        if (!isInit) {
            return;
        }
        Log.d("P2PVideoActivity", "应用回到前台");
        // The view's read/write helper is recreated before startPlay, in the same order the unlock
        // path uses. lastClickTime is refreshed so an immediate retry tap does not start a second
        // play.
        p2PAndVideoView.initReadWriteUtils();
        lastClickTime = System.currentTimeMillis();
        p2PAndVideoView.startPlay(mode, size_option, direction_mode, threadNum, did, initString);
    }

    private void onScreenLocked() {
        Log.d("P2PVideoActivity", "处理锁屏逻辑");
        // Stops play whether or not the activity is paused. A lock during pause therefore leaves a
        // restart to onResume only.
        p2PAndVideoView.stopPlay();
    }

    private void onScreenUnlocked() {
        Log.d("P2PVideoActivity", "处理解锁逻辑");
        // onResume restarts a paused play itself; unlock restarts only a play that the lock
        // stopped.
        ReadWriteUtils player = p2PAndVideoView.readWriteUtils;
        // Example: the screen locks while the stream is visible, then unlocks. isPaused is false,
        // so if the player reports PLAY_STOP it is rebuilt and restarted. If the player is absent,
        // or its state is anything other than PLAY_STOP, nothing happens here.
        if (isPaused || player == null || player.playState != ReadWriteUtils.PLAY_STOP) {
            return;
        }
        p2PAndVideoView.initReadWriteUtils();
        lastClickTime = System.currentTimeMillis();
        p2PAndVideoView.startPlay(mode, size_option, direction_mode, threadNum, did, initString);
    }

    /**
     * Listener callback from the video view. Logging the array prints its identity, not its bytes.
     * Each non-empty payload is stored as given, with no copy, so memory use grows with recording
     * length until stop.
     */
    @Override
    public void onVideoDataReceived(byte[] data) {
        // 打印接收到的视频数据
        Log.d("onVideoDataReceived", "data: " + data);

        // 打印录制数据的状态
        Log.d("RecordingData", "Total frames recorded: " + recordedData.size());

        // 如果正在录制并且有新的数据，存储到缓冲区
        if (isRecording && data != null && data.length > 0) {
            // Null or empty payloads are never buffered, so the frame count only covers frames
            // that carry data.
            Log.d("recordedData", "add");
            recordedData.add(data);
        }
    }




    // 权限检查与请求
    private void checkPermissions() {
        // Asks for both permissions together if either is missing. 1001 is the request code that
        // identifies this request in the result callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 1001);
        }
    }

    /**
     * Must run after setContentView because every findViewById here depends on the inflated
     * layout. It also installs the video data, touch, play-state and button listeners.
     */
    private void initView() {
        p2PAndVideoView = findViewById(R.id.p2pVideo);
        Log.d("P2PVideoActivity", "Setting video data listener in onCreate");
        p2PAndVideoView.setOnVideoDataListener(this);
        ivBack = findViewById(R.id.ivBack);
        ivToggleScreen = findViewById(R.id.ivToggleScreen);
        ivRecord = findViewById(R.id.ivRecord);
        ivScreenshot = findViewById(R.id.ivScreenshot);
        chronometer = findViewById(R.id.chronometer);
        TextView tvRetry = findViewById(R.id.tvRetry);
        llFail = findViewById(R.id.llFail);
        tvFailReason = findViewById(R.id.tvFailReason);
        ProgressBar progress = findViewById(R.id.progress);

        // 设置点击事件
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Toggles between start and stop using the listener's own flag. Both startRecording and
        // stopRecording also set the button icon themselves.
        ivRecord.setOnClickListener(new View.OnClickListener() {
            private boolean isRecording = false;

            @Override
            public void onClick(View view) {
                if (isRecording) {
                    ivRecord.setImageResource(R.drawable.ic_record_start);
                    isRecording = false;
                    stopRecording();
                } else {
                    ivRecord.setImageResource(R.drawable.ic_record_stop);
                    isRecording = true;
                    startRecording();
                }
            }
        });

        ivScreenshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureScreenshot();
            }
        });

        // Created before the touch listener below, which feeds it every event while fullscreen.
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());

        p2PAndVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // In portrait the event is still consumed by returning true, so nothing underneath
                // reacts, but neither zoom nor drag happens.
                if (!isFullScreen) {
                    return true; // 非全屏模式下，不处理触摸操作
                }

                // The detector sees each event first, so scaleFactor is already updated when the
                // single-finger drag check reads it.
                scaleGestureDetector.onTouchEvent(event); // 处理缩放手势
                // 单指拖动已放大的画面
                if (event.getPointerCount() == 1 && scaleFactor > 1) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The anchor stores the finger position minus the current offset, so a
                            // new drag continues from where the view already sits instead of
                            // jumping back to zero.
                            startX = event.getX() - p2PAndVideoView.getTranslationX();
                            startY = event.getY() - p2PAndVideoView.getTranslationY();
                            break;

                        case MotionEvent.ACTION_MOVE:
                            // 计算移动距离
                            float moveX = event.getX() - startX;
                            float moveY = event.getY() - startY;

                            // 计算视图边界
                            int viewWidth = (int) (p2PAndVideoView.getWidth() * scaleFactor);
                            int viewHeight = (int) (p2PAndVideoView.getHeight() * scaleFactor);
                            int parentWidth = ((View) p2PAndVideoView.getParent()).getWidth();
                            int parentHeight = ((View) p2PAndVideoView.getParent()).getHeight();

                            // 计算允许的移动边界
                            float maxTranslateX = (viewWidth - parentWidth) / 2.0f;
                            float maxTranslateY = (viewHeight - parentHeight) / 2.0f;

                            // 应用边界约束
                            moveX = Math.max(-maxTranslateX, Math.min(moveX, maxTranslateX));
                            moveY = Math.max(-maxTranslateY, Math.min(moveY, maxTranslateY));

                            p2PAndVideoView.setTranslationX(moveX);
                            p2PAndVideoView.setTranslationY(moveY);
                            break;

                        case MotionEvent.ACTION_UP:
                            if (scaleFactor <= 1) {
                                // 如果没有进行有效的捏合缩放，重置到原始位置
                                resetToOriginalPosition();
                            }
                            break;
                    }
                }

                return true;
            }
        });

        // 切换全屏
        ivToggleScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requests the other orientation and updates isFullScreen and the icon right away.
                // onConfigurationChanged sets them to the same values when the new orientation
                // arrives.
                if (isFullScreen) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    isFullScreen = false;
                    ivToggleScreen.setImageResource(R.drawable.ic_fullscreen_toggle);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    isFullScreen = true;
                    ivToggleScreen.setImageResource(R.drawable.ic_fullscreen_lessen);
                }
            }
        });

        p2PAndVideoView.setOnPlayStateListener(new P2PAndVideoView.OnPlayStateListener() {
            @Override
            public void canStartPlayData() {
                // The view signals it is ready to play, and play starts with the stored stream
                // parameters.
                p2PAndVideoView.startPlay(mode, size_option, direction_mode, threadNum, did, initString);
            }

            @Override
            public void onPlayState(final int state, final String msg) {
                // The UI update is posted to the UI thread, and runOnUiThread runs it immediately
                // if the callback is already there. States other than start, playing and the two
                // failures leave the UI unchanged.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (state == ReadWriteUtils.PLAY_START) {
                            progress.setVisibility(View.VISIBLE);
                            llFail.setVisibility(View.GONE);
                            isInit = true;
                        } else if (state == ReadWriteUtils.PLAY_PLAYING) {
                            progress.setVisibility(View.INVISIBLE);
                            llFail.setVisibility(View.GONE);
                        } else if (state == ReadWriteUtils.PLAY_FAIL_NET || state == ReadWriteUtils.PLAY_FAIL_DEVICE) {

                            Log.d("MSG",msg);
                            // The raw failure text from the view is turned into a user-facing
                            // reason by ErrorMessageUtil before it is shown.
                            String errorMessage = ErrorMessageUtil.getErrorMessageFromLog(msg);
                            tvFailReason.setText(errorMessage);
                            progress.setVisibility(View.INVISIBLE);
                            llFail.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });

        tvRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts play only if more than DOUBLE_CLICK_INTERVAL ms have passed since the
                // last tap or automatic restart. The timestamp updates only when a start is
                // issued.
                long clickTime = System.currentTimeMillis();
                if (clickTime - lastClickTime > DOUBLE_CLICK_INTERVAL) {
                    lastClickTime = clickTime;
                    p2PAndVideoView.startPlay(mode, size_option, direction_mode, threadNum, did, initString);
                }
            }
        });
    }

    /**
     * Manual screenshot. It copies the surface into a bitmap and, on success, writes it to the
     * shared Pictures/Screenshots collection, reporting every outcome with a Toast. The callback
     * handler is tied to the calling thread's looper, the UI thread for this button.
     */
    private void captureScreenshot() {
        // 获取视频播放的 SurfaceView
        SurfaceView surfaceView = p2PAndVideoView.getSurfaceView();
        if (surfaceView == null) {
            Toast.makeText(this, "无法获取 SurfaceView", Toast.LENGTH_SHORT).show();
            return;
        }

        // 创建一个空的 Bitmap 用于保存截图
        Bitmap bitmap = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);

        // 使用 PixelCopy 请求复制当前视图
        PixelCopy.request(surfaceView, bitmap, copyResult -> {
            if (copyResult == PixelCopy.SUCCESS) {
                // 截图成功，保存截图到相册
                try {
                    // A non-null return means the JPEG was written. The string returned is the
                    // public Screenshots directory path, and that is what gets passed to scanFile.
                    String filePath = saveImageToGallery(bitmap);
                    if (filePath != null) {
                        Toast.makeText(this, "截图已保存到相册", Toast.LENGTH_SHORT).show();
                        // 通知系统媒体库更新
                        MediaScannerConnection.scanFile(this, new String[]{filePath}, null, null);
                    } else {
                        Toast.makeText(this, "截图保存失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "保存图片时出错", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "截图失败", Toast.LENGTH_SHORT).show();
            }
        }, new Handler());
    }

    // 保存截图到相册
    private String saveImageToGallery(Bitmap bitmap) throws IOException {
        // 文件名
        String fileName = "screenshot_" + System.currentTimeMillis() + ".jpg";

        // 创建内容值
        ContentResolver resolver = getContentResolver();
        // The millisecond timestamp in the file name keeps repeated screenshots from sharing a
        // display name. RELATIVE_PATH is a MediaStore column from Android 10 onward.
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Screenshots");

        OutputStream fos = null;
        try {
            // The row is inserted first, then its stream is opened. If the resolver hands back no
            // stream, null is returned and the caller shows the failure Toast.
            Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            fos = resolver.openOutputStream(imageUri);
            if (fos == null) {
                return null;
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Screenshots";
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Defaults apply when an extra is absent: mode 0, size_option 2, direction_mode 0, threadNum
     * 1. The string extras stay null.
     */
    private void initData() {
        mode = getIntent().getIntExtra("mode", 0);
        size_option = getIntent().getIntExtra("size_option", 2);
        direction_mode = getIntent().getIntExtra("direction_mode", 0);
        threadNum = getIntent().getIntExtra("threadNum", 1);
        did = getIntent().getStringExtra("did");
        initString = getIntent().getStringExtra("initString");
        name = getIntent().getStringExtra("name");
        horseId = getIntent().getStringExtra("horseId");
    }

    /**
     * The pinch zoom range is 1x to 3x. scaleFactor is clamped to it on every scale event.
     */
    private static final float MIN_ZOOM = 1.0f;
    private static final float MAX_ZOOM = 3.0f;
    private ScaleGestureDetector scaleGestureDetector;
    private float scaleFactor = 1.0f;
    /**
     * Drag anchor in touch coordinates, set on ACTION_DOWN and read on each ACTION_MOVE.
     */
    private float startX = 0f, startY = 0f;
    private float initialX, initialY;
    private float initialScaleFactor = 1.0f;

    /**
     * Multiplies the running scale by each event's incremental factor, then clamps it. Example: at
     * 2.5 a pinch step of 1.5 gives 3.75, which is clamped to 3.0. Pinches are ignored outside
     * fullscreen.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!isFullScreen) {
                return true; // 非全屏模式下，不处理缩放操作
            }

            float scale = detector.getScaleFactor();
            scaleFactor *= scale;
            scaleFactor = Math.max(MIN_ZOOM, Math.min(scaleFactor, MAX_ZOOM));

            // 获取缩放锚点
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();

            // Above 1x the view zooms around the fingers' focus point. Back at 1x the pivot
            // returns to the center and any drag offset is cleared, so the picture sits in its
            // original place.
            if (scaleFactor > 1) {
                // 设置缩放锚点
                p2PAndVideoView.setPivotX(focusX);
                p2PAndVideoView.setPivotY(focusY);
            } else {
                // 当缩放比例回到 1 时，重置位置
                p2PAndVideoView.setPivotX(p2PAndVideoView.getWidth() / 2.0f);
                p2PAndVideoView.setPivotY(p2PAndVideoView.getHeight() / 2.0f);
                p2PAndVideoView.setScaleX(MIN_ZOOM);
                p2PAndVideoView.setScaleY(MIN_ZOOM);
                p2PAndVideoView.setTranslationX(0);
                p2PAndVideoView.setTranslationY(0);
            }

            // 对 p2PAndVideoView 的宽高进行缩放
            p2PAndVideoView.setScaleX(scaleFactor);
            p2PAndVideoView.setScaleY(scaleFactor);

            return true;
        }
    }

    /**
     * Animates the view's scale back to 1 and its translation to 0 over 300 ms.
     */
    private void resetToOriginalPosition() {
        p2PAndVideoView.animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .translationX(0)
                .translationY(0)
                .setDuration(300)
                .start();
    }

    /**
     * Assigned in initView. onConfigurationChanged also updates ivToggleScreen so its icon follows
     * the actual orientation.
     */
    private ImageView ivToggleScreen;
    private ImageView ivRecord;
    private ImageView ivBack;
    private ImageView ivScreenshot;
    private LinearLayout llFail;
    private TextView tvFailReason;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 根据屏幕方向调整SurfaceView的大小

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 获取屏幕宽高
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point outSize = new Point();
            display.getSize(outSize);
            int height = outSize.y;
            float density = getResources().getDisplayMetrics().density;
            isFullScreen = true;
            ivToggleScreen.setImageResource(R.drawable.ic_fullscreen_lessen);
            p2PAndVideoView.getSurfaceView().getHolder().getSurface().isValid();
            // Both orientations pass the same 1280x720 size to the view. Only the fullscreen flag
            // and icon differ between the branches.
            p2PAndVideoView.adjustSurfaceViewSize(1280, 720);

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 竖屏模式下恢复视频大小并固定位置
            isFullScreen = false;
            ivToggleScreen.setImageResource(R.drawable.ic_fullscreen_toggle);
            p2PAndVideoView.adjustSurfaceViewSize(1280, 720);
        }
    }

    @Override
    protected void onDestroy() {
        // Tears down in this order: the lock receiver, the MediaRecorder if one was created, the
        // video view, and then the snapshot timer.
        super.onDestroy();
        if (lockScreenReceiver != null) {
            unregisterReceiver(lockScreenReceiver);
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }

        p2PAndVideoView.onDestroy();
        // Removing the pending callback ends the chain, because the task reposts itself only when
        // it runs.
        isTimerRunning = false;
        handler.removeCallbacks(sendBase64Task);
    }

    // 将 Base64 数据发送给 Flutter 的方法
    private void sendBase64ToFlutter(String base64Data, String horseId) {
        // 校验 MethodChannel 是否已初始化

        if (methodChannel != null) {
            // 调用 Flutter 的方法 'updateHorseLiveImage'，传递 horseId 和 Base64 数据
            methodChannel.invokeMethod("updateHorseLiveImage", new HashMap<String, Object>() {{
                // The argument map carries horseId, which is null when the extra was absent, and
                // the Base64 JPEG text.
                put("horseId", horseId);
                put("imageBase64", base64Data);
            }}, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    Log.d("P2PVideoActivity", "Base64 data sent successfully: " + result);
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    // A failure can repeat on every tick, so this Toast can appear once per second
                    // while Flutter keeps reporting errors.
                    Log.e("P2PVideoActivity", "Failed to send Base64 data: " + errorMessage);
                    // 显示 Toast 通知用户发送失败
                    Toast.makeText(P2PVideoActivity.this, "发送失败: " + errorMessage, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void notImplemented() {
                    Log.e("P2PVideoActivity", "Method not implemented in Flutter.");
                }
            });
        } else {
            // onCreate assigns the channel before it starts the timer, so this branch is reached
            // only if that assignment produced nothing.
            Log.e("P2PVideoActivity", "MethodChannel is not initialized!");
            Toast.makeText(this, "发送失败：通道未初始化", Toast.LENGTH_SHORT).show();
        }
    }

    // 开始录制视频
    private void startRecording() {
        // Clears the previous buffer before frames are accepted. Setting the chronometer base to
        // the current elapsed time makes it count from 00:00.
        isRecording = true;
        recordedData.clear();
        ivRecord.setImageResource(R.drawable.ic_record_stop);
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
        chronometer.setVisibility(View.VISIBLE);


    }

    private void stopRecording() {
        // Saving happens only when a recording was actually active, so a stop without a start
        // writes nothing.
        if (isRecording) {
            isRecording = false;
            ivRecord.setImageResource(R.drawable.ic_record_start);
            chronometer.stop();
            chronometer.setVisibility(View.GONE);

            // 保存录制的数据到文件，并进行转换
            saveDataToFileAndConvert();
        }
    }

    // 保存录制的数据到文件，并进行转换
    private void saveDataToFileAndConvert() {
        // 保存数据到文件并转换为 MP4
        try {
            // The temporary file has a fixed name in the app-specific external directory, so each
            // recording overwrites the previous raw data.
            File tempFile = new File(getExternalFilesDir(null), "temp_video_data.h265");
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                for (byte[] data : recordedData) {
                    if (data != null && data.length > 0) {
                        fos.write(data); // 确保每帧数据都有内容
                    }
                }
            }

            // 调试代码
            Log.d("FileSave", "File saved successfully at: " + tempFile.getAbsolutePath());

            // 使用 FFmpeg 执行转换
            String fileName = "recording_" + System.currentTimeMillis() + ".mp4";
            String filePath = new File(getExternalFilesDir(null), fileName).getAbsolutePath();
            // The output name carries a millisecond timestamp, so separate conversions do not
            // overwrite each other's MP4. Only the raw input file is shared.
            String ffmpegCommand = "-i " + tempFile.getAbsolutePath() + " -c:v mpeg4 -preset fast -crf 23 " + filePath;

            // FFmpeg runs asynchronously. The callback's Toasts go through runOnUiThread, so they
            // work on whichever thread delivers the result.
            FFmpeg.executeAsync(ffmpegCommand, (executionId, returnCode) -> {
                // A return code of 0 means the conversion succeeded, and only then is the MP4
                // copied into the shared collection.
                if (returnCode == 0) { // 转换成功
                    Log.d("FFmpeg", "Conversion successful: " + filePath);
                    saveVideoToGallery(filePath);
                } else {
                    Log.e("FFmpeg", "Conversion failed with return code: " + returnCode);
                    runOnUiThread(() -> Toast.makeText(this, "视频保存失败", Toast.LENGTH_SHORT).show());
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
            // Reached if writing the raw file fails. The Toast shows on the thread that called
            // stopRecording, the UI thread for the record button.
            Toast.makeText(this, "保存数据时出错", Toast.LENGTH_SHORT).show();
        }
    }




    // 将视频保存到相册
    private void saveVideoToGallery(String filePath) {
        // Copies the converted MP4 into the shared Movies/SmartStable collection through
        // MediaStore. The converted file stays in the app-specific directory.
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "video_" + System.currentTimeMillis() + ".mp4");
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/SmartStable");

        try {
            Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            // The try-with-resources closes both streams even when copying throws.
            try (OutputStream outputStream = resolver.openOutputStream(uri);
                 FileInputStream inputStream = new FileInputStream(new File(filePath))) {
                if (outputStream != null) {
                    // The copy runs in 1 KB chunks until read returns -1. Example: a 2,500-byte
                    // file is written as 1024, 1024 and 452 bytes.
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    // 通知系统媒体库更新
                    MediaScannerConnection.scanFile(this, new String[]{filePath}, null, null);
                    runOnUiThread(() -> Toast.makeText(this, "视频已保存到相册", Toast.LENGTH_SHORT).show());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            runOnUiThread(() -> Toast.makeText(this, "保存视频时出错", Toast.LENGTH_SHORT).show());
        }
    }
}
