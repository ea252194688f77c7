package com.cs2.p2p;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.cs2.p2p.Base.BaseTester;
import com.cs2.p2p.ConnectionTester.ConnectionTester;
import com.cs2.p2p.ListenTester.ListenTester;
import com.cs2.p2p.Model.DIDModel;
import com.cs2.p2p.ReadWriteTester.ReadWriteTester;
import com.cydarex.smartstable.MainLooper;
import com.p2p.pppp_api.CameraStandIn;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.wakeup.WakeupServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The P2P kit's testers (connection, listen, and the read/write runs of the live video and the P2P
 * transfer) against the camera and wakeup server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class P2PKitTest {
    /**
     * The only DID with a camera running in every test.
     */
    private static final String DID = "KITC-000001-CAMRA";
    private static final String OFFLINE = "KITC-000009-NONEE";
    private static final String INIT = "STANDIN-P2P-INITSTRING";
    private CameraStandIn camera;
    /**
     * One Log serves every run in a test; run() resets it before each tester.
     */
    private final Log log = new Log();

    /** Collects a tester's log lines and sees its end (message 2). */
    static class Log extends Handler {
        /**
         * A thread-safe list and a volatile flag are used because the test reads them while the
         * tester keeps posting.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();
        volatile boolean done;

        Log() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == BaseTester.MSG_ENABLE_EDIT) {
                done = true;
            } else {
                // String.valueOf turns a null obj into "null" instead of throwing.
                lines.add(String.valueOf(msg.obj));
            }
        }

        String text() {
            return String.join("", lines);
        }

        void reset() {
            lines.clear();
            done = false;
        }
    }

    @Before
    public void setUp() {
        camera = CameraStandIn.start(DID);
    }

    @After
    public void tearDown() {
        camera.stop();
    }


    private String run(BaseTester tester, DIDModel model) {
        log.reset();
        // Asserting checkDID first makes an invalid model fail right here; it also normalises the
        // model before startTester reads it.
        assertTrue(tester.checkDID(model));
        tester.startTester(model);
        // Waits up to 20000 ms for the end message, then returns whatever text has arrived.
        MainLooper.runUntil(() -> log.done, 20000);
        return log.text();
    }

    private DIDModel model(String did, int mode) {
        DIDModel model = new DIDModel(did, INIT);
        model.mode = mode;
        return model;
    }

    private String connect(DIDModel model) {
        // The Log is the tester's handler, so all of its output lands in log.
        return run(new ConnectionTester(RuntimeEnvironment.getApplication(), log), model);
    }

    @Test
    public void connectionRoundsEndInTheSummary() {
        DIDModel model = model(DID, 0);
        // With two rounds, the summary expects two sessions. Both are counted as LAN, so LAN is
        // 100.00% and the other paths are 0.
        model.repeat = 2;
        String out = connect(model);
        assertTrue(out, out.contains("02-Session="));
        assertTrue(out, out.contains("Total Connection times: 2, Success: 2"));
        assertTrue(out, out.contains("(100.00%, max="));
        assertTrue(out, out.contains("LAN: 2 (100.00%), P2P: 0 (0.00%), RLY: 0 (0.00%), TCP: 0 (0.00%)"));
        assertTrue(out, out.contains("PPCS_DeInitialize done"));
    }

    @Test
    public void connectionFailuresCountAsRoundsWithoutSuccess() {
        // Mode 2 against the offline DID; the expected summary counts one round with no success.
        String out = connect(model(OFFLINE, 2));
        assertTrue(out, out.contains("01-Connect failed"));
        assertTrue(out, out.contains("[ERROR_PPCS_DEVICE_NOT_ONLINE]"));
        assertTrue(out, out.contains("Total Connection times: 1, Success: 0\nLAN: 0 (0.00%)"));
    }

    @Test
    public void lanSearchModesOnlyReportTheDevice() {
        // These modes only report the device's state: online or offline for 8127, and last login
        // for 6. Neither counts a successful connection.
        String online = connect(model(DID, 8127));
        assertTrue(online, online.contains("Connect(0x7F) done") && online.contains("The device is online."));
        String offline = connect(model(OFFLINE, 8127));
        assertTrue(offline, offline.contains("The device is offline."));
        String lastLogin = connect(model(DID, 6));
        assertTrue(lastLogin, lastLogin.matches("(?s).*Connect\\(0x79\\) done, .*Device LastLogin: \\d+ sec before.*"));
        assertTrue(lastLogin, lastLogin.contains("Success: 0"));
    }

    @Test
    public void modeSevenSkipsTheRounds() {
        // Mode 7 logs no connect and no summary, yet still deinitializes.
        String out = connect(model(DID, 7));
        assertFalse(out, out.contains("PPCS_Connect"));
        assertFalse(out, out.contains("Total Connection times"));
        assertTrue(out, out.contains("PPCS_DeInitialize done"));
    }

    @Test
    public void wakeupQueryComesBeforeEachRound() throws Exception {
        DIDModel model = model(DID, 2);
        // A 16-character wakeup key and a loopback ip1 make the tester query a wakeup server
        // before the round. No server is up yet, so the log shows NoRespFromServer.
        model.wakeupKey = "0123456789ABCDEF";
        model.ip1 = "127.0.0.1";
        String out = connect(model);
        assertTrue(out, out.contains("LastSleepLogin=(NoRespFromServer)"));

        WakeupServerStandIn server = WakeupServerStandIn.start();
        try {
            out = connect(model);
            assertTrue(out, out.contains("LastSleepLogin=(NoSleepLogin)"));
            server.setLastSleepLogin(DID, 42);
            out = connect(model);
            assertTrue(out, out.contains("LastSleepLogin=42(42, -99, -99)"));
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running.
            server.stop();
        }
    }

    @Test
    public void listenRoundsAreRefusedTheLicenceAndTheRunCleansUp() throws Exception {
        DIDModel model = model(DID, 0);
        model.license = "ABCDEF";
        // Enough rounds that a checker thread started late would show.
        model.repeat = 10;
        String out = run(new ListenTester(RuntimeEnvironment.getApplication(), log), model);
        assertTrue(out, out.contains("01-Listen failed"));
        assertTrue(out, out.contains("02-Listen failed"));
        assertTrue(out, out.contains("ret=-21[ERROR_PPCS_INVALID_APILICENSE]"));
        assertTrue(out, out.contains("PPCS_DeInitialize done"));
        // After the run, nothing may still answer on local UDP port 16888.
        assertFalse(echoes(16888));
        // Each round's login-status checker ends with its refused listen.
        MainLooper.runUntil(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().startsWith(ListenTester.class.getName() + "$")), 2000);
    }

    /** Whether a datagram to the port on this machine comes back, trying for about a second. */
    private static boolean echoes(int port) throws Exception {
        // Five tries of a 200 ms receive timeout give the "about a second".
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(200);
            byte[] ping = "ping".getBytes();
            for (int i = 0; i < 5; i++) {
                socket.send(new DatagramPacket(ping, ping.length, InetAddress.getLoopbackAddress(), port));
                try {
                    DatagramPacket reply = new DatagramPacket(new byte[16], 16);
                    socket.receive(reply);
                    // Returns at the first datagram received, and is true only when that datagram
                    // is 4 bytes long, like the ping.
                    return reply.getLength() == ping.length;
                } catch (SocketTimeoutException e) {
                    // not answered yet
                } catch (java.io.IOException e) {
                    // Other I/O errors pause 200 ms before the next try, so such tries do not fire
                    // back to back.
                    SystemClock.sleep(200);
                }
            }
            return false;
        }
    }

    private static boolean threadLog(String fragment) {
        return ShadowLog.getLogsForTag("P2P").stream().anyMatch(l -> l.msg.startsWith(fragment));
    }

    @Test
    public void readWriteTotalsPerDirection() {
        DIDModel both = model(DID, 1);
        // Mode 1 with two threads: in the default direction, channels 0 and 1 each write and read
        // 1028096 bytes.
        both.threadNum = 2;
        run(new ReadWriteTester(RuntimeEnvironment.getApplication(), log), both);
        for (int channel = 0; channel < 2; channel++) {
            assertTrue(threadLog("ThreadWrite " + channel + " done, TotalSize: 1028096"));
            assertTrue(threadLog("Thread Read " + channel + " done, TotalSize: 1028096"));
        }

        ShadowLog.clear();
        DIDModel deviceWrites = model(DID, 1);
        // Direction 1 has only the device writing. The tester reads and logs no ThreadWrite line,
        // and 1028096 / 1048576 ≈ 0.98 MByte.
        deviceWrites.direction = 1;
        String out = run(new ReadWriteTester(RuntimeEnvironment.getApplication(), log), deviceWrites);
        assertTrue(out, out.contains("Read Channel 0 RemoteAddr="));
        assertTrue(out, out.contains("TotalSize: 1028096 Byte(0.98 MByte)"));
        assertFalse(threadLog("ThreadWrite"));
    }

    @Test
    public void aShortLastBlockEndsTheRead() {
        String did = "KITC-000002-SHORT";
        // A device that writes 50 bytes of the pattern, then closes.
        PPCS_APIs.standInDeviceOnline(did, session -> new Thread(() -> {
            PPCS_APIs.PPCS_Write(session, (byte) 0, new byte[]{1}, 1);
            PPCS_APIs.PPCS_Read(session, (byte) 0, new byte[4], new int[]{4}, 2000);
            byte[] data = new byte[50];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) i;
            }
            PPCS_APIs.PPCS_Write(session, (byte) 0, data, data.length);
            PPCS_APIs.PPCS_Close(session);
        }).start());
        try {
            DIDModel model = model(did, 1);
            model.direction = 1;
            run(new ReadWriteTester(RuntimeEnvironment.getApplication(), log), model);
            // A total of exactly 50 shows the read stopped at the short block and the close.
            assertTrue(threadLog("Thread Read 0 done, TotalSize: 50,"));
        } finally {
            // Taken offline in finally so the DID's registration does not outlive the test.
            PPCS_APIs.standInDeviceOffline(did);
        }
    }

    @Test
    public void aClosedSessionEndsTheFrameTransfer() {
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        ReadWriteTester tester = new ReadWriteTester(RuntimeEnvironment.getApplication(), log);
        // The listener collects each frame buffer and ignores the text messages.
        tester.setDataCallBackListener(new ReadWriteTester.OnDataCallBackListener() {
            @Override
            public void readWriteData(byte[] readBuff) {
                frames.add(readBuff);
            }

            @Override
            public void readWriteMsg(int type, String data) {
            }
        });
        DIDModel model = model(DID, 0);
        assertTrue(tester.checkDID(model));
        tester.startTester(model);
        // Waits up to 10 s for more than 40 frames; the end message is not awaited, because the
        // run keeps going until the camera stops.
        MainLooper.runUntil(() -> frames.size() > 40, 10000);
        // Frame sizes whose header's low byte is 0x80 or more are read as unsigned.
        assertTrue(frames.stream().anyMatch(f -> f.length > 255 && (f.length & 0x80) != 0));
        // Stopping the camera closes the session from the device side, which should end the tester
        // and log the remote close.
        camera.stop();
        MainLooper.runUntil(() -> log.done, 10000);
        assertTrue(threadLog("\nSession Remote Close!!"));
        // A new camera is started so that tearDown's stop has a running one to stop.
        camera = CameraStandIn.start(DID);
    }
}
