// Stand-in for the native PPCS P2P library (JNI), which cannot be had here: a small in-process
// network where clients in this process open sessions to stand-in devices (see CameraStandIn)
// and real bytes move between the two ends.
package com.p2p.pppp_api;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPCS_APIs {

    public static final int ERROR_PPCS_SUCCESSFUL = 0;
    public static final int ERROR_PPCS_NOT_INITIALIZED = -1;
    public static final int ERROR_PPCS_ALREADY_INITIALIZED = -2;
    public static final int ERROR_PPCS_TIME_OUT = -3;
    public static final int ERROR_PPCS_INVALID_ID = -4;
    public static final int ERROR_PPCS_INVALID_PARAMETER = -5;
    public static final int ERROR_PPCS_DEVICE_NOT_ONLINE = -6;
    public static final int ERROR_PPCS_INVALID_SESSION_HANDLE = -11;
    public static final int ERROR_PPCS_SESSION_CLOSED_REMOTE = -12;
    public static final int ERROR_PPCS_SESSION_CLOSED_TIMEOUT = -13;
    public static final int ERROR_PPCS_SESSION_CLOSED_CALLED = -14;
    public static final int ERROR_PPCS_INVALID_APILICENSE = -21;

    /** 5.0.0.0 as 0xAABBCCDD. */
    private static final int API_VERSION = 0x05000000;

    private static final int CHANNEL_COUNT = 8;
    private static final byte LAN_SEARCH_ONLINE_CHECK = (byte) 0x7F;
    private static final byte LAN_SEARCH_LAST_LOGIN = (byte) 0x79;
    private static final byte MODE_LAN = 0;

    private static final Pattern DID_PATTERN = Pattern.compile("^([A-Z]+-[0-9]{6}-[A-Z]+)(:.*)?$");

    /** Guards the state below: init flag, devices, session handles. */
    private static final Object LOCK = new Object();
    private static volatile boolean initialized;
    private static long initTimeMs;
    private static int nextHandle;
    private static int nextSocket = 1;
    private static final Map<Integer, End> ENDS = new HashMap<>();
    private static final Map<String, Device> DEVICES = new HashMap<>();
    private static volatile String cachedLanIp;

    /** A device that is online on the stand-in network. */
    private static final class Device {
        final String did;
        final long onlineMs;
        final int port;
        final IntConsumer sessionHandler;

        Device(String did, int port, IntConsumer sessionHandler) {
            this.did = did;
            this.onlineMs = System.currentTimeMillis();
            this.port = port;
            this.sessionHandler = sessionHandler;
        }
    }

    /** Bytes and packets waiting to be read at one end on one channel. */
    private static final class Chan {
        final ArrayDeque<byte[]> data = new ArrayDeque<>();
        int headOffset;
        long dataBytes;
        final ArrayDeque<byte[]> pkts = new ArrayDeque<>();
        long pktBytes;

        void clear() {
            data.clear();
            headOffset = 0;
            dataBytes = 0;
            pkts.clear();
            pktBytes = 0;
        }
    }

    /** One end of a session; its handle is what the API calls take. */
    private static final class End {
        final int handle;
        final boolean device;
        final Device dev;
        final int socket;
        final int localPort;
        final Chan[] chans = new Chan[CHANNEL_COUNT];
        End peer;
        volatile boolean closed;

        End(int handle, boolean device, Device dev, int socket, int localPort) {
            this.handle = handle;
            this.device = device;
            this.dev = dev;
            this.socket = socket;
            this.localPort = localPort;
            for (int i = 0; i < CHANNEL_COUNT; i++) {
                chans[i] = new Chan();
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Stand-in hooks (not part of the native library): used by CameraStandIn to go online and
    // offline and to receive the device side of new sessions.
    // ---------------------------------------------------------------------------------------

    /**
     * Stand-in hook: puts a device online under did (PREFIX-NNNNNN-CHECK, no ":..." suffix).
     * sessionHandler is called with the device-side handle of each new session, on the
     * connecting thread, so it should hand the work to a thread of its own. Answers 0,
     * ERROR_PPCS_INVALID_ID for a malformed DID, or ERROR_PPCS_INVALID_PARAMETER for a null
     * handler or a DID that is already online.
     */
    public static int standInDeviceOnline(String did, IntConsumer sessionHandler) {
        if (did == null || !DID_PATTERN.matcher(did).matches() || did.contains(":")) {
            return ERROR_PPCS_INVALID_ID;
        }
        if (sessionHandler == null) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        int port = pickPort(-1);
        synchronized (LOCK) {
            if (DEVICES.containsKey(did)) {
                return ERROR_PPCS_INVALID_PARAMETER;
            }
            DEVICES.put(did, new Device(did, port, sessionHandler));
        }
        return ERROR_PPCS_SUCCESSFUL;
    }

    /**
     * Stand-in hook: takes the device offline and force-closes the device side of all its
     * sessions (their clients then get ERROR_PPCS_SESSION_CLOSED_REMOTE). Answers 0, or
     * ERROR_PPCS_DEVICE_NOT_ONLINE when it was not online.
     */
    public static int standInDeviceOffline(String did) {
        List<End> toClose = new ArrayList<>();
        synchronized (LOCK) {
            Device dev = DEVICES.remove(did);
            if (dev == null) {
                return ERROR_PPCS_DEVICE_NOT_ONLINE;
            }
            for (End end : ENDS.values()) {
                if (end.device && end.dev == dev) {
                    toClose.add(end);
                }
            }
        }
        for (End end : toClose) {
            closeEnd(end, true);
        }
        return ERROR_PPCS_SUCCESSFUL;
    }

    // ---------------------------------------------------------------------------------------
    // Library calls
    // ---------------------------------------------------------------------------------------

    public static int PPCS_GetAPIVersion() {
        return API_VERSION;
    }

    public static int PPCS_Initialize(String initString) {
        if (initString == null || initString.isEmpty()) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        synchronized (LOCK) {
            if (initialized) {
                return ERROR_PPCS_ALREADY_INITIALIZED;
            }
            initialized = true;
            initTimeMs = System.currentTimeMillis();
        }
        return ERROR_PPCS_SUCCESSFUL;
    }

    /** Force-closes every client-side session of this process; devices see the remote close. */
    public static int PPCS_DeInitialize() {
        List<End> toClose = new ArrayList<>();
        synchronized (LOCK) {
            if (!initialized) {
                return ERROR_PPCS_NOT_INITIALIZED;
            }
            initialized = false;
            for (End end : ENDS.values()) {
                if (!end.device) {
                    toClose.add(end);
                }
            }
        }
        for (End end : toClose) {
            closeEnd(end, true);
        }
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_NetworkDetect(st_PPCS_NetInfo info, int udpPort) {
        return networkDetect(info);
    }

    public static int PPCS_NetworkDetectByServer(st_PPCS_NetInfo info, int udpPort, String serverString) {
        return networkDetect(info);
    }

    /**
     * JSON with LastLoginAck: the seconds since PPCS_Initialize (this
     * network's server never acks a login, as every PPCS_Listen is refused), or -1 before
     * PPCS_Initialize.
     */
    public static String PPCS_GetAPIInformation() {
        long lastLoginAck;
        synchronized (LOCK) {
            lastLoginAck = initialized ? (System.currentTimeMillis() - initTimeMs) / 1000 : -1;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("LastLoginAck", lastLoginAck);
        } catch (JSONException e) {
            return "{}";
        }
        return json.toString();
    }

    public static int PPCS_LoginStatus_Check(byte[] status) {
        if (!initialized) {
            return ERROR_PPCS_NOT_INITIALIZED;
        }
        if (status == null || status.length < 1) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        status[0] = -1;
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_Connect(String did, byte lanSearch, int udpPort) {
        return connect(did, lanSearch, udpPort);
    }

    public static int PPCS_ConnectByServer(String did, byte lanSearch, int udpPort, String serverString) {
        return connect(did, lanSearch, udpPort);
    }

    /** Connects never block in this stand-in, so there is nothing to break. */
    public static int PPCS_Connect_Break() {
        return ERROR_PPCS_SUCCESSFUL;
    }

    /** The P2P server checks the APILicense; this stand-in network refuses every licence. */
    public static int PPCS_Listen(String did, int timeoutSec, int udpPort, byte mode, String license) {
        if (!initialized) {
            return ERROR_PPCS_NOT_INITIALIZED;
        }
        if (parseDid(did) == null) {
            return ERROR_PPCS_INVALID_ID;
        }
        return ERROR_PPCS_INVALID_APILICENSE;
    }

    public static int PPCS_Listen_Break() {
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_Check(int session, st_PPCS_Session info) {
        End end = lookup(session);
        int ret = checkUsable(end);
        if (ret != 0) {
            return ret;
        }
        if (info == null) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        String ip = lanIp();
        End peer = end.peer;
        info.Skt = end.socket;
        info.RemoteIP = ip;
        info.RemotePort = peer.localPort;
        info.MyLocalIP = ip;
        info.MyLocalPort = end.localPort;
        info.DID = end.dev.did;
        info.bCorD = (byte) (end.device ? 1 : 0);
        info.bMode = MODE_LAN;
        return peer.closed ? ERROR_PPCS_SESSION_CLOSED_REMOTE : ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_Read(int session, byte channel, byte[] buf, int[] size, int timeoutMs) {
        End end = lookup(session);
        int ret = checkReceive(end, channel, buf, size);
        if (ret != 0) {
            return ret;
        }
        int want = size[0];
        Chan chan = end.chans[channel];
        long deadline = timeoutMs < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutMs;
        synchronized (chan) {
            while (true) {
                if (end.closed) {
                    size[0] = 0;
                    return ERROR_PPCS_SESSION_CLOSED_CALLED;
                }
                if (chan.dataBytes >= want) {
                    size[0] = takeData(chan, buf, want);
                    return ERROR_PPCS_SUCCESSFUL;
                }
                if (end.peer.closed) {
                    size[0] = takeData(chan, buf, (int) chan.dataBytes);
                    return ERROR_PPCS_SESSION_CLOSED_REMOTE;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    size[0] = takeData(chan, buf, (int) chan.dataBytes);
                    return ERROR_PPCS_TIME_OUT;
                }
                if (!waitOn(chan, left)) {
                    size[0] = 0;
                    return ERROR_PPCS_SESSION_CLOSED_CALLED;
                }
            }
        }
    }

    public static int PPCS_Write(int session, byte channel, byte[] buf, int size) {
        return send(session, channel, buf, size, false);
    }

    /**
     * writeSize[0]: bytes (stream and packets) this end wrote on the channel that the other end
     * has not read yet.
     */
    public static int PPCS_Check_Buffer(int session, byte channel, int[] writeSize, int[] readSize) {
        End end = lookup(session);
        int ret = checkUsable(end);
        if (ret != 0) {
            return ret;
        }
        if (channel < 0 || channel >= CHANNEL_COUNT) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        Chan out = end.peer.chans[channel];
        if (writeSize != null && writeSize.length > 0) {
            synchronized (out) {
                writeSize[0] = (int) Math.min(Integer.MAX_VALUE, out.dataBytes + out.pktBytes);
            }
        }
        return end.peer.closed ? ERROR_PPCS_SESSION_CLOSED_REMOTE : ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_PktSend(int session, byte channel, byte[] buf, int size) {
        return send(session, channel, buf, size, true);
    }

    /**
     * Queues a copy of buf's first size bytes for the other end: as stream data, or as one packet.
     */
    private static int send(int session, byte channel, byte[] buf, int size, boolean packet) {
        End end = lookup(session);
        int ret = checkUsable(end);
        if (ret != 0) {
            return ret;
        }
        if (channel < 0 || channel >= CHANNEL_COUNT || buf == null || size <= 0 || size > buf.length) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        byte[] copy = new byte[size];
        System.arraycopy(buf, 0, copy, 0, size);
        Chan chan = end.peer.chans[channel];
        synchronized (chan) {
            if (end.closed) {
                return ERROR_PPCS_INVALID_SESSION_HANDLE;
            }
            if (end.peer.closed) {
                return ERROR_PPCS_SESSION_CLOSED_REMOTE;
            }
            if (packet) {
                chan.pkts.addLast(copy);
                chan.pktBytes += size;
            } else {
                chan.data.addLast(copy);
                chan.dataBytes += size;
            }
            chan.notifyAll();
        }
        return size;
    }

    /**
     * The checks before a read or packet receive: 0, or the error with size[0] set to 0.
     */
    private static int checkReceive(End end, byte channel, byte[] buf, int[] size) {
        int ret = checkUsable(end);
        if (ret == 0 && (channel < 0 || channel >= CHANNEL_COUNT || buf == null || size == null
                || size.length < 1 || size[0] <= 0 || size[0] > buf.length)) {
            ret = ERROR_PPCS_INVALID_PARAMETER;
        }
        if (ret != 0 && size != null && size.length > 0) {
            size[0] = 0;
        }
        return ret;
    }

    /**
     * Gives one packet: size[0] becomes its length (cut to the buffer's room when the packet is
     * larger than size[0]).
     */
    public static int PPCS_PktRecv(int session, byte channel, byte[] buf, int[] size, int timeoutMs) {
        End end = lookup(session);
        int ret = checkReceive(end, channel, buf, size);
        if (ret != 0) {
            return ret;
        }
        int room = size[0];
        Chan chan = end.chans[channel];
        long deadline = timeoutMs < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutMs;
        synchronized (chan) {
            while (true) {
                if (end.closed) {
                    size[0] = 0;
                    return ERROR_PPCS_SESSION_CLOSED_CALLED;
                }
                if (!chan.pkts.isEmpty()) {
                    byte[] pkt = chan.pkts.removeFirst();
                    chan.pktBytes -= pkt.length;
                    int n = Math.min(room, pkt.length);
                    System.arraycopy(pkt, 0, buf, 0, n);
                    size[0] = n;
                    return ERROR_PPCS_SUCCESSFUL;
                }
                if (end.peer.closed) {
                    size[0] = 0;
                    return ERROR_PPCS_SESSION_CLOSED_REMOTE;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    size[0] = 0;
                    return ERROR_PPCS_TIME_OUT;
                }
                if (!waitOn(chan, left)) {
                    size[0] = 0;
                    return ERROR_PPCS_SESSION_CLOSED_CALLED;
                }
            }
        }
    }

    /** Graceful: the other end still reads what is queued for it, then gets CLOSED_REMOTE. */
    public static int PPCS_Close(int session) {
        return close(session, false);
    }

    /** At once: what this end wrote and the other end has not read yet is dropped. */
    public static int PPCS_ForceClose(int session) {
        return close(session, true);
    }

    // ---------------------------------------------------------------------------------------

    private static int close(int session, boolean force) {
        End end = lookup(session);
        int ret = checkUsable(end);
        if (ret != 0) {
            return ret;
        }
        return closeEnd(end, force) ? ERROR_PPCS_SUCCESSFUL : ERROR_PPCS_INVALID_SESSION_HANDLE;
    }

    /** Closes one end; false when it was already closed. Wakes every waiter on both ends. */
    private static boolean closeEnd(End end, boolean force) {
        synchronized (LOCK) {
            if (end.closed) {
                return false;
            }
            end.closed = true;
            ENDS.remove(end.handle);
        }
        for (Chan chan : end.chans) {
            synchronized (chan) {
                chan.clear();
                chan.notifyAll();
            }
        }
        for (Chan chan : end.peer.chans) {
            synchronized (chan) {
                if (force) {
                    chan.clear();
                }
                chan.notifyAll();
            }
        }
        return true;
    }

    private static End lookup(int session) {
        synchronized (LOCK) {
            return ENDS.get(session);
        }
    }

    /**
     * 0 when the end can be used. Device-side handles belong to the stand-in device, so they do
     * not depend on this process's PPCS_Initialize.
     */
    private static int checkUsable(End end) {
        if ((end == null || !end.device) && !initialized) {
            return ERROR_PPCS_NOT_INITIALIZED;
        }
        if (end == null || end.closed) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        return ERROR_PPCS_SUCCESSFUL;
    }

    /** Waits on chan (its monitor held); false when the thread was interrupted. */
    private static boolean waitOn(Chan chan, long ms) {
        try {
            chan.wait(Math.max(1, ms));
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Moves up to n queued stream bytes of chan into buf; answers the count moved. */
    private static int takeData(Chan chan, byte[] buf, int n) {
        int done = 0;
        while (done < n && !chan.data.isEmpty()) {
            byte[] head = chan.data.peekFirst();
            int k = Math.min(n - done, head.length - chan.headOffset);
            System.arraycopy(head, chan.headOffset, buf, done, k);
            done += k;
            chan.headOffset += k;
            if (chan.headOffset == head.length) {
                chan.data.removeFirst();
                chan.headOffset = 0;
            }
        }
        chan.dataBytes -= done;
        return done;
    }

    private static int connect(String did, byte lanSearch, int udpPort) {
        if (!initialized) {
            return ERROR_PPCS_NOT_INITIALIZED;
        }
        String bareDid = parseDid(did);
        if (bareDid == null) {
            return ERROR_PPCS_INVALID_ID;
        }
        Device dev;
        End client;
        End device;
        synchronized (LOCK) {
            dev = DEVICES.get(bareDid);
            if (dev == null) {
                return ERROR_PPCS_DEVICE_NOT_ONLINE;
            }
            if (lanSearch == LAN_SEARCH_ONLINE_CHECK) {
                return ERROR_PPCS_SUCCESSFUL;
            }
            if (lanSearch == LAN_SEARCH_LAST_LOGIN) {
                return (int) ((System.currentTimeMillis() - dev.onlineMs) / 1000);
            }
        }
        int clientPort = pickPort(udpPort > 0 ? udpPort : -1);
        if (clientPort == dev.port) {
            clientPort = pickPort(-1);
        }
        synchronized (LOCK) {
            if (!initialized) {
                return ERROR_PPCS_NOT_INITIALIZED;
            }
            if (DEVICES.get(bareDid) != dev) {
                return ERROR_PPCS_DEVICE_NOT_ONLINE;
            }
            client = new End(nextHandle++, false, dev, nextSocket++, clientPort);
            device = new End(nextHandle++, true, dev, nextSocket++, dev.port);
            client.peer = device;
            device.peer = client;
            ENDS.put(client.handle, client);
            ENDS.put(device.handle, device);
        }
        try {
            dev.sessionHandler.accept(device.handle);
        } catch (RuntimeException e) {
            closeEnd(device, true);
        }
        return client.handle;
    }

    /** The DID without any ":..." suffix, or null when it is malformed. */
    private static String parseDid(String did) {
        if (did == null) {
            return null;
        }
        Matcher m = DID_PATTERN.matcher(did.trim());
        return m.matches() ? m.group(1) : null;
    }

    private static int networkDetect(st_PPCS_NetInfo info) {
        if (!initialized) {
            return ERROR_PPCS_NOT_INITIALIZED;
        }
        if (info == null) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        // The stand-in network has no Internet side: no server answers, so no WAN address or NAT
        // type is known.
        info.bFlagInternet = 0;
        info.bFlagHostResolved = 0;
        info.bFlagServerHello = 0;
        info.NAT_Type = 0;
        cachedLanIp = findLanIp();
        info.MyLanIP = cachedLanIp;
        info.MyWanIP = "0.0.0.0";
        return ERROR_PPCS_SUCCESSFUL;
    }

    /** This machine's LAN address, looked up once and again at each network detect. */
    private static String lanIp() {
        String ip = cachedLanIp;
        if (ip == null) {
            ip = findLanIp();
            cachedLanIp = ip;
        }
        return ip;
    }

    /** First site-local IPv4 address of an up, non-loopback interface, else 127.0.0.1. */
    private static String findLanIp() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr instanceof Inet4Address && addr.isSiteLocalAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            // falls through to loopback
        }
        return "127.0.0.1";
    }

    /** The wanted port when > 0, else a free UDP port the system picks. */
    private static int pickPort(int wanted) {
        if (wanted > 0) {
            return wanted;
        }
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        } catch (SocketException e) {
            synchronized (LOCK) {
                return 40000 + (nextSocket++ % 20000);
            }
        }
    }
}
