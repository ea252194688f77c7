package com.cs2.p2p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cs2.p2p.Base.BaseTester;
import com.cs2.p2p.ConnectionTester.ConnectionTester;
import com.cs2.p2p.ListenTester.ListenTester;
import com.cs2.p2p.Model.DIDModel;
import com.cs2.p2p.ReadWriteTester.ReadWriteTester;
import com.cs2.p2p.Util.P2PUtil;
import com.p2p.P2PSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputChecksTest {

    private static final String INIT = "EBGAEIBIKHJJGFJKEOGCFAEP";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private static DIDModel model() {
        return new DIDModel(" abcd-123456-efghi ", INIT);
    }

    @Test
    public void sdkCheckDidNormalisesOrRejects() {
        P2PSDK sdk = P2PSDK.getInstance();
        assertEquals("ABCD-123456-EFGHI", sdk.checkDID("  abcd-123456-efghi "));
        assertEquals("", sdk.mLastResultString);
        assertEquals("ABCD-123456-EFGHI:K1", sdk.checkDID("ABCD-123456-EFGHI:K1"));
        for (String bad : new String[]{null, "", "ABCD-12345-EFGHI", "ABCD123456EFGHI"}) {
            sdk.mLastResultString = "";
            assertNull(bad, sdk.checkDID(bad));
            assertFalse(bad, sdk.mLastResultString.isEmpty());
        }
    }

    @Test
    public void baseTesterNeedsInitStringOf18Chars() {
        BaseTester tester = new BaseTester(ctx, handler);
        DIDModel ok = new DIDModel(" abcd-123456-efghi ", "123456789012345678");
        assertTrue(tester.checkDID(ok));
        assertEquals("ABCD-123456-EFGHI", ok.did);
        assertFalse(tester.checkDID(new DIDModel("ABCD-123456-EFGHI", "12345678901234567")));
        assertFalse(tester.checkDID(new DIDModel("ABCD-123456-EFGHI", null)));
        assertFalse(tester.checkDID(new DIDModel("ABCD-12345-EFGHI", INIT)));
    }

    @Test
    public void readWriteTesterLimitsThreadNum() {
        ReadWriteTester tester = new ReadWriteTester(ctx, handler);
        DIDModel m = model();
        m.threadNum = 8;
        assertTrue(tester.checkDID(m));
        m.threadNum = 9;
        assertFalse(tester.checkDID(m));
        m.threadNum = -1;
        assertFalse(tester.checkDID(m));
    }

    @Test
    public void connectionTesterChecksWakeupKeyAndIps() {
        ConnectionTester tester = new ConnectionTester(ctx, handler);
        DIDModel m = model();
        assertTrue(tester.checkDID(m));
        m.wakeupKey = "0123456789ABCDEF";
        m.ip1 = "192.168.1.1";
        m.ip2 = "10.0.0.255";
        assertTrue(tester.checkDID(m));

        m.wakeupKey = "0123456789ABCDE";
        assertFalse(tester.checkDID(m));
        m.wakeupKey = "0123456789ABCDEF";

        m.ip1 = "256.1.1.1";
        assertFalse(tester.checkDID(m));
        m.ip1 = "";
        m.ip2 = "1.2.3";
        assertFalse(tester.checkDID(m));
        m.ip2 = "";
        m.ip3 = "256.1.1.1";
        assertFalse(tester.checkDID(m));
        m.ip3 = "";
        assertTrue(tester.checkDID(m));
    }

    @Test
    public void listenTesterNeedsSixCharLicence() {
        ListenTester tester = new ListenTester(ctx, handler);
        DIDModel m = model();
        m.license = "ABCDEF";
        assertTrue(tester.checkDID(m));
        m.license = "ABCDE";
        assertFalse(tester.checkDID(m));
        m.license = "ABCDEFG";
        assertFalse(tester.checkDID(m));
    }

    @Test
    public void byteOrderHelpers() {
        assertArrayEquals(new byte[]{4, 3, 2, 1}, P2PUtil.intToByteArray(0x01020304));
        assertArrayEquals(new byte[]{(byte) 0xFF, 0, 0, (byte) 0x80}, P2PUtil.intToByteArray(0x800000FF));
        assertEquals(128, ReadWriteTester.convertComplementToOrigin((byte) 0x80));
        assertEquals(255, ReadWriteTester.convertComplementToOrigin((byte) 0xFF));
        assertEquals(0x7F, ReadWriteTester.convertComplementToOrigin((byte) 0x7F));
    }
}
