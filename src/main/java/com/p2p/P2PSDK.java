/*
 * Wraps the native PPCS calls in one lazily created shared instance. configP2PSDK turns the
 * reported API version into static feature flags, checkDID normalises identifiers, initializeP2P
 * and deInitializeP2P manage the library's lifetime, and networkDetect and checkSession turn
 * native structs into report text or a SessionModel. Most calls leave a readable outcome in
 * mLastResultString, which callers read after the call returns. deInitializeP2P consults the three
 * public running flags and refuses while any is set; init, de-init and model updates are
 * synchronized on the instance.
 */
package com.p2p;

import android.content.Context;

import com.cs2.p2p.Model.DIDModel;
import com.cs2.p2p.Model.SessionModel;
import com.cs2.p2p.Util.LogUtil;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_NetInfo;
import com.p2p.pppp_api.st_PPCS_Session;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The testers' wrapper of the PPCS API, one per process: several testers share it, so
 * initialisation and de-initialisation go through here.
 */
public class P2PSDK {

    /** Features of the loaded PPCS API, from the version it reports. */
    public static boolean AVAILABLE_0x7X_Timeout;
    public static boolean AVAILABLE_WAKEUP_INFO;
    public static boolean AVAILABLE_TCP_RELAY;
    public static boolean AVAILABLE_RP2P;
    public static boolean AVAILABLE_INFORMATION;

    /**
     * Versions pack one byte per component with the major number in the top byte, the same layout
     * configP2PSDK prints; TCP relay and information share one threshold.
     */
    private static final int VERSION_0x7X_TIMEOUT = 0x03050000;
    private static final int VERSION_TCP_RELAY = 0x04000000;
    private static final int VERSION_INFORMATION = 0x04000000;
    private static final int VERSION_RP2P = 0x04020000;
    private static final int VERSION_WAKEUP_INFO = 0x04050000;

    /** PREFIX-NNNNNN-CHECK, with an optional ":..." suffix. */
    private static final Pattern DID_PATTERN = Pattern.compile("^([A-Za-z]+-\\d{6}-[A-Za-z]+)(:.*)?$");

    /** Names of the PPCS error codes 0 to -25, indexed by -code. */
    private static final String[] ERROR_NAMES = {
            "ERROR_PPCS_SUCCESSFUL", "ERROR_PPCS_NOT_INITIALIZED", "ERROR_PPCS_ALREADY_INITIALIZED",
            "ERROR_PPCS_TIME_OUT", "ERROR_PPCS_INVALID_ID", "ERROR_PPCS_INVALID_PARAMETER",
            "ERROR_PPCS_DEVICE_NOT_ONLINE", "ERROR_PPCS_FAIL_TO_RESOLVE_NAME", "ERROR_PPCS_INVALID_PREFIX",
            "ERROR_PPCS_ID_OUT_OF_DATE", "ERROR_PPCS_NO_RELAY_SERVER_AVAILABLE",
            "ERROR_PPCS_INVALID_SESSION_HANDLE", "ERROR_PPCS_SESSION_CLOSED_REMOTE",
            "ERROR_PPCS_SESSION_CLOSED_TIMEOUT", "ERROR_PPCS_SESSION_CLOSED_CALLED",
            "ERROR_PPCS_REMOTE_SITE_BUFFER_FULL", "ERROR_PPCS_USER_LISTEN_BREAK", "ERROR_PPCS_MAX_SESSION",
            "ERROR_PPCS_UDP_PORT_BIND_FAILED", "ERROR_PPCS_USER_CONNECT_BREAK",
            "ERROR_PPCS_SESSION_CLOSED_INSUFFICIENT_MEMORY", "ERROR_PPCS_INVALID_APILICENSE",
            "ERROR_PPCS_FAIL_TO_CREATE_THREAD", "ERROR_PPCS_INVALID_DSK",
            "ERROR_PPCS_FAILED_TO_CONNECT_TCP_RELAY", "ERROR_PPCS_FAIL_TO_ALLOCATE_MEMORY"};

    /**
     * Indexed by st_PPCS_NetInfo.NAT_Type; networkDetect prints Unknown for any index outside 0 to
     * 3.
     */
    private static final String[] NAT_TYPES = {"Unknown", "IP-Restricted Cone", "Port-Restricted Cone", "Symmetric"};

    /** PPCS session modes: 0 LAN, 1 P2P, 2 relay, 3 TCP relay, 4 LAN TCP. */
    private static final String[] SESSION_MODES = {"LAN", "P2P", "RLY", "TCP", "TCP"};

