// Stand-in for the AiPN push SDK's AiPNDataCenter: SDK setup, the stored devices (kept in
// SharedPreferences) and the network and SDK check. The push provider's registration is played by
// a device token made once per install and kept in SharedPreferences.
package com.AiPN;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * startCheckNet error codes: -1 SDK not configured, -2 no network, -3 no device token, -4 push
 * is off, -5 a stored device is not subscribed.
 */
public class AiPNDataCenter {
    private static final String TAG = "AiPNDataCenter";

    private static final String DEVICES_PREFS = "AiPNDataCenter";
    private static final String DEVICES_KEY = "devices";
    private static final String PROVIDER_PREFS = "AiPNPushProvider";
    private static final String TOKEN_KEY = "deviceToken";

    private static final int CHECK_STEPS = 4;
    private static final int CHECK_ERR_NOT_CONFIGURED = -1;
    private static final int CHECK_ERR_NO_NETWORK = -2;
    private static final int CHECK_ERR_NO_DEVICE_TOKEN = -3;
    private static final int CHECK_ERR_PUSH_OFF = -4;
    private static final int CHECK_ERR_NOT_SUBSCRIBED = -5;

    private static AiPNDataCenter instance;

    public checkNetworkAndSdkCbk mCheckNetworkAndSdkCbk;

    private Context context;
    /** DID as given to updateDevice, to its device. */
    private final Map<String, AiPNDeviceModel> devices = new LinkedHashMap<>();

    private AiPNDataCenter() {
    }

    public static synchronized AiPNDataCenter getInstance() {
        if (instance == null) {
            instance = new AiPNDataCenter();
        }
        return instance;
    }

    /**
     * Sets the SDK up afresh, as at process start: the devices in memory become the stored ones,
     * this install's device token is got from the push provider and AiPNSDK starts with it.
     */
    public synchronized void configAiPNSDK(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.context = appContext;

        devices.clear();
        devices.putAll(loadDevices());

        AiPNSDK.getInstance().start(registerWithPushProvider(appContext));
    }

    /**
     * Stores model under its DID with subscribeKey and channel, replacing an earlier device of
     * that DID, and persists the devices. Before configAiPNSDK the device is kept in memory only
     * (and configAiPNSDK replaces it with the stored devices). A model without a DID is not stored.
     */
    public synchronized void updateDevice(String subscribeKey, int channel, AiPNDeviceModel model) {
        if (model == null || model.DID == null) {
            Log.w(TAG, "updateDevice: no DID, device not stored");
            return;
        }
        model.subscribeKey = subscribeKey;
        model.channel = channel;
        devices.remove(model.DID);
        devices.put(model.DID, model);
        saveDevices();
    }

    /**
     * Read-only view for tests: the device stored under did, or null.
     */
    public synchronized AiPNDeviceModel getDevice(String did) {
        return devices.get(did);
    }

    /**
     * Checks, in order, the network, the device token, the push switch and the stored devices'
     * subscriptions, and reports to mCheckNetworkAndSdkCbk on the calling thread: onCheckStart with
     * the number of steps, onCheckResult(0, 0) for each step passed, then onCheckResult(errCode, 1),
     * errCode being 0 when all passed or the code of the first failing step.
     */
    public void startCheckNet() {
        checkNetworkAndSdkCbk cbk = mCheckNetworkAndSdkCbk;
        if (cbk == null) {
            Log.w(TAG, "startCheckNet: no callback set");
            return;
        }
        cbk.onCheckStart(CHECK_STEPS);
        int errCode = runCheck(cbk);
        Log.d(TAG, "startCheckNet: errCode=" + errCode);
        cbk.onCheckResult(errCode, 1);
    }

    private int runCheck(checkNetworkAndSdkCbk cbk) {
        Context ctx;
        List<AiPNDeviceModel> stored;
        synchronized (this) {
            ctx = context;
            stored = new ArrayList<>(devices.values());
        }
        if (ctx == null) {
            return CHECK_ERR_NOT_CONFIGURED;
        }
        if (!isNetworkConnected(ctx)) {
            return CHECK_ERR_NO_NETWORK;
        }
        cbk.onCheckResult(0, 0);

        AiPNSDK sdk = AiPNSDK.getInstance();
        if (sdk.checkDeviceToken() < 0) {
            return CHECK_ERR_NO_DEVICE_TOKEN;
        }
        cbk.onCheckResult(0, 0);

        if (!sdk.isPushEnabled()) {
            return CHECK_ERR_PUSH_OFF;
        }
        cbk.onCheckResult(0, 0);

        for (AiPNDeviceModel device : stored) {
            if (!sdk.isSubscribed(device.DID)) {
                Log.d(TAG, "startCheckNet: not subscribed to " + device.DID);
                return CHECK_ERR_NOT_SUBSCRIBED;
            }
        }
        cbk.onCheckResult(0, 0);
        return 0;
    }

    @SuppressWarnings("deprecation")
    private static boolean isNetworkConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * This install's device token: made once and kept, as a push provider's registration would.
     */
    private static String registerWithPushProvider(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PROVIDER_PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(TOKEN_KEY, null);
        if (token == null || token.isEmpty()) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(TOKEN_KEY, token).apply();
        }
        return token;
    }

    private Map<String, AiPNDeviceModel> loadDevices() {
        Map<String, AiPNDeviceModel> loaded = new LinkedHashMap<>();
        String json = context.getSharedPreferences(DEVICES_PREFS, Context.MODE_PRIVATE).getString(DEVICES_KEY, null);
        if (json == null) {
            return loaded;
        }
        try {
            JSONObject all = new JSONObject(json);
            Iterator<String> dids = all.keys();
            while (dids.hasNext()) {
                String did = dids.next();
                JSONObject device = all.getJSONObject(did);
                loaded.put(did, new AiPNDeviceModel(did, device.optString("subscribeKey", null), device.optInt("channel")));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Stored devices unreadable, starting with none", e);
            loaded.clear();
        }
        return loaded;
    }

    private void saveDevices() {
        if (context == null) {
            return;
        }
        try {
            JSONObject all = new JSONObject();
            for (AiPNDeviceModel device : devices.values()) {
                JSONObject entry = new JSONObject();
                entry.put("subscribeKey", device.subscribeKey);
                entry.put("channel", device.channel);
                all.put(device.DID, entry);
            }
            context.getSharedPreferences(DEVICES_PREFS, Context.MODE_PRIVATE).edit().putString(DEVICES_KEY, all.toString()).apply();
        } catch (JSONException e) {
            Log.e(TAG, "Could not store devices", e);
        }
    }

    public interface checkNetworkAndSdkCbk {
        void onCheckStart(int pollCount);

        void onCheckResult(int errCode, int finished);
    }
}
