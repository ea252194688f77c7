/*
 * Collects static helpers for an Android app: device and storage queries, file-name and string
 * parsing, view styling and window modes, media-store lookups for sharing, toasts, status-bar and
 * screen-cutout detection, and time and number conversions. Most methods stand alone and keep no
 * state; the single static Toast is the only shared state that changes, so that each new message
 * cancels the one before it. Several lookups try alternatives in order and give 0, false or null
 * when a source yields nothing, for example the status-bar height chain and the cutout checks.
 * Sharing goes through the two content-URI helpers, which add a row to the media database when the
 * file has none.
 */
package com.brasalia.stg.aipn.lgUtil;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.cydarex.smartstable.MainApplication;
import com.cydarex.smartstable.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class lgUtil {

    /**
     * Log tag used by every Log call here except the one in lgShowByteArray, which uses its own
     * fixed tag.
     */
    private static final String TAG = "mykj/stg/aipn/lgUtil";

    /**
     * Index into the volume path array read by getStoragePath. getStorageInfo and getDeviceInfo
     * pass the literal 0 and 1 instead of these constants.
     */
    public static final int INTERNAL_STORAGE = 0;
    public static final int EXTERNAL_STORAGE = 1;
    /**
     * Suffix added to a video's full file name by createVideoThumb to name its thumbnail, so
     * "a.mp4" gets "a.mp4.pic".
     */
    public static final String PICSTR = ".pic";
    //vivo机型虚拟导航条模式
    public static final int VIVO_FILLET=0x00000008;//vivo圆角

    public static final int VIVO_NOTCH=0x00000020;//vivo刘海

    private static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    /**
     * The one Toast that lgShowMsg and lgMsgCancel share. Replacing it cancels the toast on
     * screen, so messages don't queue up.
     */
    private static Toast mToast = null;

    /**
     * 判断设备是否是pad
     * @param context
     * @return
     */
    public static boolean isPad(Context context){
        // The masked size values rise in order SMALL < NORMAL < LARGE < XLARGE, so this comparison
        // counts both large and extra-large screens as a pad.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * 获取系统商产
     */
    public static String getDevManufacturer(){
        return Build.MANUFACTURER;
    }

    /**
     * 获取系统出品方
     */
    public static String getDevProduct(){
        return Build.PRODUCT;
    }

    /**
     * 获取手机品牌
     */
    public static String getDevBrand(){
        return Build.BRAND;
    }

    /**
     * 获取Cpu架构
     */
    public static String getDevCpu(){
        return Build.CPU_ABI;
    }

    /**
     * 获取CPU架构2
     */
    public static String getDevCpu2(){
        return Build.CPU_ABI2;
    }

    /**
     * 获取系统型号
     */
    public static String getDevModel(){
        return Build.MODEL;
    }

    /**
     * 获取系统主版
     */
    public static String getDevBoard(){
        return Build.BOARD;
    }

    /**
     * 获取系统设备
     */
    public static String getDevDevice(){
        return Build.DEVICE;
    }

    /**
     * 获取系统显示码
     */
    public static String getDevDisplay(){
        return Build.DISPLAY;
    }

    /**
     * 获取硬件序列
     */
    public static String getDevSerial(){
        return Build.SERIAL;
    }

    /**
     * 获取设备Host信息
     */
    public static String getDevHost(){
        return Build.HOST;
    }

    /**
     * 系统版本值
     */
    public static String getDevSysVersion(){
        return Build.VERSION.RELEASE;
    }

    /**
     * 系统语言
     */
    public static String getDevLanguage(){
        // Reads the default locale at call time, so the result follows a locale change, for
        // example "zh" or "en".
        Locale locale = Locale.getDefault();
        return locale.getLanguage();
    }

    /**
     * 判断是否有SDCard
     */
    public static boolean isSdCarMount(){
        // Checks only the primary external storage state. It does not check the volume that
        // getStoragePath picks.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 获取存储根目录
     *
     * @param context
     * @param storageType
     * @return
     */
    public static String getStoragePath(Context context, int storageType) {
        StorageManager storageManager = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);
        String saveFilePath = null;

        try {
            // getVolumePaths is looked up by reflection, so any failure (no such method, no
            // access, or a null from invoke) lands in the catch and the result stays null.
            Method m1 = storageManager.getClass().getMethod("getVolumePaths");
            String[] volumeList = (String[]) m1.invoke(storageManager);
            //下标0为内置存储,下标1为外置存储
            if (volumeList.length > storageType) {
                saveFilePath = volumeList[storageType];
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return saveFilePath;
    }

    /**
     * 获取存储空间信息
     * @param context
     * @param storageType ，
     *                    /0 = INTERNAL_STORAGE，内置卡
     *                ，/1 = EXTERNAL_STORAGE，外置卡
     * @return
     */
    public static String getStorageInfo(Context context, int storageType) {
        String retinfo = "无外置SD卡";

        String sCardPath = getStoragePath(context, storageType);

        // Falls back to the default text when the primary storage isn't mounted or no path exists
        // for the requested index.
        if (isSdCarMount() && sCardPath != null && !TextUtils.isEmpty(sCardPath)) {
            File path = new File(sCardPath);
            android.os.StatFs sf = new android.os.StatFs(path.getPath());
            long blockSize = sf.getBlockSizeLong();
            long blockCount = sf.getBlockCountLong();
            long availCount = sf.getAvailableBlocksLong();
            // Sizes are block count times block size. For example, 1000 free blocks of 4096 bytes
            // gives 4,096,000 bytes, which Formatter turns into a short unit string for the
            // context's locale.
            retinfo = String.format(
                    Locale.ENGLISH,
                    "可用/总共:%s/%s",
                    Formatter.formatFileSize(context, availCount*blockSize),
                    Formatter.formatFileSize(context, blockCount*blockSize));
        }

        return retinfo;
    }

    /**
     * 获取内存信息
     */
    public static String getRAMInfo(Context con) {
        // availMem and totalMem come from a single getMemoryInfo snapshot, so the two numbers are
        // consistent with each other.
        ActivityManager am = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(outInfo);
        long availMem = outInfo.availMem;
        long totalMem = outInfo.totalMem;
        return String.format(
                Locale.ENGLISH,
                "可用/总共:%s/%s",
                Formatter.formatFileSize(con, availMem),
                Formatter.formatFileSize(con, totalMem));
    }

    /**
     * 显示手机设置信息
     */
    public static void lgShowDevInFo(Context context) {
        // Every line is logged at warning level under TAG. The app version is a fixed text, not
        // read from the package.
        Log.w(TAG, "手机主板: " + getDevBoard() );
        Log.w(TAG, "硬件序列: " + getDevSerial() );
        Log.w(TAG, "系统语言: " + getDevLanguage() );
        Log.w(TAG, "产品名称: " + getDevProduct() );
        Log.w(TAG, "设备驱动: " + getDevDevice() );
        Log.w(TAG, "厂商名称: " + getDevManufacturer() );
        Log.w(TAG, "手机品牌: " + getDevBrand() );
        Log.w(TAG, "手机型号: " + getDevModel() );
        Log.w(TAG, "SDK版本: " + getDevSDK() );
        Log.w(TAG, "系统版本: " + getDevSysVersion() );
        Log.w(TAG, "内置存储: " + getStorageInfo(context, 0));
        Log.w(TAG, "外置存储: " + getStorageInfo(context, 1));
        Log.w(TAG, "ARM信息: " + getRAMInfo(context) );
        Log.w(TAG, "APP版本: " + "v(-1)");
    }

    /**
     * @return 多行字符串内容
     */
    public static String getDeviceInfo(Context context) {

        // The app name comes from MainApplication.appContext rather than the passed context, so
        // that static field must be set before this is called.
        StringBuffer sb = new StringBuffer();
        sb.append("\n" + "内置存储:" + getStorageInfo(context, 0));
        sb.append("\n" + "ARM信息:" + getRAMInfo(context));

        sb.append("\n" + "系统语言:" + getDevLanguage());
        sb.append("\n" + "手机品牌:" + Build.BRAND);
        sb.append("\n" + "手机型号:" + Build.MODEL);

        sb.append("\n" + "Cpu架构2:" + Build.CPU_ABI2);
        sb.append("\n" + "Cpu架构:" + Build.CPU_ABI);

        sb.append("\n" + "系统版本:" + getDevSysVersion());
        sb.append("\n" + "SDK版本:" + getDevSDK());

        sb.append("\n" + "APP名称:" + MainApplication.appContext.getString(R.string.app_name));
        sb.append("\n" + "APP包名:" + context.getPackageName());
        sb.append("\n" + "APP版本:" + "v(-1)");
        sb.append("\n" + "++++++++++++++++++++++++++++++\n");
        return sb.toString();
    }

    /**
     * 是否主线程
     */
    public static boolean isMainThread(){
        // A thread without a Looper has a null myLooper(), so it reports false here, as does any
        // non-main thread with its own Looper.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * 取得路径中的扩展名
     * @param fileName
     * @return
     */
    public static String getExtensionName(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            // Uses the last dot, so "a.b.mp4" gives "mp4".
            int i = fileName.lastIndexOf('.');

            // A name with no dot, or a trailing dot, falls through and returns the whole name
            // unchanged. For example, "video." returns "video.".
            if ((i >-1) && (i < (fileName.length() - 1))) {
                return fileName.substring(i + 1);
            }
        }
        return fileName;
    }

    /**
     * 获取文件扩展类型,类似 "mp4"
     * @param fName 文件名
     * @return 成功返回字符串，失败返回null
     */
    public static String getFileType(String fName){
        String[] result = null;
        String fileType = null;

        if(fName != null && !fName.equals("")) {
            // split drops trailing empty strings, so "." yields an empty array and the method
            // returns null. A name with no dot yields a one-element array and returns the whole
            // name.
            result = fName.split("\\.");
        }

        if(result!=null && result.length>0){
            fileType = result[result.length-1];
        }
        return fileType;
    }

    /**
     * 检查文件扩展类型,类似 "mp4","jpg", "jfif"
     * @param fName 文件名
     * @param fType 要认证的后缀名
     * @return 成功 true，失败 false
     */
    public static boolean checkFType(String fName,String... fType ){
        // Matching is case-insensitive against each allowed suffix. For example, "A.JPG" with
        // ("jpg", "png") returns true. A null or empty suffix list returns false.
        String fileType = getFileType(fName);
        boolean isSuccess = false;

        if(fileType != null && !fileType.equals("") && fType!=null && fType.length!=0) {
            for (String ft : fType) {
                if (fileType.equalsIgnoreCase(ft)) {
                    isSuccess = true;
                    break;
                }
            }
        }
        return isSuccess;
    }

    /**
     * 为参照路径增加目录名称
     *
     * @param referPath ,参照的路径
     * @param fileName 目录对象，不含路径
     * @return
     */
    public static String getFolderPath(String referPath, String fileName) {
        //如果referPath为空
        if (TextUtils.isEmpty(referPath)) {
            return fileName;
        }

        // Takes the last character of referPath to decide whether a separator is needed. "/sdcard"
        // + "a" and "/sdcard/" + "a" both give "/sdcard/a".
        String str1 = referPath.substring(referPath.length() - 1, referPath.length());
        String str2 = referPath + "/" + fileName;

        if (str1.equals("/")) {
            return referPath+fileName;
        } else {
            return str2;
        }
    }

    /**
     * 判断字符串是否匹配正则表达式
     * @param
     * @return 0表示不是，1表示是，-1表是有异常
     */
    public static int checkPattern(String patternStr, String text){
        // Empty input is reported as -1, the same code as an invalid pattern, so callers can't
        // tell the two apart.
        if(TextUtils.isEmpty(patternStr)||TextUtils.isEmpty(text)){
            return -1;
        }
        try {
            // Pattern.matches needs the whole text to match. For example, "\\d+" against "12a"
            // gives 0, not 1.
            boolean b = Pattern.matches(patternStr,text);
            return b?1:0;
        }catch (Exception e){
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 创建视频文件缩略图
     * @param videoFileName
     */
    public static boolean createVideoThumb(String videoFileName){
        // A null bitmap (unreadable file or no frame) returns false before any file is created.
        Bitmap vBmp=ThumbnailUtils.createVideoThumbnail(videoFileName, MediaStore.Video.Thumbnails.MINI_KIND);
        if (vBmp==null){
            return false;
        }
        //构造图片全名
        String bmpName=videoFileName + PICSTR;
        File f = new File(bmpName);
        FileOutputStream fOut = null;

        try {
            // createNewFile is harmless when the file already exists; the stream below truncates
            // and overwrites it.
            f.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "CreateThumb: " + "创建失败：" + f.getPath());
            return false;
        }

        try {
            fOut = new FileOutputStream(f);
            // PNG is lossless, so the quality value 100 has no effect here. The thumbnail is
            // written as PNG data even though its suffix is ".pic".
            vBmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            Log.d(TAG, "创建缩略图：" + f.getPath());

        } catch (FileNotFoundException e) {
            return false;
        }

        // Once the stream is open, a failure here returns false but leaves the written file on
        // disk; the stream is closed either way.
        try (FileOutputStream out = fOut) {
            out.flush();
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    //注意参数单位都为像素
    public static void setViewFLayout(float content_padding_left, float content_padding_top, float main_width, float main_height, View view){
        if (view==null){
            return;
        }
        // Sizes and margins are cast from float to int, which drops the fraction. For example,
        // 120.9 px becomes 120. Only the left and top margins are set.
        FrameLayout.LayoutParams layout=new FrameLayout.LayoutParams((int)main_width,(int)main_height);
        layout.setMargins((int)content_padding_left,(int)content_padding_top,0,0);
        view.setLayoutParams(layout);
    }

    //注意注意参数单位都为像素
    public static void setViewLLayout(float content_padding_left, float content_padding_top, float main_width, float main_height, View view){
        if (view==null){
            return;
        }
        LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams((int)main_width,(int)main_height);
        layout.setMargins((int)content_padding_left,(int)content_padding_top,0,0);
        view.setLayoutParams(layout);
    }

    //注意参数单位都为像素
    public static void setViewALLayout(float content_padding_left, float content_padding_top, float main_width, float main_height, View view){
        if (view==null){
            return;
        }

        // AbsListView.LayoutParams carries only width and height, so list items get their size but
        // no margins.
        AbsListView.LayoutParams layout=new AbsListView.LayoutParams((int)main_width,(int)main_height);
        view.setLayoutParams(layout);
    }

    //注意注意参数单位都为像素
    public static void setViewSLayout(float content_padding_left, float content_padding_top, float main_width, float main_height, View view){
        if (view==null){
            return;
        }
        FrameLayout.LayoutParams layout=new FrameLayout.LayoutParams((int)main_width,(int)main_height);
        layout.setMargins((int)content_padding_left,(int)content_padding_top,0,0);
        view.setLayoutParams(layout);
    }

    public static void setRadius(int SolidColor, int strokeWidth, int strokeColor, float radius, View view){
        if (view==null){
            return;
        }

        GradientDrawable background = new GradientDrawable();//创建drawable
        background.setColor(SolidColor);//填充色

        // One radius is used for all four corners of the background. The outline below clips the
        // view with the same radius.
        background.setCornerRadius(radius);   //设置长方形的四个角的弧度
        background.setStroke(strokeWidth, strokeColor);//设置边框宽度和颜色

        view.setBackground(background);

        // The outline is computed from the view's size each time the outline is asked for, so it
        // follows later size changes. Clipping to it also rounds the view's content, not just its
        // background.
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius );
            }

        });
        view.setClipToOutline(true);
    }

    //带边框的圆形
    public static Drawable createRoundImageWithBorder(Context context, Bitmap img) {

        int borderwidth = 20;
        // The output is a square whose side is the shorter image side plus the border. For a
        // 100x80 image, len is 80 and the canvas is 100x100.
        int len = Math.min(img.getWidth(), img.getHeight());
        // 圆形图片宽高
        int cx = len+borderwidth;
        int cy = len+borderwidth;
        Bitmap output = Bitmap.createBitmap(cx, cy, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        // Centers the source image. In the 100x80 example it is drawn at (0, 10), and for a very
        // non-square image the longer side overflows and is cut off by the canvas.
        canvas.drawBitmap(img, (cx-img.getWidth())/2, (cy-img.getHeight())/2, null);

        Paint paint = new Paint();
        //设置画笔类型。STROKE(画圆圈)  FILL(填充实心)
        paint.setStyle(Paint.Style.STROKE);
        //圆形边框宽度
        paint.setStrokeWidth(borderwidth);
        paint.setColor(0xFFFFFFFF);
        //参数（圆心x坐标，圆心y坐标，半径，画笔）
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getWidth() / 2, cx/2, paint);

        RoundedBitmapDrawable rbd = RoundedBitmapDrawableFactory.create(context.getResources(), output);
        rbd.setGravity(Gravity.CENTER);
        // setCircular crops the drawable to a circle inscribed in the bitmap, which hides the
        // square corners outside the white ring.
        rbd.setCircular(true);
        return rbd;
    }

    /**
     * radii uses GradientDrawable's layout: eight values, an x and y radius pair per corner,
     * starting top-left and going clockwise. Unlike the other overload, this one sets no outline,
     * so content isn't clipped.
     */
    public static void setRadius(int SolidColor, int strokeWidth, int strokeColor, float[] radii, View view) {
        if (view==null){
            return;
        }

        GradientDrawable background = new GradientDrawable();//创建drawable
        background.setColor(SolidColor);//填充色

        background.setCornerRadii(radii);   //设置长方形的四个角的弧度
        background.setStroke(strokeWidth, strokeColor);//设置边框宽度和颜色

        view.setBackground(background);
    }

    public static void setViewClickBg(Context context, View view, int drawRid, int drawPid) {
        // A resource id of 0 means the call is skipped. A negative id gives a null drawable for
        // that state instead.
        if (context==null||view==null||drawRid==0||drawPid==0){
            return;
        }

        StateListDrawable bgselector = new StateListDrawable();
        Drawable draR = drawRid < 0 ? null : context.getResources().getDrawable(drawRid);//默认释放图片
        Drawable draP = drawPid < 0 ? null : context.getResources().getDrawable(drawPid);//按下图片
        // StateListDrawable uses the first state set that matches, so the pressed state must come
        // before the plain enabled state. The empty set last is the catch-all, which covers
        // disabled views.
        bgselector.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
                draP);
        bgselector.addState(new int[]{android.R.attr.state_enabled}, draR);
        bgselector.addState(new int[]{}, draR);
        view.setBackground(bgselector);
    }

    public static void setTextClickClr(Context context, TextView textView, int drawRClr, int drawPClr){
        if (context==null||textView==null){
            return;
        }
        // Colors are listed in the same order as the state sets below: pressed-and-enabled, then
        // enabled, then the empty catch-all. A disabled view therefore shows the released color.
        int choice[] = new int[]{drawPClr, drawRClr, drawRClr};//按下颜色, 默认释放颜色
        int choice2[][] = new int[][]{
                {android.R.attr.state_pressed, android.R.attr.state_enabled},
                {android.R.attr.state_enabled},
                {}};
        ColorStateList colorList = new ColorStateList(choice2, choice);
        textView.setTextColor(colorList);
    }

    public static float RefitText(CharSequence text,TextPaint textPaint){
        // Returns the width in pixels that the text needs on one line with this paint, without
        // wrapping.
        return Layout.getDesiredWidth(text, textPaint);
    }

    public static float RefitText(String text, EditText editText){
        //getPaint()获取画笔
        if (editText==null){
            return 0;
        }
        // Measures the given text with the EditText's current paint, so text size and typeface
        // apply. Null text would throw.
        return editText.getPaint().measureText(text);
    }

    public static float RefitText(TextView textView){
        //getPaint()获取画笔
        if (textView==null){
            return 0;
        }
        return textView.getPaint().measureText(textView.getText().toString());
    }

    public static void setAttributes(Activity context, boolean show){
        // show=true leaves full screen but lets content draw under a transparent status bar.
        // show=false turns on full screen with no layout limits. The navigation bar is set to
        // black in both cases.
        Window window = context.getWindow();

        //非全面屏
        if(show) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Cutout mode needs API 28. SHORT_EDGES lets the window extend into the cutout along
            // the short edges.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            window.setAttributes(params);
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            // LAYOUT_FULLSCREEN with LAYOUT_STABLE makes the content lay out behind the status
            // bar. That is why the status bar color is made transparent next.
            context.getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            context.getWindow().setStatusBarColor(Color.TRANSPARENT);

        }else{
            WindowManager.LayoutParams params = window.getAttributes();
            params.flags |=(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setAttributes(params);
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        }
        window.setNavigationBarColor(Color.BLACK);
    }

    /**
     * Same window flags as setAttributes with the meaning of show reversed: true turns full screen
     * on. It doesn't touch the cutout mode, system UI flags or bar colors.
     */
    public static void SetAttributes1(Activity context, boolean show){
        Window window = context.getWindow();
        //全屏
        if(show) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.flags |=(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setAttributes(params);
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }else{
            WindowManager.LayoutParams params = window.getAttributes();
            params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setAttributes(params);
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /*隐藏标题栏、状态栏和导航栏
    * context 窗体*/
    public void openFullScreenModel(Activity context) {
        // requestWindowFeature must run before the Activity's content view is set, or the platform
        // throws. This method is an instance method, so a lgUtil object is needed to call it.
        context.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            //允许内容延伸到刘海区域
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        context.getWindow().setAttributes(lp);

        int visibility = context.getWindow().getDecorView()
                .getSystemUiVisibility();

        // HIDE_NAVIGATION without an immersive flag is cleared by the system on the first user
        // touch, and the navigation bar comes back.
        visibility = visibility | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

                | View.SYSTEM_UI_FLAG_FULLSCREEN // 隐藏状态栏

                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        context.getWindow().getDecorView()
                .setSystemUiVisibility(visibility);
    }

    /**
     * 取得系统图库中的URI路径
     *
     * @param context ,
     * @param videoFileName
     * @return
     */
    public static Uri getPathOfSystem(Context context,String videoFileName){
        // An empty or null name returns null without querying the media store.
        if (context==null||videoFileName==null ||videoFileName.equals("")){
            return null;
        }
        Uri videoUri = null;
        // getVideoContentUri inserts a row when none matches, so the external table is tried only
        // when the internal call returns null: the file is missing or the insert gave no URI.
        videoUri = getVideoContentUri(context, videoFileName, MediaStore.Video.Media.INTERNAL_CONTENT_URI);
        if (videoUri == null) {
            videoUri = getVideoContentUri(context, videoFileName, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        }
        return videoUri;
    }

    /**
     * 将图片插入到系统图库中
     *
     * @param context ,
     * @param imageName
     * @return 成功返回图库中的URL,失败返回null
     */
    public static String insertImageToSystem(Context context,String imageName) {
        String url = null;
        try {
            // insertImage copies the image into the media store and uses the same path string as
            // the title and the description. Only FileNotFoundException is caught here.
            url = MediaStore.Images.Media.insertImage(context.getContentResolver(),
                    imageName, imageName, imageName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return url;
    }

    /** 分享视频
     *
     * @param context
     * @param videoFileName
     * @param shareText
     */
    public static void ShareVideos(Context context, String videoFileName, String shareText) {
        if (context==null||videoFileName==null ){
            return;
        }

        Uri videoUri = getPathOfSystem(context, videoFileName);
        if (videoUri == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        // CLEAR_TOP and SINGLE_TOP are replaced by setFlags. The URI grant flags are then added on
        // top so the receiving app can open the stream.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, videoUri);
        // The chooser lets the user pick the target app, and shareText becomes its title.
        context.startActivity(Intent.createChooser(intent, shareText));
    }

    /** 分享图片
     *
     * @param mContext
     * @param imageList
     * @param shareText
     */
    public static void ShareImages(Context mContext, ArrayList<String> imageList, String shareText) {

        Intent shareIntent = new Intent();
        ArrayList<Uri> imageUris = new ArrayList<>();
        // Each image is looked up in the external table first, then the internal one. Images that
        // resolve to no URI are skipped, so the chooser may open with fewer images, or none.
        for (String imageName : imageList){
            Uri imageUri = null;
            imageUri = getImageContentUri(mContext, imageName, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (imageUri == null) {
                imageUri = getImageContentUri(mContext, imageName, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            }
            if (imageUri == null) {
                continue;
            }
            imageUris.add(imageUri);
        }
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("image/*");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        mContext.startActivity(Intent.createChooser(shareIntent, shareText));
    }

    /** 分享文件(只输出参数)
     *
     * @param context
     * @param filePath
     * @param shareText
     */
    public static void ShareFile(Context context, String filePath , String shareText) {
        // Only prints the arguments to standard output. No intent is sent.
        System.out.println(String.format("ShareFile( path: %s, title: %s)..", filePath, shareText));
    }

    public static void scanFile(Context context,String path){
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(path)));
        context.sendBroadcast(intent);
    }

    // 将Video 流文件转换成一个Uri类型变量:
    public static Uri getVideoContentUri(Context context, String path, Uri uri) {
        if(context==null||path==null||path.equals("")||uri==null){
            return null;
        }
        File file=new File(path);
        if(!file.exists()){
            return null;
        }
        String filePath = file.getAbsolutePath();
        // The query selects rows whose DATA column equals the absolute path and asks only for
        // their _ID.
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Video.Media._ID},
                MediaStore.Video.Media.DATA + "=?",
                new String[]{filePath}, null);
        // The MediaStore row is matched on its absolute DATA path. When no row exists, a new one
        // is inserted with only DATA set, so calling this adds to the media database.
        if (cursor != null && cursor.moveToFirst()) {
            // The first matching row's id is appended to the table URI, giving a content URI such
            // as <table>/42.
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
            cursor.close();
            return Uri.withAppendedPath(uri, "" + id);
        } else {
            if (cursor != null) cursor.close();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, filePath);
            return context.getContentResolver().insert(uri, values);
        }
    }

    private static Uri getImageContentUri(Context context,String path, Uri uri) {
        // Unlike the video variant, this one doesn't check uri for null before querying.
        if(context==null||path==null||path.equals("")){
            return null;
        }
        File file=new File(path);
        if(!file.exists()){
            return null;
        }
        String filePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=?",
                new String[]{filePath}, null);
        // Same lookup-or-insert flow as getVideoContentUri: a matching row gives its id-based URI,
        // otherwise a new row with only DATA is inserted and its URI returned.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            cursor.close();
            return Uri.withAppendedPath(uri, "" + id);
        } else {
            if (cursor != null) cursor.close();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            return context.getContentResolver().insert(uri, values);
        }
    }

    /**
     * 取消显示Toast消息.
     *
     */
    public static void lgMsgCancel() {
        // Setting the field to null after cancel lets a later lgShowMsg skip the cancel step.
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    /**
     * 显示Toast消息.
     *
     */
    public static void lgShowMsg(Context context, String infoText) {
        // Empty messages are ignored, so they don't cancel a toast already on screen.
        if (context == null || infoText == null || infoText.equals("")) {
            return;
        }
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        // Toast.makeText needs a thread with a Looper, normally the main thread.
        mToast = Toast.makeText(context, infoText, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /*
     * 取得状态栏的高度
     */
    public static float getBarHeight(Context context){
        // Tries three sources in order and moves on while the result is 0 or less: the framework
        // dimension by name, then the same dimension by reflection, then a 20 dp estimate. The
        // last step always gives a positive value for a positive density.
        float rBarHeight = getStatusBarHeight1(context);
        if (rBarHeight <= 0){
            rBarHeight = getStatusBarHeight2(context);
        }
        if (rBarHeight <= 0){
            rBarHeight = getStatusBarHeight3(context);
        }
        return rBarHeight;
    }

    /**
     * 取得通知栏高度(直接)
     */
    public static int getStatusBarHeight1(Context context) {
        int rHeight = 0;
        // getIdentifier returns 0 when the name isn't found, which makes this method return 0 and
        // hands off to the next source.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {

            rHeight = context.getResources().getDimensionPixelSize(resourceId);

            return rHeight;
        }
        return 0;
    }

    /**
     * 取得通知栏高度(间接)
     */
    public static int getStatusBarHeight2(Context context) {
        int rHeight = 0;
        Class<?> c = null;
        Object obj = null;
        java.lang.reflect.Field field = null;
        int x = 0;
        try {
            // Reads the framework's internal resource id by reflection. Any failure, including a
            // missing class or field, is caught and leaves 0.
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            // The field holds a resource id, not a size. getDimensionPixelSize then turns that id
            // into pixels for this context.
            x = Integer.parseInt(field.get(obj).toString());
            rHeight = context.getResources().getDimensionPixelSize(x);

        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return rHeight;
    }

    /**
     * 取得通知栏高度(传统)
     */
    public static float getStatusBarHeight3(Context context){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float logicalDensity = metrics.density;
        // 20 dp rounded up to whole pixels. For example, density 2.75 gives ceil(55.0) = 55, and
        // density 1.5 gives 30.
        float rHeight = (float) Math.ceil(20 * logicalDensity);
        return rHeight;
    }

    public static Resources getResources(Context context){
        // Uses the application context, so the resources follow the app's configuration, not an
        // Activity's override.
        Context c = context.getApplicationContext();
        return c.getResources();
    }

    public static String getString(Context context,int id){
        Resources resources = lgUtil.getResources(context);
        return resources.getString(id);
    }

    public static int getColor(Context context,int id){
        return ContextCompat.getColor(context, id);
    }

    public static float getDimension(Activity activity,int id){
        // Returns the raw scaled size, so a dimension may be fractional. getDimensionPixelSize
        // below rounds to whole pixels and returns the int as a float.
        return activity.getResources().getDimension(id);
    }

    public static float getDimensionPixelSize(Activity activity,int id){
        Resources resources = activity.getResources();
        return resources.getDimensionPixelSize(id);
    }

    public static ColorStateList getColorStateList(Context context,int id) {
        Resources resources = lgUtil.getResources(context);
        // Resources come from the application context, but colors are resolved against the passed
        // context's theme.
        return resources.getColorStateList(id,context.getTheme());
    }

    public static Drawable getDrawable(Context context, int id) {
        return ContextCompat.getDrawable(context,id);
    }

    public static void SaveBitmap(Bitmap img,String fullPath){
        if (img==null||fullPath==null){
            return;
        }
        File picFile = new File(fullPath);
        // The old file is removed first so a failed write leaves no stale image behind. The
        // compress result and any exception are not reported to the caller; the stream is closed
        // either way.
        if (picFile.exists()) {

            // The delete result is not checked. If the delete fails, FileOutputStream still
            // truncates the file when it opens it.
            picFile.delete();
        }

        try (OutputStream outputStream = new FileOutputStream(picFile)) {
            // Always writes JPEG at quality 100, whatever the file's extension.
            img.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 显示byte[]
     *
     * @param bytes  byte[] @param showHex 是否显示成 十六进制:HEX,还是 十进制:DEC
     * @param byteMax 最大输出数量
     *
     * @return 返回显示lgLog的字符串
     */
    public static String lgShowByteArray(String tag, boolean showHex, byte[] bytes,int byteMax) {

        if (bytes == null || byteMax<=0) return "";
        // At most 100 bytes are formatted, whatever byteMax is. byteMax only lowers the count that
        // is considered. For example, 300 bytes with byteMax 500 shows the first 100, a header of
        // [100/300], and a note about 200 more.
        int showMax = 100;
        int realSize = Math.min(bytes.length,byteMax);//真实总数量
        int buffLen = Math.min(showMax, realSize);//输出缓冲区
        String retString = "[" + buffLen + "/" + bytes.length + "] " + (showHex ? "HEX" : "DEC") + "->{ ";
        // For a Byte argument, %x prints the unsigned value, so -1 shows as "ff". %-3d prints it
        // signed, as "-1 ".
        final String format = showHex ? "%02x " : "%-3d ";
        for (int i = 0; i < buffLen; i++) {
            retString += String.format(Locale.ENGLISH, format, bytes[i]);
        }
        if (buffLen < realSize) {
            retString += " ...(还有" + (realSize-buffLen) + "个字节没显示) ";
        }
        retString += "}";

        // A null tag skips logging, but the string is still returned.
        if (tag != null) {
            Log.i("lgShowByteArray", tag + " " + retString);
        }

        return retString;
    }
    /**
     * 时戳转换成字符串
     *
     * @param mode ,格式，类似"yyyy-MM-dd HH:mm:ss.SSS"
     * @param time ,时戳
     * @return
     */
    public static String TimeLong2Str(String mode, long time) {

        Date mDate = new Date(time);

        try {
            // An empty pattern falls back to seconds precision. An invalid pattern makes the
            // SimpleDateFormat constructor throw, which gives null.
            if (TextUtils.isEmpty(mode)) {
                mode = "yyyy-MM-dd HH:mm:ss";
            }
            // A new formatter is made on each call and formats in the default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat(mode, Locale.ENGLISH);
            return sdf.format(mDate);
        } catch (Exception e) {
            Log.e(TAG, "TimeLong2Str: " + "转换失败,可能'format'参数(" + mode + ")不对! 正确格式如:yyyy-MM-dd HH:mm:ss");
            return null;
        }
    }

    /**
     * 字符串转换成时戳
     *
     * @param mode ,格式，类似"yyyy-MM-dd HH:mm:ss.SSS"
     * @param time ,时间字符串
     * @return
     */
    public static long TimeStr2Long(String mode, String time) {
        // Empty input and parse failures both return 0, the same value as the epoch, so 0 can't
        // show an error. Text that doesn't fit the pattern makes parse throw ParseException, which
        // is caught here.
        if (!TextUtils.isEmpty(mode) && !TextUtils.isEmpty(time)) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(mode, Locale.ENGLISH);
                Date date = format.parse(time);
                return date.getTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    //安全转换成double
    public static double str2Double(String str) {
        return str2Double(str, 0);
    }
    /**
     * Any parse failure keeps def_value. For example, "3.5" gives 3.5 and "abc" gives def_value.
     * Surrounding spaces are tolerated by Double.parseDouble.
     */
    public static double str2Double(String str, double def_value) {

        double r = def_value;

        try {
            if (!TextUtils.isEmpty(str)) {
                r = Double.parseDouble(str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }

    //安全转换成long
    public static long str2Long(String str, long def_value) {

        // Any failure keeps def_value, including overflow past the long range and a value with
        // spaces, since Long.parseLong doesn't trim.
        long r = def_value;

        try {
            if (!TextUtils.isEmpty(str)) {
                r = Long.parseLong(str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * 把文件长度转换成友好的字符串 B, KB, MB, GB, TB
     * 最多保留1位小数
     *
     * @param size
     * @return
     */
    public static String getSizeStr(long size) {

        if (size <= 0) {
            return "0";
        }

        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int digitGroups = 0;

        // The unit index is floor(log base 1024 of size). For example, 1536 gives 1.06, so index 1
        // and 1536 / 1024 = 1.5, shown as "1.5 KB". Exactly 1024 gives "1 KB".
        digitGroups = (int) (Math.log10(size) / Math.log10(1024));

        // Sizes of 1024^5 bytes or more give index 5 or 6 and return "?", since there is no unit
        // past TB.
        if (digitGroups < 0 || digitGroups > 4) {
            return "?";
        }

        // "#,##0.#" keeps at most one decimal, adds grouping separators, and follows the default
        // locale's symbols.
        DecimalFormat df = new DecimalFormat("#,##0.#");
        double resultSize = size / Math.pow(1024, digitGroups);

        return df.format(resultSize) + " " + units[digitGroups];
    }
    /**
     * 将 byte[] 的指定部分组成一个 long 值（范围0~0xffff_ffff_ffff_ffff）(注意，如果[offset]过大,最小就是0)
     *
     * @param buff        @param offset    从第几个字节开始读取，0为读第1个字节（数组下标）
     * @param readByteNum 需要读取的字节数,最大8
     * @return 读取后返回的 long 值（0~0xFFFFFFFFFFFFFFFF）
     */
    public static long Bytes2Long(byte[] buff, int offset, int readByteNum) {

        long ret = 0; //最终返回的值

        if (buff != null && offset >= 0 && buff.length > offset) {

            // Reading stops at the end of the array. readByteNum of 0 or less reads nothing and
            // returns 0.
            int maxRead = Math.min(buff.length, offset + readByteNum);

            for (int i = offset; i < maxRead; i++) {
                // Bytes are read big-endian, the first byte being most significant. For example,
                // {0x01,0x02,0x03} with offset 1 and count 2 gives 0x0203 = 515. With more than 8
                // bytes, the earliest ones are shifted out of the long.
                ret = ret << 8;
                ret |= (buff[i] & 0xff);
            }
        }

        return ret;
    }

    //把字符串开头的数字转成数字(限制在int范围内)
    public static long lgString2Number(String sNumber){

        long intRet = 0;

        if (sNumber == null){
            return intRet;
        }

        //校正
        sNumber = sNumber.trim();
        if (sNumber.length() == 0) {
            return intRet;
        }

        // Only one leading sign is taken. A second sign or any other non-digit ends the number, so
        // "-12ab" gives -12 and "+-5" gives 0.
        int flags = 1;
        int startChar = 0; //哪个字符开始

        if (sNumber.charAt(0)=='+'){
            flags = 1;
            startChar = 1;
        }else if (sNumber.charAt(0)=='-'){
            flags = -1;
            startChar = 1;
        }

        for(int i=startChar;i<sNumber.length();i++){
            if(sNumber.charAt(i)<'0') break;
            if(sNumber.charAt(i)>'9') break;
            intRet = intRet * 10 + (sNumber.charAt(i)-'0');
            // Stops gathering digits once the value reaches Integer.MAX_VALUE, so the long can't
            // overflow. "99999999999" stops at 9999999999, which the clamp below cuts to
            // 2147483647.
            if (intRet>= Integer.MAX_VALUE)
                break;
        }

        intRet *=flags;

        // Clamps into the int range after the sign is applied. For example, "-99999999999" becomes
        // Integer.MIN_VALUE.
        if (intRet<= Integer.MIN_VALUE){
            intRet = Integer.MIN_VALUE;
        }

        if (intRet>= Integer.MAX_VALUE){
            intRet = Integer.MAX_VALUE;
        }
        return intRet;
    }

    /******
     * 获取WiFi的名字
     *
     * @return wifiName
     */
    public String getWiFiSSID( Context context){

        // An instance method, unlike most here. The platform returns the SSID wrapped in double
        // quotes when it is valid UTF-8, and replaceAll strips them.
        WifiManager wifiManager= (WifiManager) context.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        String ssid=wifiManager.getConnectionInfo().getSSID();
        return ssid.replaceAll("\"","");
    }
    /******
     * 获取WiFi的名字
     *
     * @param context
     * @return wifiName
     */
    public static String getWiFiName( Context context){
        ConnectivityManager connectivity= (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null){
            return null;
        }
        // Only a Wi-Fi active network is read. Any other network type, or no network, gives null.
        NetworkInfo netInfo=connectivity.getActiveNetworkInfo();
        String wifiName = null;
        if (netInfo!=null && netInfo.getType()== ConnectivityManager.TYPE_WIFI)
        {
            // The extra info of an active Wi-Fi network usually holds the quoted network name, and
            // quotes are stripped below as in getWiFiSSID.
            wifiName=connectivity.getActiveNetworkInfo().getExtraInfo();
            if (wifiName != null) {
                wifiName=wifiName.replaceAll("\"","");
            }
        }
        Log.i(TAG, "getWiFiName(): " + wifiName);
        return wifiName;
    }
    public static int checkHttpUrl(String url) {

        if (TextUtils.isEmpty(url)) {
            return -1;
        }
        final String[] headHttp = {"http://", "https://",};
        for (String head : headHttp) {

            if (head.length() < url.length()) {
                String subStr = url.substring(0, Math.min(head.length(), url.length()));
                if (head.equals(subStr)) {
                    return 1;
                }
            }
        }
        return 0;
    }


    /*切换activity*/
    public static void GotoActivity(Context mainContext, Class<?> class2Activity, Bundle bundle ){
        if (class2Activity==null||mainContext==null){
            return;
        }
        Intent intent = new Intent();
        intent.setClass(mainContext, class2Activity);
        //目标:Activity未启动则创建并置于栈顶,Activity已启动则置于栈顶
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        //附加参数
        if (bundle!=null){
            intent.putExtras(bundle);
        }
        mainContext.startActivity(intent);
    }

    //处理byte[]时要校正
    public static String JSONTokener(String in)
    {
        // consume an optional byte order mark (BOM) if it exists
        if (in != null && in.startsWith("\ufeff")) {
            in = in.substring(1);
        }
        return in;
    }

    //初始化WebView并加载网页
    public static void initMapView(WebView webView, String url, WebViewClient client){
        if (webView==null){
            return;
        }
        // Clearing runs before loadUrl so the page starts without the earlier cache, history, form
        // data or SSL choices. Passing true also deletes the disk cache.
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        webView.clearSslPreferences();
        webView.loadUrl(url);
        webView.setWebViewClient(client);
        webView.getSettings().setJavaScriptEnabled(true);
        // LOAD_CACHE_ELSE_NETWORK uses cached copies even when they have expired, and goes to the
        // network only when nothing is cached.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setAllowFileAccess(true); // 设置可以访问文件
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        Log.i(TAG, "网页加载: " + url  );

    }

    //检查是否刘海屏
    static public boolean isNotchScreen(Activity context) {
        // Checks stop at the first true, in this order: a manufacturer property read by
        // reflection, two reflective vendor checks and a package-manager feature, then the
        // platform DisplayCutout.
        return getInt("ro.miui.notch", context) == 1 || hasNotchAtHuawei(context) || hasNotchAtOPPO(context) || hasNotchAtVivo(context)|| getDisplayCutout(context)!= null;
    }

    static public DisplayCutout getDisplayCutout(Activity context) {
        View decorView = context.getWindow().getDecorView();
        // getRootWindowInsets is null until the view is attached to a window, so calling this too
        // early returns null even on a screen with a cutout.
        if (decorView != null && Build.VERSION.SDK_INT >= 28) {
            WindowInsets rootWindowInsets = decorView.getRootWindowInsets();
            if (rootWindowInsets != null) {
                return rootWindowInsets.getDisplayCutout();
            }
        }
        return null;
    }

    static public int getInt(String key, Context context) {
        int result = 0;
        // The system property is read only when the manufacturer check passes. On other devices,
        // or on any reflection failure, the result is 0.
        if (isXiaomi()) {
            try {
                ClassLoader classLoader = context.getClassLoader();
                Class<?> SystemProperties = classLoader.loadClass("android.os.SystemProperties");
                //参数类型
                Class<?>[] paramTypes = {String.class, int.class};
                Method getInt = SystemProperties.getMethod("getInt", paramTypes);
                //参数
                Object[] params = {key, 0};
                // SystemProperties.getInt is static, so the receiver passed to invoke is ignored.
                // The default 0 comes back when the key is unset.
                result = (Integer) getInt.invoke(SystemProperties, params);
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;

    }

    static public boolean isXiaomi() {
        // Exact, case-sensitive comparison with Build.MANUFACTURER.
        return "Xiaomi".equals(Build.MANUFACTURER);
    }


    //华为手机是否刘海屏
    static public boolean hasNotchAtHuawei(Context context) {
        boolean ret = false;
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class<?> HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // hasNotchInScreen is static and called by reflection. The finally block returns ret,
            // so any Throwable, even an Error, is swallowed and the result is false.
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Throwable e) {

        } finally {
            return ret;
        }
    }

    //vivo是否刘海屏
    static public boolean hasNotchAtVivo(Context context) {
        boolean ret = false;
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class<?> FtFeature = classLoader.loadClass("android.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport",int.class);
            // Asks the vendor feature class whether the VIVO_NOTCH bit is supported. Any failure
            // is swallowed by the return in finally and gives false.
            ret = (boolean) get.invoke(FtFeature, VIVO_NOTCH);
        } catch (Throwable e) {

        } finally {
            return ret;
        }
    }

    //Oppo是否刘海屏
    static public boolean hasNotchAtOPPO(Context context) {
        // A plain package-manager feature query, so devices that don't declare the feature return
        // false without reflection.
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }


    public static int getDevSDK(){
        // The API level as an int, for example 28 for Android 9. It is the value compared with
        // Build.VERSION_CODES elsewhere in this class.
        return Build.VERSION.SDK_INT;
    }


}
