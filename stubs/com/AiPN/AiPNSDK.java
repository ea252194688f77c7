// Stand-in for the AiPN push SDK's AiPNSDK: DID checks, the push switch and device subscriptions,
// kept in memory since there is no push server to register them with.
package com.AiPN;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Negative answers name the failing step: -1 no device token (SDK not configured), -2 push is
 * off, -3 malformed DID, -4 empty subscribe key, -5 empty other token, -6 empty push channel name.
 */
public class AiPNSDK {
    private static final int ERR_NO_DEVICE_TOKEN = -1;
    private static final int ERR_PUSH_OFF = -2;
    private static final int ERR_BAD_DID = -3;
    private static final int ERR_EMPTY_SUBSCRIBE_KEY = -4;
    private static final int ERR_EMPTY_TOKEN = -5;
    private static final int ERR_EMPTY_AG = -6;

    /** PREFIX-NNNNNN-CHECK, the dashes optional in the input. */
    private static final Pattern DID_PATTERN = Pattern.compile("([A-Z]+)-?(\\d{6})-?([A-Z]+)");

    private static AiPNSDK instance;

    private String deviceToken;
    private boolean pushEnabled;
    /** Normalised DIDs this install is subscribed to with its own token. */
    private final Set<String> subscriptions = new HashSet<>();

    private AiPNSDK() {
    }

    public static synchronized AiPNSDK getInstance() {
        if (instance == null) {
            instance = new AiPNSDK();
        }
        return instance;
    }

    /**
     * The DID trimmed, upper-cased and written PREFIX-NNNNNN-CHECK, or null when it is not
     * letters, six digits and letters.
     */
    public String checkDID(String did) {
        if (did == null) {
            return null;
        }
        Matcher m = DID_PATTERN.matcher(did.trim().toUpperCase(Locale.ROOT));
        if (!m.matches()) {
            return null;
        }
        return m.group(1) + "-" + m.group(2) + "-" + m.group(3);
    }

    /**
     * 0 when this install has a device token, -1 when it has none (before configAiPNSDK).
     */
    public synchronized int checkDeviceToken() {
        return TextUtils.isEmpty(deviceToken) ? ERR_NO_DEVICE_TOKEN : 0;
    }

    /**
     * Turns push on or off: 0, or -1 without a device token.
     */
    public synchronized int enablePush(boolean enable) {
        if (TextUtils.isEmpty(deviceToken)) {
            return ERR_NO_DEVICE_TOKEN;
        }
        pushEnabled = enable;
        return 0;
    }

    /**
     * Records (enable) or drops the subscription of this install to did: 0, or -2 when push is
     * off, -3 for a malformed DID, -4 for an empty key.
     */
    public synchronized int enableSubscribe(boolean enable, String did, String subscribeKey, int channel) {
        String normalised = checkDID(did);
        int err = checkSubscription(normalised, subscribeKey);
        if (err < 0) {
            return err;
        }
        if (enable) {
            subscriptions.add(normalised);
        } else {
            subscriptions.remove(normalised);
        }
        return 0;
    }

    /**
     * Checks a subscription to did carrying another push token and push channel name: 0, or -2
     * when push is off, -3 for a malformed DID, -4 for an empty key, -5 for an empty token, -6 for
     * an empty push channel name.
     */
    public synchronized int enableOtherSubscribe(String did, String subscribeKey, int channel, String token, String ag) {
        String normalised = checkDID(did);
        int err = checkSubscription(normalised, subscribeKey);
        if (err < 0) {
            return err;
        }
        if (TextUtils.isEmpty(token)) {
            return ERR_EMPTY_TOKEN;
        }
        if (TextUtils.isEmpty(ag)) {
            return ERR_EMPTY_AG;
        }
        return 0;
    }

    /**
     * Whether this install is subscribed to did (by enableSubscribe); the network/SDK check and
     * tests read it.
     */
    public synchronized boolean isSubscribed(String did) {
        String normalised = checkDID(did);
        return normalised != null && subscriptions.contains(normalised);
    }

    /**
     * Starts the SDK afresh with this install's device token, as at process start: push off and
     * no subscriptions.
     */
    synchronized void start(String token) {
        deviceToken = token;
        pushEnabled = false;
        subscriptions.clear();
    }

    synchronized boolean isPushEnabled() {
        return pushEnabled;
    }

    private int checkSubscription(String normalisedDid, String subscribeKey) {
        if (!pushEnabled) {
            return ERR_PUSH_OFF;
        }
        if (normalisedDid == null) {
            return ERR_BAD_DID;
        }
        if (TextUtils.isEmpty(subscribeKey)) {
            return ERR_EMPTY_SUBSCRIBE_KEY;
        }
        return 0;
    }
}
