/*
 * Robolectric tests for the custom views lxStartView and lxImgText, checked through their inflated
 * child views. Helpers read a row's icon resource, text colour and label, and assertRow checks
 * those plus visibility. The tests cover how set() turns a state number into icon, colour and
 * label suffix, how the tip bar's click reaches the callback, and the layout sizes lxImgText
 * derives from a frame size.
 */
package com.brasalia.stg.aipn.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydarex.smartstable.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LxViewsTest {

    private static int imageOf(View row) {
        ImageView img = row.findViewById(R.id.lxImgTextViewImg);
        // The drawable shadow reports which resource the background was loaded from, so rows are
        // compared by resource id rather than by pixels.
        return shadowOf(img.getBackground()).getCreatedFromResId();
    }

    private static TextView textOf(View row) {
        return row.findViewById(R.id.lxImgTextViewLText);
    }

    private static void assertRow(View row, int img, int color, String text) {
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals(img, imageOf(row));
        assertEquals(color, textOf(row).getCurrentTextColor());
        assertEquals(text, textOf(row).getText().toString());
    }

    @Test
    public void startViewSetShowsStateOfRow() {
        Context ctx = RuntimeEnvironment.getApplication();
        lxStartView view = new lxStartView(ctx);
        View server = view.findViewById(R.id.lxStartCheckNdtQS);
        View token = view.findViewById(R.id.lxStartCheckApnsToken);
        View sub = view.findViewById(R.id.lxStartCheckAipnSub);
        View tip = view.findViewById(R.id.lxStartCheckTip);
        String serverLabel = ctx.getString(R.string.checkNdtQSText);

        // States 4 and -1 are expected to leave the server row at its starting look (past icon,
        // grey text, bare label), and state 4 leaves the tip row hidden.
        view.set(lxStartView.eGetServerInfo, 4, 0);
        view.set(lxStartView.eGetServerInfo, -1, 0);
        view.set(lxStartView.eCheckTip, 4, 0);
        assertRow(server, R.mipmap.icon_past, 0xFF333333, serverLabel);
        assertEquals(View.GONE, tip.getVisibility());

        // State 1 expects the loading icon, blue text and the "checking" suffix; 2 expects
        // complete, blue and "ok"; 3 expects fail, red and "failed".
        view.set(lxStartView.eGetServerInfo, 1, 0);
        assertRow(server, R.mipmap.iconl_load, 0xFF26A0FE,
                serverLabel + " " + ctx.getString(R.string.checkIng));
        view.set(lxStartView.eDeviceToken, 2, 0);
        assertRow(token, R.mipmap.iconl_complete, 0xFF26A0FE,
                ctx.getString(R.string.checkApnsTokenText) + " " + ctx.getString(R.string.checkOk));
        view.set(lxStartView.eAipnSub, 3, 0);
        assertRow(sub, R.mipmap.iconl_fail, 0xFFFC553A,
                ctx.getString(R.string.checkAipnSubText) + " " + ctx.getString(R.string.checkFailed));
        // State 0 brings back the grey past icon but keeps the "checking" suffix, unlike the bare
        // starting label.
        view.set(lxStartView.eGetServerInfo, 0, 0);
        assertRow(server, R.mipmap.icon_past, 0xFF333333,
                serverLabel + " " + ctx.getString(R.string.checkIng));

        // The tip row becomes visible with its text alone, no suffix.
        view.set(lxStartView.eCheckTip, 2, 0);
        assertRow(tip, R.mipmap.iconl_complete, 0xFF26A0FE, ctx.getString(R.string.checkTipText));
    }

    @Test
    public void tappingTipBarAsksToCheckNetwork() {
        lxStartView view = new lxStartView(RuntimeEnvironment.getApplication());
        TextView bar = view.findViewById(R.id.lxEmptyViewText);
        // A click before any callback is set must neither throw nor be counted later.
        bar.performClick();
        final int[] calls = {0};
        view.setCallback(() -> calls[0]++);
        bar.performClick();
        bar.performClick();
        assertEquals(2, calls[0]);
        // onClick with the view itself instead of the bar must not reach the callback.
        view.onClick(view);
        assertEquals(2, calls[0]);
    }

    @Test
    public void imgTextFrameScalesFromHeight() {
        lxImgText row = new lxImgText(RuntimeEnvironment.getApplication());
        row.setIScl(0.5f, 0.5f, 1.0f, 0.4f);
        row.setBLendPd(10f, 20f);
        row.onSetFrame(300, 100);

        View img = row.findViewById(R.id.lxImgTextViewImg);
        View line = row.findViewById(R.id.lxImgTextViewBLine);
        TextView text = row.findViewById(R.id.lxImgTextViewLText);
        FrameLayout.LayoutParams ip = (FrameLayout.LayoutParams) img.getLayoutParams();
        assertEquals(50, ip.width);
        assertEquals(50, ip.height);
        assertEquals(25, ip.leftMargin);
        assertEquals(25, ip.topMargin);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) line.getLayoutParams();
        assertEquals(270, lp.width);
        assertEquals(1, lp.height);
        assertEquals(10, lp.leftMargin);
        assertEquals(99, lp.topMargin);
        assertEquals(40f, text.getTextSize(), 0.001f);
        assertEquals(100, text.getPaddingLeft());

        // A zero width or negative height is expected to leave the earlier layout untouched.
        row.onSetFrame(0, 200);
        row.onSetFrame(200, -1);
        ip = (FrameLayout.LayoutParams) img.getLayoutParams();
        assertEquals(50, ip.width);
        assertEquals(25, ip.topMargin);
        assertEquals(40f, text.getTextSize(), 0.001f);
    }
}