    /**
     * Set on the first getInstance call and never replaced, so its state lasts for the process.
     */
    private static P2PSDK instance;

    /**
     * Overwritten by each checking or PPCS call, success included, so read it right after the call
     * it describes.
     */
    public String mLastResultString = "";
    /**
     * deInitializeP2P refuses to shut PPCS down while any of these is true; volatile so that check
     * sees writes made on other threads.
     */
    public volatile boolean mIsListenTesterRun;
    public volatile boolean mIsConnectionTesterRun;
    public volatile boolean mIsReadWriteTesterRun;

    /**
     * Init string of the last successful PPCS_Initialize, cleared on successful de-init; lets a
     * repeat initialisation with the same string count as success.
     */
    private String mInitString;
    /**
     * Keyed by DID, so a second model with the same DID replaces the first.
     */
    private final Map<String, DIDModel> mDIDModels = new HashMap<>();

    private P2PSDK() {
    }

    /**
     * Synchronized so two threads racing on the first call still share one instance.
     */
    public static synchronized P2PSDK getInstance() {
        if (instance == null) {
            instance = new P2PSDK();
        }
        return instance;
    }

    /**
     * The static flags stay false until this runs; each turns true when the reported version is at
     * least its threshold, e.g. 0x04020000 enables TCP relay, information and RP2P but not wakeup
     * info.
     */
    public void configP2PSDK(Context context) {
        int version = PPCS_APIs.PPCS_GetAPIVersion();
        AVAILABLE_0x7X_Timeout = version >= VERSION_0x7X_TIMEOUT;
        AVAILABLE_TCP_RELAY = version >= VERSION_TCP_RELAY;
        AVAILABLE_INFORMATION = version >= VERSION_INFORMATION;
        AVAILABLE_RP2P = version >= VERSION_RP2P;
        AVAILABLE_WAKEUP_INFO = version >= VERSION_WAKEUP_INFO;
        // Shifts out each byte, highest first, as one dotted component of the version.
        LogUtil.d(String.format(Locale.US, "PPCS API version %d.%d.%d.%d", (version >> 24) & 0xFF,
                (version >> 16) & 0xFF, (version >> 8) & 0xFF, version & 0xFF));
    }

    /**
     * The DID trimmed and upper-cased, its ":..." suffix kept; null when malformed, with the reason
     * in mLastResultString.
     */
    public String checkDID(String did) {
        // Null, empty or all-blank input fails before any matching.
        if (did == null || did.trim().isEmpty()) {
            mLastResultString = "DID 不能为空！";
            return null;
        }
        // Matching runs on the trimmed text and needs exactly six digits in the middle; e.g. "
        // abc-123456-xyz:1 " becomes "ABC-123456-XYZ:1".
        Matcher matcher = DID_PATTERN.matcher(did.trim());
        if (!matcher.matches()) {
            mLastResultString = "DID 格式错误！应为 PREFIX-NNNNNN-CHECK: " + did;
            return null;
        }
        // A valid DID clears any earlier reason.
        mLastResultString = "";
        // The suffix after ':' is kept as given.
        return matcher.group(1).toUpperCase(Locale.US) + (matcher.group(2) == null ? "" : matcher.group(2));
    }

    public synchronized void updateDIDModel(DIDModel model) {
        // Needs a non-null model, since model.did is read for the key.
        mDIDModels.put(model.did, model);
    }

    /**
     * 0 when initialised (or already initialised with the same init string), -2 when already
     * initialised with another one, else the PPCS error.
     */
    public synchronized int initializeP2P(String initString) {
        // Always calls the native side first; its result alone picks the branch below.
        int ret = PPCS_APIs.PPCS_Initialize(initString);
        if (ret == PPCS_APIs.ERROR_PPCS_SUCCESSFUL) {
            mInitString = initString;
            mLastResultString = String.format("PPCS_Initialize(%s) done! ret=%d\n", initString, ret);
        } else if (ret == PPCS_APIs.ERROR_PPCS_ALREADY_INITIALIZED) {
            // Only the string of the last success counts as a repeat; a null init string never
            // matches, so ALREADY_INITIALIZED is returned.
            if (initString != null && initString.equals(mInitString)) {
                mLastResultString = "PPCS is already initialized.\n";
                return PPCS_APIs.ERROR_PPCS_SUCCESSFUL;
            }
            mLastResultString = "PPCS is already initialized with another InitString.\n";
        } else {
            mLastResultString = String.format("PPCS_Initialize(%s) failed! ret=%d [%s]\n",
                    initString, ret, getP2PErrorMessage(ret));
        }
        return ret;
    }

