/*
 * Checks the input validation that each tester's checkDID applies to a DIDModel, without starting
 * any run. Each test builds one tester from the Robolectric application and a main-looper handler.
 * It then changes one model field at a time and asserts the boolean result.
 */
package com.cs2.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cs2.p2p.Base.BaseTester;
import com.cs2.p2p.ConnectionTester.ConnectionTester;
import com.cs2.p2p.ListenTester.ListenTester;
import com.cs2.p2p.Model.DIDModel;
import com.cs2.p2p.ReadWriteTester.ReadWriteTester;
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
    public void baseTesterNormalisesTheDidAndNeedsInitStringOf18Chars() {
        BaseTester tester = new BaseTester(ctx, handler);
        DIDModel ok = new DIDModel(" abcd-123456-efghi ", "123456789012345678");
        assertTrue(tester.checkDID(ok));
        // checkDID writes the normalised DID back into the model, so a model is changed by being
        // checked.
        assertEquals("ABCD-123456-EFGHI", ok.did);
        DIDModel suffix = new DIDModel("ABCD-123456-EFGHI:k1", INIT);
        // A colon suffix passes and is kept unchanged, with its lower-case "k1" included.
        assertTrue(tester.checkDID(suffix));
        assertEquals("ABCD-123456-EFGHI:k1", suffix.did);
        assertFalse(tester.checkDID(new DIDModel(" ", INIT)));
        // Failure text is read from the P2PSDK singleton's mLastResultString, not from the return
        // value.
        assertEquals("DID 不能为空！", P2PSDK.getInstance().mLastResultString);
        // The middle group has five digits instead of six.
        assertFalse(tester.checkDID(new DIDModel("ABCD-12345-EFGHI", INIT)));
        assertFalse(tester.checkDID(new DIDModel("ABCD-123456-EFGHI", "12345678901234567")));
        // A null init string is rejected rather than throwing.
        assertFalse(tester.checkDID(new DIDModel("ABCD-123456-EFGHI", null)));
    }

    @Test
    public void readWriteTesterLimitsThreadNum() {
        ReadWriteTester tester = new ReadWriteTester(ctx, handler);
        DIDModel m = model();
        // Eight passes while nine and zero fail, so the accepted range tops out at 8.
        m.threadNum = 8;
        assertTrue(tester.checkDID(m));
        m.threadNum = 9;
        assertFalse(tester.checkDID(m));
        m.threadNum = 0;
        assertFalse(tester.checkDID(m));
    }

    @Test
    public void connectionTesterChecksWakeupKeyAndIps() {
        ConnectionTester tester = new ConnectionTester(ctx, handler);
        DIDModel m = model();
        // With the wakeup key and IPs left as constructed, the model passes, so these fields are
        // optional.
        assertTrue(tester.checkDID(m));
        m.wakeupKey = "0123456789ABCDEF";
        m.ip1 = "192.168.1.1";
        m.ip2 = "10.0.0.255";
        assertTrue(tester.checkDID(m));

        // Fifteen characters fails where sixteen passed.
        m.wakeupKey = "0123456789ABCDE";
        assertFalse(tester.checkDID(m));
        m.wakeupKey = "0123456789ABCDEF";

        m.ip1 = "256.1.1.1";
        assertFalse(tester.checkDID(m));
        // An empty slot is skipped, so only ip2's three-octet form fails here.
        m.ip1 = "";
        m.ip2 = "1.2.3";
        assertFalse(tester.checkDID(m));
        m.ip2 = "";
        m.ip3 = "256.1.1.1";
        assertFalse(tester.checkDID(m));
        m.ip3 = "";
        // With all three IPs empty and a 16-character key, validation passes again.
        assertTrue(tester.checkDID(m));
    }

    @Test
    public void listenTesterNeedsSixCharLicence() {
        ListenTester tester = new ListenTester(ctx, handler);
        DIDModel m = model();
        // Exactly six characters; both five and seven are rejected.
        m.license = "ABCDEF";
        assertTrue(tester.checkDID(m));
        m.license = "ABCDE";
        assertFalse(tester.checkDID(m));
        m.license = "ABCDEFG";
        assertFalse(tester.checkDID(m));
    }
}
