package com.cs2.p2p.Model;

import com.cs2.p2p.Util.LogUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Asks the wakeup servers how long ago a sleeping device last logged in.
 * <p>
 * One UDP datagram goes to each server at PORT:
 * {@code WAKEUP_QUERY SEQ=<seq> DID=<did> KEY=<wakeupKey>}; a server answers
 * {@code WAKEUP_REPLY SEQ=<seq> DID=<did> LAST_SLEEP_LOGIN=<seconds or -1>}.
 */
public class WakeupQuery {
    public static final int PORT = 12305;

    /** Servers answered, but none has a sleep login for the DID. */
    public static final int NO_SLEEP_LOGIN = -1;
    public static final int BAD_ARGUMENTS = -2;
    public static final int SOCKET_ERROR = -3;
    /** stopQuery was set before every server had answered. */
    public static final int QUERY_STOPPED = -4;
    /** No server answered. */
    public static final int NO_RESPONSE = -99;

    /** First words of a question and of an answer. */
    public static final String REQUEST = "WAKEUP_QUERY";
    public static final String REPLY = "WAKEUP_REPLY";

    /** How long a query waits for the answers, and the slices it waits in to see stopQuery. */
    private static final int WAIT_MS = 1500;
    private static final int SLICE_MS = 100;

    /**
     * Set from another thread to end a running query; query clears it when it starts.
     */
    public volatile boolean stopQuery = false;

    /**
     * Per queried IP (as given to query): the seconds since the last sleep login, -1 when that
     * server has none, or -99 when it did not answer. Refilled by every query.
     */
    public Map<String, Integer> lastLoginMap = new ConcurrentHashMap<>();

    private final Random random = new Random();

