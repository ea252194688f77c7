/*
 * Registers a device for push through the AiPN SDK and keeps its ID, key and channel in static
 * fields. subscribe stores them and records the device model. It then continues only while each
 * SDK call returns a non-negative code. subscribeOther reuses those cached fields with
 * g_DeviceToken and AG, so subscribe must run first.
 */
package com.melvirex;

import android.text.TextUtils;
import android.util.Log;

import com.AiPN.AiPNDataCenter;
import com.AiPN.AiPNDeviceModel;
import com.AiPN.AiPNSDK;

public class PushUtils {
    public static String TAG = "PushUtils";

    /**
     * subscribe chains into subscribeOther only when both this and AG are non-empty.
     */
    public static String g_DeviceToken;
    public static String AG;

    public static String did;
    public static String subscribeKey;
    public static int channel;

    public static void subscribe(String m_did, String secret_key, int m_channel){
        // These fields are set before any SDK call, so they keep these values even if the token
        // check fails.
        did = m_did;
        subscribeKey = secret_key;
        channel = m_channel;

        AiPNDeviceModel deviceModel = new AiPNDeviceModel(m_did,secret_key,m_channel);
        //保存数据
        AiPNDataCenter.getInstance().updateDevice(secret_key,m_channel,deviceModel);
        //检测设备Token是否有效
        int iRet = AiPNSDK.getInstance().checkDeviceToken();
        Log.d(TAG,"subscribe checkDeviceToken...iRet="+iRet);

        if(iRet >= 0) {
            //推送开关
            iRet = AiPNSDK.getInstance().enablePush(true);
            Log.d(TAG,"subscribe enablePush   iRet="+iRet);
            if(iRet >= 0) {
                // subscribeRet is only logged; the second-token subscription is attempted even if
                // it is negative.
                int subscribeRet = AiPNSDK.getInstance().enableSubscribe(true,deviceModel.DID,deviceModel.subscribeKey,deviceModel.channel);
                Log.d(TAG,"subscribe enableSubscribe  subscribeRet="+subscribeRet);
                //订阅，对端带两个Token
                if(!TextUtils.isEmpty(g_DeviceToken) && !TextUtils.isEmpty(AG)){
                    subscribeOther();
                }
            }
        }
    }

    public static void subscribeOther(){
        AiPNDeviceModel deviceModel = new AiPNDeviceModel(did,subscribeKey,channel);
        //推送开关
        int iRet = AiPNSDK.getInstance().enablePush(true);
        Log.d(TAG,"subscribeOther enablePush   iRet="+iRet);
        if(iRet >= 0) {
            iRet = AiPNSDK.getInstance().enableOtherSubscribe(deviceModel.DID,deviceModel.subscribeKey,deviceModel.channel,g_DeviceToken,AG);
            Log.d(TAG,"subscribeOther  iRet="+iRet);
        }
    }

}
