/*
 * Native test screen for push. The submit button validates a DID and channel, stores the device
 * with the push data center and checks the device token. The subscribe button enables push and, if
 * a device was submitted, subscribes it. The start view's callback begins a network and SDK check,
 * with this activity registered as the data center's listener, whose callbacks only log. onDestroy
 * clears that listener if it is still this activity. Submit must come before subscribe for any
 * device to be subscribed.
 */
package com.cydarex.smartstable.acitity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.AiPN.AiPNDataCenter;
import com.AiPN.AiPNDeviceModel;
import com.AiPN.AiPNSDK;
import com.brasalia.stg.aipn.lgUtil.lgUtil;
import com.brasalia.stg.aipn.view.lxStartView;
import com.cydarex.smartstable.R;

import io.flutter.embedding.android.FlutterActivity;

public class PushTestActivity extends FlutterActivity implements AiPNDataCenter.checkNetworkAndSdkCbk {

    public String TAG = "PushTestActivity";

    private EditText didEt;
    private EditText subscribeKeyEt;
    private EditText channelEt;
    private lxStartView mStartV;
    /**
     * Set only by the submit button. subscribe() subscribes nothing before it is set.
     */
    private AiPNDeviceModel existDev;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_acviity_push);
        initView();
    }

    private void initView() {
        mStartV = findViewById(R.id.ActStartCheckView);
        // 设置回调
        mStartV.setCallback(new lxStartView.StartViewCallback() {
            @Override
            public void onWillCheckNetwork() {
                onStartCheckNetwork();
            }
        });

        didEt = findViewById(R.id.did);
        subscribeKeyEt = findViewById(R.id.subscribkey);
        channelEt = findViewById(R.id.chanl);
        findViewById(R.id.bntSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String did = didEt.getText().toString().trim();

                // checkDID is given the upper-cased text and an empty result counts as an invalid
                // DID, but the model below keeps the trimmed text without upper-casing.
                if (TextUtils.isEmpty(AiPNSDK.getInstance().checkDID(did.toUpperCase()))) {
                    lgUtil.lgShowMsg(getActivity(), "请输入DID");
                    return;
                }

                String subscribeKey = subscribeKeyEt.getText().toString().trim();

                int channel;
                try {
                    // Empty or non-numeric channel text aborts submit with a prompt; negative
                    // numbers such as "-1" parse and pass.
                    channel = Integer.parseInt(channelEt.getText().toString().trim());
                } catch (NumberFormatException e) {
                    lgUtil.lgShowMsg(getActivity(), "请输入Channel");
                    return;
                }

                // existDev is replaced on every valid submit, so subscribe() always uses the most
                // recently submitted device.
                PushTestActivity.this.existDev = new AiPNDeviceModel(did, subscribeKey, channel);

                //将设备信息持久化，方便管理
                AiPNDataCenter.getInstance().updateDevice(subscribeKey, channel, existDev);
                //校验Token
                int iRet = AiPNSDK.getInstance().checkDeviceToken();
                // The token check's return code is only logged; submit does not branch on it.
                Log.d(TAG, "checkDeviceToken...iRet=" + iRet);
            }
        });

        // 订阅
        findViewById(R.id.bntSubscribe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subscribe();
            }
        });
    }

    private void onStartCheckNetwork() {
        Log.d(TAG, "onStartCheckNetwork...");
        mStartV.onDefaultCfg();

        // The listener is assigned before startCheckNet so the first progress callbacks reach this
        // activity; it replaces any listener set before.
        AiPNDataCenter dataCenter = AiPNDataCenter.getInstance();

        // 设置回调
        dataCenter.mCheckNetworkAndSdkCbk = this;

        // 开始检查
        dataCenter.startCheckNet();
    }

    //----- AiPNDataCenter.checkNetworkAndSdkCbk start ----

    @Override
    public void onCheckStart(int pollCount) {
        Log.w(TAG, String.format("检查 开始: %d", pollCount));
    }

    @Override
    public void onCheckResult(int errCode, int finished) {
        // A finished value of zero or less is logged at debug level, a positive one at info level.
        if (finished <= 0) {
            Log.d(TAG, String.format("检查 回调:%d   完成:%d ", errCode, finished));
        } else {
            Log.i(TAG, String.format("检查 回调:%d  %d", errCode, finished));
        }
    }

    //----- AiPNDataCenter.checkNetworkAndSdkCbk end ----

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The data center outlives this screen: it must not keep calling back into it.
        if (AiPNDataCenter.getInstance().mCheckNetworkAndSdkCbk == this) {
            // Comparing first avoids clearing a listener that another screen registered after this
            // one.
            AiPNDataCenter.getInstance().mCheckNetworkAndSdkCbk = null;
        }
    }

    public void subscribe() {
        //开启推送
        int iRet = AiPNSDK.getInstance().enablePush(true);
        Log.d(TAG, "enablePush  iRet=" + iRet);

        // Subscribing is attempted only when enablePush returns zero or more and a device was
        // submitted; otherwise it is skipped.
        if (iRet >= 0 && existDev != null) {
            //注册绑定
            int subscribeRet = AiPNSDK.getInstance().enableSubscribe(true, existDev.DID, existDev.subscribeKey, existDev.channel);
            // The subscribe return code is only logged, so a failed subscription shows no message
            // on screen.
            Log.d(TAG, "enableSubscribe  subscribeRet=" + subscribeRet);
        }
    }

}
