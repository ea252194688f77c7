// Stand-in for the wakeup server that sleeping cameras log in to: a UDP server on
// 127.0.0.1:WakeupQuery.PORT answering WakeupQuery's questions with the seconds since a DID's
// last sleep login (-1 when it has none).
package com.p2p.wakeup;

import com.cs2.p2p.Model.WakeupQuery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WakeupServerStandIn {

    private static final String TAG = "WakeupServerStandIn";

    private final DatagramSocket socket;
    private final Thread thread;
    /** DID -> time of its last sleep login (System.currentTimeMillis()). */
    private final Map<String, Long> lastSleepLogin = new ConcurrentHashMap<>();
    private volatile boolean running = true;
    private volatile int answered;

    private WakeupServerStandIn(DatagramSocket socket) {
        this.socket = socket;
        this.thread = new Thread(this::serve, TAG);
        this.thread.setDaemon(true);
    }

    /** Binds 127.0.0.1:WakeupQuery.PORT and starts answering. */
    public static WakeupServerStandIn start() throws SocketException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), WakeupQuery.PORT));
        socket.setSoTimeout(200);
        WakeupServerStandIn server = new WakeupServerStandIn(socket);
        server.thread.start();
        log("listening on 127.0.0.1:" + WakeupQuery.PORT);
        return server;
    }

    /** Stops answering and frees the port. */
    public void stop() {
        running = false;
        socket.close();
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        log("stopped after " + answered + " answers");
    }

    /** Records that did logged in to sleep secondsAgo seconds ago. */
    public void setLastSleepLogin(String did, int secondsAgo) {
        lastSleepLogin.put(did, System.currentTimeMillis() - secondsAgo * 1000L);
    }

    private void serve() {
        byte[] buffer = new byte[512];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (running) {
            try {
                packet.setLength(buffer.length);
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                if (running) {
                    log("receive failed: " + e.getMessage());
                }
                break;
            }
            String question = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            String reply = answer(question);
            if (reply == null) {
                log("ignored: " + question);
                continue;
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            try {
                socket.send(new DatagramPacket(out, out.length, packet.getAddress(), packet.getPort()));
                answered++;
                log(question + " -> " + reply);
            } catch (IOException e) {
                if (running) {
                    log("send failed: " + e.getMessage());
                }
            }
        }
    }

    /** The answer to "WAKEUP_QUERY SEQ=<n> DID=<did> KEY=<key>", or null when malformed. */
    private String answer(String question) {
        String[] parts = question.trim().split(" ");
        if (parts.length < 4 || !WakeupQuery.REQUEST.equals(parts[0])) {
            return null;
        }
        String seq = null;
        String did = null;
        String key = null;
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].startsWith("SEQ=")) {
                seq = parts[i].substring(4);
            } else if (parts[i].startsWith("DID=")) {
                did = parts[i].substring(4);
            } else if (parts[i].startsWith("KEY=")) {
                key = parts[i].substring(4);
            }
        }
        if (seq == null || did == null || did.isEmpty() || key == null || key.length() != 16) {
            return null;
        }
        Long loginMs = lastSleepLogin.get(did);
        long seconds = loginMs == null ? -1 : Math.max(0, (System.currentTimeMillis() - loginMs) / 1000);
        return String.format("%s SEQ=%s DID=%s LAST_SLEEP_LOGIN=%d", WakeupQuery.REPLY, seq, did, seconds);
    }

    private static void log(String msg) {
        System.out.println(TAG + ": " + msg);
    }
}
