/*
 * Runs a repeated P2P connection test on a background thread and reports each attempt and a final
 * summary through updateLog and LogUtil. checkDID rejects a bad wakeup key or IP before the base
 * checks run. startTester turns the model's mode into a connect flag byte, decides between a plain
 * and a server-string connect, initialises the SDK and runs network detection. It then loops: an
 * optional wakeup query, a connect, mode statistics, a one-byte read/write ack, a close and a
 * paced sleep. Afterwards it de-initialises and re-enables editing. stopTester, called from
 * another thread, stops the worker through the shared isTesterRun, isReadWriteData and mSession
 * fields.
 */
package com.cs2.p2p.ConnectionTester;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.cs2.p2p.Base.BaseTester;
import com.cs2.p2p.Model.DIDModel;
import com.cs2.p2p.Model.SessionModel;
import com.cs2.p2p.Model.WakeupQuery;
import com.cs2.p2p.Util.LogUtil;
import com.cs2.p2p.Util.P2PUtil;
import com.p2p.P2PSDK;
import com.p2p.pppp_api.PPCS_APIs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tester driven by BaseTester: the caller validates with checkDID, starts with startTester and
 * may interrupt with stopTester while the worker thread is still running.
 */
public class ConnectionTester extends BaseTester {
    /**
     * One instance is reused for every attempt, so its lastLoginMap holds the latest query's
     * results. stopTester sets its stopQuery flag to cut a query short.
     */
    private final WakeupQuery mWakeupQuery = new WakeupQuery();

    public ConnectionTester(Context context, Handler handler) {
        super(context, handler);
    }

    /**
     * Written into model.timeout_0x7x only when the flag byte falls in 122..126; getServerString
     * then emits it as the "0x7X_Timeout" JSON value.
     */
    final static int Default_0x7X_Timeout = 15;

    /**
     * Checks run in order and stop at the first failure, which shows a message and returns false.
     * An empty wakeupKey or IP is accepted; a non-empty key must be exactly 16 characters. Only
     * when all of these pass does the base class check run.
     */
    @Override
    public boolean checkDID(DIDModel didModel) {
        if (!TextUtils.isEmpty(didModel.wakeupKey) && didModel.wakeupKey.length() != 16) {
            showInfo("WakeupKey 长度错误！");
            return false;
        }
        if(!TextUtils.isEmpty(didModel.ip1) && !P2PUtil.ipCheck(didModel.ip1)) {
            showInfo("请填写正确的 IP 地址！");
            return false;
        }
        if(!TextUtils.isEmpty(didModel.ip2) && !P2PUtil.ipCheck(didModel.ip2)) {
            showInfo("请填写正确的 IP 地址！");
            return false;
        }
        if(!TextUtils.isEmpty(didModel.ip3) && !P2PUtil.ipCheck(didModel.ip3)) {
            showInfo("请填写正确的 IP 地址！");
            return false;
        }
        return super.checkDID(didModel);
    }

    /**
     * Returns the plain initString unless the SDK reports 0x7X timeout support. With support it
     * returns JSON such as {"InitString":"...","0x7X_Timeout":15}, adding WakeupInfo only when
     * that is also supported and the value is not the empty string. A JSONException yields "".
     */
    public String getServerString(DIDModel didModel) {
        String initString = didModel.initString;
        if (P2PSDK.AVAILABLE_0x7X_Timeout) {
            JSONObject object = new JSONObject();
            try {
                object.put("InitString", didModel.initString);
                object.put("0x7X_Timeout", didModel.timeout_0x7x);
                if (!"".equals(didModel.wakeupInfo) && P2PSDK.AVAILABLE_WAKEUP_INFO) {
                    object.put("WakeupInfo", didModel.wakeupInfo);
                }
                return object.toString().trim();
            } catch (JSONException e) {
                LogUtil.e("getInitString error: " + e.getMessage());
                return "";
            }
        }
        return initString;
    }

