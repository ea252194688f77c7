package com.cs2.p2p.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class P2PUtil {

    /**
     * Statistics of the 1 ms sleeps, read by the testers' reports: all of them, those that really
     * took 3-10 ms (wrong) and those that took over 10 ms (error).
     */
    public static int mSleepCount = 0;
    public static int mSleepWrongCount = 0;
    public static int mSleepErrorCount = 0;

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    /**
     * An interrupt only ends the sleep early and is logged; only 1 ms requests update the
     * statistics.
     */
    public static void mSleep(long ms) {
        long start = System.currentTimeMillis();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            LogUtil.e("mSleep InterruptedException: " + e.getMessage());
        }
        if (ms == 1) {
            long actual = System.currentTimeMillis() - start;
            mSleepCount++;
            // Measured 0 to 2 ms counts as neither, 3 to 10 ms as wrong, 11 ms and more as error.
            if (actual > 10) {
                mSleepErrorCount++;
            } else if (actual >= 3) {
                mSleepWrongCount++;
            }
        }
    }

    public static String getTimeString() {
        // SimpleDateFormat is not thread-safe, so each call makes its own.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    /**
     * Count of bytes before the first zero byte, or the whole length if none.
     */
    public static int getValidLength(byte[] bytes) {
        if (bytes == null) {
            return 0;
        }
        int len = 0;
        while (len < bytes.length && bytes[len] != 0) {
            len++;
        }
        return len;
    }

    public static boolean ipCheck(String ip) {
        return ip != null && IPV4.matcher(ip.trim()).matches();
    }

    /**
     * Little-endian: the lowest byte first.
     */
    public static byte[] intToByteArray(int value) {
        // Example: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static byte[] intToByte(int value) {
        // Keeps only the lowest 8 bits: 300 gives 44.
        return new byte[]{(byte) value};
    }
}