    /**
     * Returns the most recent (smallest) sleep-login value among the answers, -1 when servers
     * answered but none has a sleep login for the DID, -99 when no server answered, -2 for bad
     * arguments, -3 on a socket error, -4 when stopped by stopQuery.
     */
    public int query(String did, String wakeupKey, List<String> ips) {
        // Clearing here means a stop set before this call has no effect on it.
        stopQuery = false;
        // The map is refilled before the arguments are checked, so even a BAD_ARGUMENTS return
        // leaves every non-null IP marked -99.
        lastLoginMap.clear();
        if (ips != null) {
            for (String ip : ips) {
                if (ip != null) {
                    lastLoginMap.put(ip, NO_RESPONSE);
                }
            }
        }
        // Words of the request and reply are split on spaces, so a DID or key holding a space is
        // rejected; the key must be exactly 16 characters.
        if (did == null || did.trim().isEmpty() || did.contains(" ") || wakeupKey == null
                || wakeupKey.length() != 16 || wakeupKey.contains(" ") || ips == null || ips.isEmpty()) {
            LogUtil.e("WakeupQuery bad arguments: did=" + did + ", ips=" + ips);
            return BAD_ARGUMENTS;
        }

        // A fresh SEQ in 0 to Integer.MAX_VALUE - 1 ties each reply to this query.
        int seq = random.nextInt(Integer.MAX_VALUE);
        byte[] request = String.format("%s SEQ=%d DID=%s KEY=%s", REQUEST, seq, did, wakeupKey)
                .getBytes(StandardCharsets.UTF_8);

        DatagramSocket socket;
        try {
            socket = new DatagramSocket();
            // This 100 ms receive timeout is what lets the loop check stopQuery and the deadline
            // between datagrams.
            socket.setSoTimeout(SLICE_MS);
        } catch (SocketException e) {
            LogUtil.e("WakeupQuery create socket exception: " + e.getMessage());
            return SOCKET_ERROR;
        }

        try {
            // Server address -> the IP strings given for it (the same server may be listed twice).
            Map<String, List<String>> waiting = new HashMap<>();
            for (String ip : ips) {
                if (ip == null) {
                    continue;
                }
                InetAddress address;
                try {
                    address = InetAddress.getByName(ip);
                } catch (UnknownHostException e) {
                    LogUtil.e("WakeupQuery unknown host " + ip + ": " + e.getMessage());
                    // An unresolvable name gets no request and stays -99 in lastLoginMap.
                    continue;
                }
                // An IOException from any send ends the whole query with SOCKET_ERROR through the
                // outer catch.
                socket.send(new DatagramPacket(request, request.length, address, PORT));
                LogUtil.d("WakeupQuery sent to " + ip + ":" + PORT + " DID=" + did);
                // Keyed by numeric address because the reply packet carries only the address; two
                // names of one server both take its single answer.
                waiting.computeIfAbsent(address.getHostAddress(), k -> new ArrayList<>()).add(ip);
            }

            byte[] buffer = new byte[512];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            long deadline = System.currentTimeMillis() + WAIT_MS;
            // Waits at most 1500 ms in all and leaves early once every address has answered.
            while (!waiting.isEmpty() && System.currentTimeMillis() < deadline) {
                if (stopQuery) {
                    LogUtil.d("WakeupQuery stopped, DID=" + did);
                    // Values already received stay in lastLoginMap; the finally still closes the
                    // socket.
                    return QUERY_STOPPED;
                }
                try {
                    // receive shrinks the length to the last datagram, so it is reset to the full
                    // buffer each time.
                    packet.setLength(buffer.length);
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                // Only datagrams sent from the server port are read as answers.
                if (packet.getPort() != PORT) {
                    continue;
                }
                String from = packet.getAddress().getHostAddress();
                Integer value = parseReply(new String(packet.getData(), 0, packet.getLength(),
                        StandardCharsets.UTF_8), seq, did);
                // Stale answers of an earlier query and unasked senders are ignored.
                if (value == null || !waiting.containsKey(from)) {
                    continue;
                }
                // Each address is answered once; a repeated reply from it no longer finds it in
                // waiting and is skipped.
                List<String> answeredIps = waiting.remove(from);
                for (String ip : answeredIps) {
                    lastLoginMap.put(ip, value);
                }
                LogUtil.d("WakeupQuery reply from " + answeredIps + ": LastSleepLogin=" + value);
            }
        } catch (IOException e) {
            LogUtil.e("WakeupQuery IO exception: " + e.getMessage());
            return SOCKET_ERROR;
        } finally {
            socket.close();
        }

        // Example: {a=120, b=-1, c=-99} gives 120; {a=-1, b=-99} gives -1; only -99 values give
        // -99.
        boolean answered = false;
        int last = NO_SLEEP_LOGIN;
        for (int value : lastLoginMap.values()) {
            if (value == NO_RESPONSE) {
                continue;
            }
            answered = true;
            if (value >= 0 && (last < 0 || value < last)) {
                last = value;
            }
        }
        int result = answered ? last : NO_RESPONSE;
        LogUtil.d("WakeupQuery DID=" + did + " result=" + result + " " + lastLoginMap);
        return result;
    }

    /**
     * The LAST_SLEEP_LOGIN value of a reply to this query (matching SEQ and DID), else null.
     */
    static Integer parseReply(String text, int seq, String did) {
        // Needs at least four words starting with WAKEUP_REPLY; the fields may come in any order,
        // and a repeated field keeps its last value.
        String[] parts = text.trim().split(" ");
        if (parts.length < 4 || !REPLY.equals(parts[0])) {
            return null;
        }
        String replySeq = null;
        String replyDid = null;
        String value = null;
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].startsWith("SEQ=")) {
                replySeq = parts[i].substring(4);
            } else if (parts[i].startsWith("DID=")) {
                replyDid = parts[i].substring(4);
            } else if (parts[i].startsWith("LAST_SLEEP_LOGIN=")) {
                value = parts[i].substring(17);
            }
        }
        // did is non-null here because query has already checked it.
        if (!String.valueOf(seq).equals(replySeq) || !did.equals(replyDid) || value == null) {
            return null;
        }
        try {
            int seconds = Integer.parseInt(value);
            // Any negative value becomes -1, e.g. "-5" gives -1; a non-number returns null, as
            // though no answer came.
            return seconds < 0 ? NO_SLEEP_LOGIN : seconds;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