    @Override
    public void startTester(DIDModel model) {
        LogUtil.d("startTester...");
        // All blocking SDK calls run on this worker, so startTester returns at once.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LogUtil.d("didModel:" + model.toString());
                // The flag is mirrored into the SDK object so both sides see the same running
                // state until cleanup clears it.
                isTesterRun = true;
                mP2PSDK.mIsConnectionTesterRun = isTesterRun;
                // Stays the plain init string unless a server connect is chosen below.
                String serverString = model.initString;
                int repeat = model.repeat;

                // Modes 0 to 6 get fixed bytes. Mode 8000 or above passes mode - 8000 through a
                // byte cast: 8127 gives 127, and 8300 wraps to 44. Mode 7 and any other value
                // below 8000 give 0.
                byte bEnableLanSearch;
                // 根据模式设置 bEnableLanSearch 值
                switch (model.mode) {
                    case 0:
                        bEnableLanSearch = 122;
                        break;
                    case 1:
                        bEnableLanSearch = 123;
                        break;
                    case 2:
                        bEnableLanSearch = 30;
                        break;
                    case 3:
                        bEnableLanSearch = 94;
                        break;
                    case 4:
                        bEnableLanSearch = 33;
                        break;
                    case 5:
                        bEnableLanSearch = 124;
                        break;
                    case 6:
                        bEnableLanSearch = 121;
                        break;
                    default:
                        if (model.mode >= 8000)
                            bEnableLanSearch = (byte) (model.mode - 8000);
                        else
                            bEnableLanSearch = 0;
                        break;
                }

                LogUtil.d("bEnableLanSearch: " + bEnableLanSearch);

                // The bounds are exclusive, so only 122..126 qualify. Modes 0, 1 and 5 (122, 123,
                // 124) select a server connect with the default timeout, while mode 6 (121) does
                // not.
                boolean enableServer = false;
                if (bEnableLanSearch > 121 && bEnableLanSearch < 127) {
                    model.timeout_0x7x = Default_0x7X_Timeout;
                    enableServer = true;
                }
                // A 16-character wakeupInfo also forces the server connect but leaves timeout_0x7x
                // as the model holds it.
                if (model.wakeupInfo != null && model.wakeupInfo.length() == 16)
                    enableServer = true;
                if (enableServer)
                    serverString = getServerString(model);

                // Wakeup IPs are gathered only when a wakeup key is set, in ip1..ip3 order. There
                // are at most three, matching the three lastlogin slots below.
                List<String> wakeIpList = new ArrayList<>();
                if (!TextUtils.isEmpty(model.wakeupKey)) {
                    if (!TextUtils.isEmpty(model.ip1))
                        wakeIpList.add(model.ip1);
                    if (!TextUtils.isEmpty(model.ip2))
                        wakeIpList.add(model.ip2);
                    if (!TextUtils.isEmpty(model.ip3))
                        wakeIpList.add(model.ip3);
                }
                mP2PSDK.updateDIDModel(model);
                // 初始化
                int error = mP2PSDK.initializeP2P(model.initString);
                // An init result of -2 still continues, but switches to the server connect call.
                // If enableServer wasn't already set above, serverString is still the plain init
                // string.
                if (error == PPCS_APIs.ERROR_PPCS_ALREADY_INITIALIZED) {
                    enableServer = true;
                } else if (error != 0) {
                    // Any other non-zero result aborts before network detection: the result is
                    // logged, both running flags are cleared and editing is re-enabled. No deinit
                    // is called on this path.
                    updateLog(mP2PSDK.mLastResultString);

                    isTesterRun = false;
                    mP2PSDK.mIsConnectionTesterRun = isTesterRun;
                    mHandle.sendEmptyMessage(MSG_ENABLE_EDIT);
                    return;
                }
                updateLog(mP2PSDK.mLastResultString);

                LogUtil.d("start p2p network...");
                // A server connect passes the plain init string, not the JSON server string;
                // otherwise null is passed.
                mP2PSDK.networkDetect(enableServer ? model.initString : null);
                updateLog(mP2PSDK.mLastResultString);
                LogUtil.d(mP2PSDK.mLastResultString);

                String log;

                // 统计连接模式
                long lLanMode = 0;
                long lCountP2Pmode = 0;
                long lCountRelaymode = 0;
                long lCountTCPMode = 0;
                // Timing statistics are updated only on successful connects and are kept in
                // milliseconds.
                long lConnectTimeTotal = 0;
                long lConnectTimeMax = 0;
                long lConnectTimeMin = 0;
                long lSuccessTimes = 0;
                String loginInfo = "";
                int connect_time;
                // Mode 7 never enters the loop, and a repeat of 0 or less does no attempts. After
                // the loop, connect_time counts the attempts that ran; an attempt interrupted
                // after its wakeup query is not counted because the break skips the increment.
                for (connect_time = 0; model.mode != 7 && isTesterRun && connect_time < repeat; connect_time++) {
                    LogUtil.d("mRepeat:" + repeat + " connect_time:" + connect_time);
                    // Reset on every attempt; only a connect that is classed as TCP raises it.
                    int delay_time = model.delaySec;

                    // 卡号上电唤醒 WakeupQuery，该 start_time 不包含在连接时间内
                    if (!TextUtils.isEmpty(model.wakeupKey)) {
                        // Only the part before the first ':' is queried, while the connect below
                        // uses the full model.did.
                        String strDID = model.did.split(":")[0];
                        LogUtil.d(String
                                .format("%02d-Wakeup_Query(DID=%s)...\n", connect_time + 1, strDID));
                        // Measured only for the debug log, so the wakeup time never enters the
                        // connect statistics.
                        long start_time = System.currentTimeMillis();
                        int iRet = mWakeupQuery.query(strDID, model.wakeupKey, wakeIpList);
                        long stop_time = System.currentTimeMillis();
                        LogUtil.d(String.format("%02d-Wakeup_Query(DID=%s) done, time=%d.\n",
                                connect_time + 1, strDID, stop_time - start_time));

                        // Slots with no IP keep NO_RESPONSE. With two IPs, the third value printed
                        // is NO_RESPONSE.
                        int[] lastlogin = new int[3];
                        Arrays.fill(lastlogin, WakeupQuery.NO_RESPONSE);
                        for (int i = 0; i < wakeIpList.size(); i++) {
                            String ip = wakeIpList.get(i);
                            lastlogin[i] = mWakeupQuery.lastLoginMap.get(ip);
                        }
                        // loginInfo prefixes every later log line for this attempt. It stays ""
                        // when no wakeup key is set and is overwritten on each query.
                        if (iRet < 0 && iRet != WakeupQuery.NO_SLEEP_LOGIN && iRet != WakeupQuery.NO_RESPONSE)
                            loginInfo = String.format("WakeUp_Query failed: %d, ", iRet);
                        else if (iRet == WakeupQuery.NO_RESPONSE)
                            loginInfo = "LastSleepLogin=(NoRespFromServer), ";
                        else if (iRet == WakeupQuery.NO_SLEEP_LOGIN)
                            loginInfo = "LastSleepLogin=(NoSleepLogin), ";
                        else
                            loginInfo = String
                                    .format("LastSleepLogin=%d(%d, %d, %d), ", iRet,
                                            lastlogin[0], lastlogin[1], lastlogin[2]);
                    }
                    // Checked after the wakeup query because stopTester may have been called while
                    // the query was blocking.
                    if (!isTesterRun) {
                        updateLog(String.format("[%s] %s\nThe test was interrupted!\n",
                                P2PUtil.getTimeString(), loginInfo));
                        break;
                    }
                    // 反复连接模块
                    log = String.format("PPCS_Connect%s(%s, 0x%02X, 0%s%s)...\n", enableServer ? "ByServer" : ""
                            , model.did, bEnableLanSearch, enableServer ? ", " : "",
                            enableServer ? serverString : "");
                    if (connect_time == 0) {
                        updateLog(log);
                    }
                    LogUtil.d(String.format("%02d-%s", connect_time + 1, log));

                    long startTime = System.currentTimeMillis();
                    // 根据连接模式，选择不同的接口
                    if (enableServer)
                        mSession = PPCS_APIs.PPCS_ConnectByServer(model.did, bEnableLanSearch, (byte) 0, serverString);
                    else
                        mSession = PPCS_APIs.PPCS_Connect(model.did, bEnableLanSearch, (byte) 0);
                    // pass_time is in milliseconds; connect_pass is the same value in seconds for
                    // the log.
                    long pass_time = System.currentTimeMillis() - startTime;
                    float connect_pass = (float) pass_time / 1000;
                    // bEnableLanSearch 为 127 或 121 时只记录连接结果
                    if (bEnableLanSearch == 127 || bEnableLanSearch == 121) {
                        String strResult = "";
                        if (bEnableLanSearch == 127) {
                            switch (mSession) {
                                case 0:
                                    strResult = "The device is online.";
                                    break;
                                case -3:
                                    strResult = "No server response!";
                                    break;
                                case -4:
                                    strResult = "Something wrong with DID!";
                                    break;
                                case -6:
                                    strResult = "The device is offline.";
                                    break;
                                case -8:
                                    strResult = "Invalid Prefix!";
                                    break;
                                default:
                                    break;
                            }
                            log = String.format("[%s]%sConnect(0x%X) done, time=%.2f s, %s\n",
                                    P2PUtil.getTimeString(), loginInfo, bEnableLanSearch, connect_pass,
                                    strResult);
                        } else
                            log = String.format(
                                    "[%s]%sConnect(0x%X) done, time=%.2f s, Device LastLogin: %d sec before.\n",
                                    P2PUtil.getTimeString(), loginInfo, bEnableLanSearch, connect_pass,
                                    mSession);
                        updateLog(log);
                        LogUtil.d(log);
                    } else {
                        // A failure waits a fixed 300 ms instead of delaySec before the next
                        // attempt.
                        if (mSession < 0) {// 等于负值就是连接失败.
                            // 连接失败
                            updateLog(String.format(
                                    "[%s] %02d-%sConnect failed Time=%.2f sec ret=%d[%s]\n",
                                    P2PUtil.getTimeString(), connect_time + 1, loginInfo,
                                    pass_time / 1000.0, mSession,
                                    P2PSDK.getP2PErrorMessage(mSession)));
                            P2PUtil.mSleep(300);
                        } else { // 连接成功
                            // The first success seeds the minimum, which otherwise would stay at
                            // its starting 0.
                            if (lSuccessTimes == 0)
                                lConnectTimeMin = pass_time;
                            lConnectTimeMin = Math.min(pass_time, lConnectTimeMin);
                            lSuccessTimes++;
                            lConnectTimeTotal += pass_time;
                            lConnectTimeMax = Math.max(pass_time, lConnectTimeMax);
                            // 记录获取到的连接属性
                            SessionModel s = mP2PSDK.checkSession(mSession);
                            if (s.mode.contains("LAN")) {
                                lLanMode++;
                            } else if (s.mode.contentEquals("P2P")) {
                                delay_time = model.delaySec;
                                lCountP2Pmode++;
                            } else if (s.mode.contentEquals("RLY")) {
                                delay_time = model.delaySec;
                                lCountRelaymode++;
                            } else {
                                delay_time = Math.max(3, model.delaySec);
                                lCountTCPMode++;
                            }
                            // 将已连接的设备Session、IP地址与端口号写入日志
                            log = String.format("%02d-%sSession=%d, Mode=%s, Skt=%d, RemoteAddr=%s:%d, Time=%.2f sec",
                                    connect_time + 1, loginInfo, mSession, s.mode, s.skt, s.remote_ip,
                                    s.remote_port, pass_time / 1000.0);
                            updateLog("[" + P2PUtil.getTimeString() + "] " + log);
                            LogUtil.d(log);

                            //记录开始读写数据的时间，用于计算所有动作总共花费的时间
                            long lStartReadWriteData = System.currentTimeMillis();

                            // 读写ACK测试
                            for (int j = 0; j < 2; j++) {
                                int[] psize = new int[1];
                                psize[0] = 1;
                                byte[] data = new byte[1];
                                byte nChannel = 0;

                                // The read timeout is 1000 ms, or 3500 ms for a TCP session.
                                int timeOut = 1000;
                                if (s.mode.equals("TCP"))
                                    timeOut = 3500;

                                // While this is set, stopTester force-closes mSession so a
                                // blocking read returns.
                                isReadWriteData = true;
                                error = PPCS_APIs.PPCS_Read(mSession, nChannel, data, psize, timeOut);
                                // 未读到数据时：返回 -3 说明读超时，继续读；其他错误说明连接已断开
                                if (error < 0 && psize[0] == 0) {
                                    if (error == PPCS_APIs.ERROR_PPCS_TIME_OUT)
                                        continue;
                                    if (error == PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_TIMEOUT) {
                                        LogUtil.d(String
                                                .format("%02d-Session Close TimeOut!!", connect_time + 1));
                                    } else if (error == PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_REMOTE) {
                                        LogUtil.d(String
                                                .format("%02d-Session Remote Close!!", connect_time + 1));
                                    } else {
                                        // 其他错误
                                        LogUtil.d(String
                                                .format("%02d-PPCS_Read failed ret=%d[%s]",
                                                        connect_time + 1, error,
                                                        P2PSDK.getP2PErrorMessage(error)));
                                    }
                                    break;
                                } else if (error == PPCS_APIs.ERROR_PPCS_INVALID_PARAMETER || error == PPCS_APIs.ERROR_PPCS_INVALID_SESSION_HANDLE || psize[0] <= 0) {
                                    // 未读到有效数据，继续读
                                    LogUtil.d(String.format(
                                            "%02d PPCS_Read: Session=%d,CH=%d,ReadSize=%d,ret=%d [%s]",
                                            connect_time + 1, mSession, nChannel, psize[0], error,
                                            P2PSDK.getP2PErrorMessage(error)));
                                    continue;
                                }
                                updateLog(".");
                                LogUtil.d(String.format(
                                        "%02d PPCS_Read: ret=%d,Session=%d,CH=%d,ReadSize=%d => [%d]",
                                        connect_time + 1, error, mSession, nChannel, psize[0],
                                        data[0]));

                                // Clears the lowest bit of the sign-extended byte: a read of 0x03
                                // writes 2, and a read of 0xFF (-1) writes 254.
                                int writedata = data[0] & 0xFE;
                                byte[] bWriteData = P2PUtil.intToByteArray(writedata);
                                error = PPCS_APIs.PPCS_Write(mSession, nChannel, bWriteData, bWriteData.length);
                                if (error < 0) {
                                    LogUtil.e("PPCS_Write failed ret=" + error + " " + P2PSDK.getP2PErrorMessage(error));
                                    break;
                                }
                                LogUtil.d(String.format(
                                        "%02d PPCS_Write: ret=%d,session=%d,ch=%d, sendSize=%d ==>[%d]",
                                        connect_time + 1, error, mSession, nChannel, bWriteData.length,
                                        writedata));

                                break;
                            }
                            // The read/write time is subtracted from the delay, so the spacing
                            // between attempts is counted from the start of the ack test.
                            long readWriteTime = System.currentTimeMillis() - lStartReadWriteData;
                            log = String.format("%02d-read/write ack done. time = %d ms.",
                                    connect_time + 1, readWriteTime);
                            LogUtil.d(log);

                            updateLog("\n");
                            // 断开连接
                            isReadWriteData = false;
                            // The session is closed whatever the ack result. isReadWriteData is
                            // cleared first so stopTester no longer force-closes a handle that is
                            // already being closed.
                            error = PPCS_APIs.PPCS_Close(mSession);
                            log = String.format("%02d-PPCS_Close(%d) done, ret=%d[%s]",
                                    connect_time + 1, mSession, error, P2PSDK.getP2PErrorMessage(error));
                            LogUtil.d(log);

                            // No sleep follows the last attempt. With delaySec 2 and 350 ms of
                            // read/write, the worker sleeps 1650 ms in 100 ms slices (sixteen of
                            // 100 and one of 50), so a stop is noticed within about 100 ms. A
                            // negative remainder skips the wait.
                            if (connect_time + 1 < model.repeat) {
                                long sleepTime = delay_time * 1000L - readWriteTime;
                                //增加连接间隔时间显示，调试使用
                                log = String.format("%02d-sleep time(ms): %d", connect_time + 1, sleepTime);
                                LogUtil.d(log);
                                // 等待所需时间，以毫秒为的单位
                                while (sleepTime > 0 && isTesterRun) {
                                    P2PUtil.mSleep(sleepTime > 100 ? 100 : sleepTime);
                                    sleepTime -= 100;
                                }
                                log = String.format("%02d-sleep done.", connect_time + 1);
                                LogUtil.d(log);
                            }
                        }
                    }

                    log = "connect_time:" + (connect_time + 1) + " done.";
                    LogUtil.d(log);
                }

                // The success rate and time figures divide by connect_time, which includes failed
                // and report-only attempts. The mode shares divide by lSuccessTimes: 10 attempts
                // with 8 successes, 6 of them P2P, print 80.00% and P2P 75.00%.
                if (model.mode != 7) {
                    log = String.format("%sTotal Connection times: %d, Success: %d",
                            "----------------------------------------\n", connect_time, lSuccessTimes);
                    if (lSuccessTimes > 0) {
                        log = String.format(
                                "%sLAN: %d (%.2f%%), P2P: %d (%.2f%%), RLY: %d (%.2f%%), TCP: %d (%.2f%%)\n",
                                String.format("%s(%.2f%%, max=%.2f sec average=%.2f sec min=%.2f sec)\n", log,
                                        lSuccessTimes * 100.0 / connect_time, lConnectTimeMax / 1000.0,
                                        lConnectTimeTotal / 1000.0 / connect_time,
                                        lConnectTimeMin / 1000.0),
                                lLanMode, lLanMode * 100.0 / lSuccessTimes,
                                lCountP2Pmode, lCountP2Pmode * 100.0 / lSuccessTimes,
                                lCountRelaymode, lCountRelaymode * 100.0 / lSuccessTimes,
                                lCountTCPMode, lCountTCPMode * 100.0 / lSuccessTimes);
                    } else {
                        // With no successes, fixed zero shares are printed instead of dividing by
                        // a zero success count.
                        log += "\n"+ String.format(
                                "LAN: %d (%.2f%%), P2P: %d (%.2f%%), RLY: %d (%.2f%%), TCP: %d (%.2f%%)\n",
                                0, 0.0,
                                0, 0.0,
                                0, 0.0,
                                0, 0.0);
                    }
                    updateLog(log);
                    LogUtil.d(log);
                }

                {
                    // Cleanup runs after normal completion, after an interruption and for mode 7.
                    // It clears the SDK flag before deinit, logs the deinit result only when it is
                    // 0, then re-enables editing.
                    P2PUtil.mSleep(300);
                    mP2PSDK.mIsConnectionTesterRun = false;
                    error = mP2PSDK.deInitializeP2P();
                    if(error == 0) {
                        updateLog(mP2PSDK.mLastResultString);
                        LogUtil.d(mP2PSDK.mLastResultString);
                    }

                    isTesterRun = false;
                    mHandle.sendEmptyMessage(MSG_ENABLE_EDIT);
                }

            }
        };
        // A new thread is created on each call; the only way to end the worker early is
        // stopTester.
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Runs on the caller's thread and signals the worker rather than cleaning up itself. It ends a
     * pending wakeup query, stops the loops and sleeps, breaks any blocking connect, and
     * force-closes the session only during the ack read/write. The worker then runs its own
     * cleanup block.
     */
    @Override
    public void stopTester() {
        LogUtil.d("stopTester...");
        mWakeupQuery.stopQuery = true;
        isTesterRun = false;
        PPCS_APIs.PPCS_Connect_Break();
        if (isReadWriteData) {
            PPCS_APIs.PPCS_ForceClose(mSession);
        }
    }
}
