/*
 * Robolectric unit tests that pin lgUtil's static helpers: size formatting, lenient string-to-int
 * parsing, big-endian byte reading, file-name and path helpers, URL and regex checks, time
 * conversion, frame layout params and toast display. Tests that depend on the default locale or
 * time zone set it first and restore it in finally, so later tests in the same JVM see the
 * original default. The runner supplies the application context the view and toast cases need.
 */
package com.brasalia.stg.aipn.lgUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class LgUtilTest {

    @Test
    public void getSizeStrPicksUnitByPowersOf1024() {
        Locale saved = Locale.getDefault();
        // Locale US fixes the grouping separator, so 1023 is expected as "1,023 B".
        Locale.setDefault(Locale.US);
        try {
            // Zero and negative sizes both expect a bare "0" with no unit.
            assertEquals("0", lgUtil.getSizeStr(0));
            assertEquals("0", lgUtil.getSizeStr(-5));
            assertEquals("1,023 B", lgUtil.getSizeStr(1023));
            assertEquals("1 KB", lgUtil.getSizeStr(1024));
            // 1536 / 1024 = 1.5 keeps its fraction, while whole results such as 1 KB and 1 MB show
            // no decimals.
            assertEquals("1.5 KB", lgUtil.getSizeStr(1536));
            assertEquals("1 MB", lgUtil.getSizeStr(1024L * 1024));
            assertEquals("1 TB", lgUtil.getSizeStr(1L << 40));
            // 2^50 is past the largest expected unit (TB at 2^40), so "?" is expected.
            assertEquals("?", lgUtil.getSizeStr(1L << 50));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void lgString2NumberReadsLeadingDigitsClampedToInt() {
        assertEquals(0, lgUtil.lgString2Number(null));
        assertEquals(0, lgUtil.lgString2Number("   "));
        // Leading spaces are skipped and digits are read up to the first non-digit: " 12ab" gives
        // 12, "-34x5" gives -34.
        assertEquals(12, lgUtil.lgString2Number(" 12ab"));
        assertEquals(-34, lgUtil.lgString2Number("-34x5"));
        assertEquals(7, lgUtil.lgString2Number("+7"));
        // A sign with no digit after it, or a doubled sign, yields 0.
        assertEquals(0, lgUtil.lgString2Number("+x"));
        assertEquals(0, lgUtil.lgString2Number("--5"));
        // Values beyond int range clamp to Integer.MAX_VALUE or MIN_VALUE instead of wrapping.
        assertEquals(Integer.MAX_VALUE, lgUtil.lgString2Number("99999999999"));
        assertEquals(Integer.MIN_VALUE, lgUtil.lgString2Number("-99999999999"));
    }

    @Test
    public void bytes2LongReadsBigEndianUnsignedWithinBounds() {
        byte[] buf = {0x01, 0x02, 0x03};
        // Offset 1 with length 4 on a three-byte array expects only the two remaining bytes,
        // big-endian: 0x02 << 8 | 0x03 = 0x0203.
        assertEquals(0x0203L, lgUtil.Bytes2Long(buf, 1, 4));
        // Bytes are read unsigned, so 0xFF, 0xFE gives 65534 rather than a negative value.
        assertEquals(0xFFFEL, lgUtil.Bytes2Long(new byte[]{(byte) 0xFF, (byte) 0xFE}, 0, 2));
        // A null array, negative offset, offset at the end or zero length all expect 0.
        assertEquals(0L, lgUtil.Bytes2Long(null, 0, 2));
        assertEquals(0L, lgUtil.Bytes2Long(buf, -1, 2));
        assertEquals(0L, lgUtil.Bytes2Long(buf, 3, 2));
        assertEquals(0L, lgUtil.Bytes2Long(buf, 0, 0));
    }

    @Test
    public void fileNameHelpersExtractAndCheckExtension() {
        // Text after the last dot is expected, but a trailing dot ("file.") or no dot at all
        // returns the name unchanged.
        assertNull(lgUtil.getExtensionName(null));
        assertEquals("", lgUtil.getExtensionName(""));
        assertEquals("gz", lgUtil.getExtensionName("x.tar.gz"));
        assertEquals("file.", lgUtil.getExtensionName("file."));
        assertEquals("abc", lgUtil.getExtensionName("abc"));

        // Unlike getExtensionName, empty and dot-only names give null, and a dotless name is its
        // own type.
        assertNull(lgUtil.getFileType(null));
        assertNull(lgUtil.getFileType(""));
        assertNull(lgUtil.getFileType("..."));
        assertEquals("mp4", lgUtil.getFileType("a.b.mp4"));
        assertEquals("mp4", lgUtil.getFileType("mp4"));

        // The extension is compared case-insensitively against each listed type; no types or a
        // null name give false.
        assertTrue(lgUtil.checkFType("clip.MP4", "jpg", "mp4"));
        assertFalse(lgUtil.checkFType("clip.mp4", "jpg", "jfif"));
        assertFalse(lgUtil.checkFType("clip.mp4"));
        assertFalse(lgUtil.checkFType(null, "mp4"));
    }

    @Test
    public void getFolderPathJoinsWithSingleSlash() {
        // A null or empty folder returns the name alone; a slash is added only when missing, and a
        // leading slash on the name is kept, giving "dir//x".
        assertEquals("x", lgUtil.getFolderPath(null, "x"));
        assertEquals("x", lgUtil.getFolderPath("", "x"));
        assertEquals("dir/x", lgUtil.getFolderPath("dir/", "x"));
        assertEquals("dir/x", lgUtil.getFolderPath("dir", "x"));
        assertEquals("dir//x", lgUtil.getFolderPath("dir/", "/x"));
    }

    @Test
    public void checkHttpUrlNeedsSchemeAndMore() {
        // Expects -1 for null or empty, 1 for lowercase http or https with at least one character
        // after "://", and 0 otherwise, uppercase scheme included.
        assertEquals(-1, lgUtil.checkHttpUrl(null));
        assertEquals(-1, lgUtil.checkHttpUrl(""));
        assertEquals(1, lgUtil.checkHttpUrl("http://a"));
        assertEquals(1, lgUtil.checkHttpUrl("https://a"));
        assertEquals(0, lgUtil.checkHttpUrl("http://"));
        assertEquals(0, lgUtil.checkHttpUrl("ftp://a"));
        assertEquals(0, lgUtil.checkHttpUrl("HTTP://a"));
    }

    @Test
    public void checkPatternMatchesWholeString() {
        // Expects -1 for a null pattern, empty text or an invalid regex such as "[", 1 only for a
        // whole-string match, and 0 for a partial one.
        assertEquals(-1, lgUtil.checkPattern(null, "1"));
        assertEquals(-1, lgUtil.checkPattern("\\d+", ""));
        assertEquals(1, lgUtil.checkPattern("\\d+", "123"));
        assertEquals(0, lgUtil.checkPattern("\\d+", "12a"));
        assertEquals(-1, lgUtil.checkPattern("[", "a"));
    }

    @Test
    public void timeConversionsUseModeAndDefaultZone() {
        TimeZone saved = TimeZone.getDefault();
        // UTC makes epoch 0 print as midnight of 1970-01-01 whatever zone the machine uses.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            String full = "yyyy-MM-dd HH:mm:ss.SSS";
            assertEquals("1970-01-01 00:00:00.000", lgUtil.TimeLong2Str(full, 0));
            // An empty format is expected to fall back to "yyyy-MM-dd HH:mm:ss": 86400000 +
            // 3661000 ms is one day plus 1 h 1 min 1 s.
            assertEquals("1970-01-02 01:01:01", lgUtil.TimeLong2Str("", 86400000L + 3661000L));
            // An unusable format is expected to give null rather than throw.
            assertNull(lgUtil.TimeLong2Str("qq", 0));
            assertEquals(86400000L, lgUtil.TimeStr2Long("yyyy-MM-dd", "1970-01-02"));
            long t = 1700000000123L;
            // Formatting and parsing with the millisecond format must round-trip the exact value.
            assertEquals(t, lgUtil.TimeStr2Long(full, lgUtil.TimeLong2Str(full, t)));
            // An empty format, empty text or unparsable text all expect 0.
            assertEquals(0L, lgUtil.TimeStr2Long("", "1970-01-02"));
            assertEquals(0L, lgUtil.TimeStr2Long(full, ""));
            assertEquals(0L, lgUtil.TimeStr2Long("yyyy-MM-dd", "abc"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void setViewFLayoutGivesFrameParamsWithMargins() {
        View view = new View(RuntimeEnvironment.getApplication());
        // Float arguments are expected to truncate, not round: 10.7 gives margin 10 and 40.9 gives
        // height 40, with right and bottom margins 0.
        lgUtil.setViewFLayout(10.7f, 20f, 300f, 40.9f, view);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(300, lp.width);
        assertEquals(40, lp.height);
        assertEquals(10, lp.leftMargin);
        assertEquals(20, lp.topMargin);
        assertEquals(0, lp.rightMargin);
        assertEquals(0, lp.bottomMargin);
        // A null view must be ignored without throwing.
        lgUtil.setViewFLayout(1, 1, 1, 1, null);
    }

    @Test
    public void lgShowMsgShowsOneToastAndIgnoresEmpty() {
        Context ctx = RuntimeEnvironment.getApplication();
        lgUtil.lgShowMsg(ctx, "first");
        Toast first = ShadowToast.getLatestToast();
        assertEquals("first", ShadowToast.getTextOfLatestToast());
        lgUtil.lgShowMsg(ctx, "second");
        assertEquals("second", ShadowToast.getTextOfLatestToast());
        // Showing a second message cancels the first toast, so only one stays visible.
        assertTrue(shadowOf(first).isCancelled());
        int shown = ShadowToast.shownToastCount();
        // Empty or null text, or a null context, must show nothing: the shown count and latest
        // text stay as before.
        lgUtil.lgShowMsg(ctx, "");
        lgUtil.lgShowMsg(ctx, null);
        lgUtil.lgShowMsg(null, "x");
        assertEquals(shown, ShadowToast.shownToastCount());
        assertEquals("second", ShadowToast.getTextOfLatestToast());
    }
}