    /**
     * Detects the network, by server when serverString is given; mLastResultString describes it.
     */
    public int networkDetect(String serverString) {
        st_PPCS_NetInfo info = new st_PPCS_NetInfo();
        // A null serverString picks plain detection; any non-null string, even an empty one, goes
        // to the by-server call.
        int ret = serverString == null ? PPCS_APIs.PPCS_NetworkDetect(info, 0)
                : PPCS_APIs.PPCS_NetworkDetectByServer(info, 0, serverString);
        // Only negative results count as failure; zero or positive go on to the report and are
        // returned unchanged.
        if (ret < 0) {
            mLastResultString = String.format("PPCS_NetworkDetect failed! ret=%d [%s]\n", ret, getP2PErrorMessage(ret));
            return ret;
        }
        String nat = info.NAT_Type >= 0 && info.NAT_Type < NAT_TYPES.length ? NAT_TYPES[info.NAT_Type] : "Unknown";
        // Each flag prints YES only when it equals 1; any other value shows NO.
        mLastResultString = String.format("-------------- NetInfo: -------------------\n"
                        + "Internet Reachable     : %s\n"
                        + "P2P Server IP resolved : %s\n"
                        + "P2P Server Hello Ack   : %s\n"
                        + "Local NAT Type         : %s\n"
                        + "My Lan IP              : %s\n"
                        + "My Wan IP              : %s\n",
                info.bFlagInternet == 1 ? "YES" : "NO", info.bFlagHostResolved == 1 ? "YES" : "NO",
                info.bFlagServerHello == 1 ? "YES" : "NO", nat, info.MyLanIP, info.MyWanIP);
        return ret;
    }

    /**
     * The session's details, or null with the PPCS error in mLastResultString.
     */
    public SessionModel checkSession(int session) {
        st_PPCS_Session info = new st_PPCS_Session();
        int ret = PPCS_APIs.PPCS_Check(session, info);
        // Success means exactly ERROR_PPCS_SUCCESSFUL; any other value, positive included, yields
        // null.
        if (ret != PPCS_APIs.ERROR_PPCS_SUCCESSFUL) {
            mLastResultString = String.format("PPCS_Check(%d) failed! ret=%d [%s]\n", session, ret, getP2PErrorMessage(ret));
            return null;
        }
        SessionModel model = new SessionModel();
        model.session = session;
        model.did = info.DID;
        model.mode = info.bMode >= 0 && info.bMode < SESSION_MODES.length ? SESSION_MODES[info.bMode] : "Unknown";
        // Only bCorD equal to 1 marks a device; every other value is reported as a client.
        model.is_device = info.bCorD == 1;
        model.skt = info.Skt;
        model.remote_ip = info.RemoteIP;
        model.remote_port = info.RemotePort;
        model.my_lan_ip = info.MyLocalIP;
        model.my_lan_port = info.MyLocalPort;
        // Modes 0 to 2 (LAN, P2P, relay) allow packet calls; the TCP modes 3 and 4 do not.
        model.supportPkt = info.bMode < 3;
        return model;
    }

    /**
     * De-initialises PPCS only when no tester still runs: 0 then, else non-zero.
     */
    public synchronized int deInitializeP2P() {
        // Refuses with 1 without touching the native side while any tester flag is set.
        if (mIsListenTesterRun || mIsConnectionTesterRun || mIsReadWriteTesterRun) {
            mLastResultString = "PPCS is still used by another tester.\n";
            return 1;
        }
        int ret = PPCS_APIs.PPCS_DeInitialize();
        if (ret == PPCS_APIs.ERROR_PPCS_SUCCESSFUL) {
            // Forgetting the init string lets a later initialise with any string succeed fresh.
            mInitString = null;
            mLastResultString = "PPCS_DeInitialize done!\n";
        } else {
            mLastResultString = String.format("PPCS_DeInitialize failed! ret=%d [%s]\n", ret, getP2PErrorMessage(ret));
        }
        return ret;
    }

    public static String getP2PErrorMessage(int code) {
        // Codes 0 down to -25 map by negation, e.g. -3 gives ERROR_PPCS_TIME_OUT; codes such as 5
        // or -30 get "Unknown error(5)" or "Unknown error(-30)".
        if (code <= 0 && -code < ERROR_NAMES.length) {
            return ERROR_NAMES[-code];
        }
        return "Unknown error(" + code + ")";
    }
}
