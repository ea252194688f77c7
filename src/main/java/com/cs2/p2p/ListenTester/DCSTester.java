package com.cs2.p2p.ListenTester;

import android.content.Context;
import android.os.Handler;

import com.cs2.p2p.Base.BaseTester;
import com.cs2.p2p.Model.UDPRecvEcho;
import com.cs2.p2p.Util.LogUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Keeps a UDP echo running on a port while the listen test runs.
 */
public class DCSTester extends BaseTester {
    private UDPRecvEcho mEcho;

    public DCSTester(Context context, Handler handle) {
        super(context, handle);
    }

    /**
     * A live echo is left running, so a second start never opens another socket on the port.
     */
    public void startTesterWithPort(int port) {
        if (mEcho != null && mEcho.isAlive()) {
            return;
        }
        // No socket timeout: the echo blocks in receive, and stopTester wakes it with a datagram.
        mEcho = new UDPRecvEcho(port, 0);
        mEcho.start();
    }

    @Override
    public void stopTester() {
        // mEcho is cleared before waiting, so a later start creates a new echo even if this one
        // outlasts the one-second join.
        UDPRecvEcho echo = mEcho;
        mEcho = null;
        if (echo == null || !echo.isAlive()) {
            return;
        }
        // Set before the wake-up datagram, so the echo sees it as soon as receive returns.
        echo.stopRun = true;
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] buf = new byte[]{'s', 't', 'o', 'p'};
            socket.send(new DatagramPacket(buf, buf.length, InetAddress.getLoopbackAddress(), echo.port));
            // Waits at most 1000 ms; a slower echo is left to end on its own.
            echo.join(1000);
        } catch (IOException | InterruptedException e) {
            LogUtil.e("DCSTester stop: " + e.getMessage());
        }
    }
}
