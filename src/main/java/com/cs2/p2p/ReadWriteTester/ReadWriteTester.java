/*
 * Drives a peer-to-peer test against a device through the PPCS native API. startTester spawns a
 * worker thread that initializes the SDK, runs network detection and makes up to three connect
 * attempts. It then exchanges a one-byte handshake and a packed command word, and runs one of
 * three transfer tests chosen by the model's mode. Progress goes to the log through updateLog,
 * while failures and received frames go to an optional OnDataCallBackListener. The isTesterRun and
 * isReadWriteData flags are shared between that worker and stopTester. Once initialization
 * succeeds, the worker's normal path ends by closing the session, deinitializing the SDK and
 * sending MSG_ENABLE_EDIT.
 */
package com.cs2.p2p.ReadWriteTester;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.cs2.p2p.Base.BaseTester;
import com.cs2.p2p.Model.DIDModel;
import com.cs2.p2p.Model.SessionModel;
import com.cs2.p2p.Util.LogUtil;
import com.cs2.p2p.Util.P2PUtil;
import com.p2p.P2PSDK;
import com.p2p.pppp_api.PPCS_APIs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses mP2PSDK, mSession, mHandle, isTesterRun, isReadWriteData and the log helpers, none of which
 * are declared in this class, so they come from BaseTester.
 */
public class ReadWriteTester extends BaseTester {

    public String TAG = "ReadWriteTester";

    /**
     * Optional receiver of failure messages and frame data; every callback here fires on the
     * worker thread started by startTester, not on the thread that called it.
     */
    public OnDataCallBackListener callBackListener;

    /**
     * Scratch buffer for each frame header's byte-by-byte debug text, cleared with setLength(0)
     * before every header.
     */
    StringBuffer sb = new StringBuffer();

    /**
     * Timeout counter shared by the header and frame reads in fileTransferTest; set to 0 at test
     * start and after each complete frame.
     */
    int timeOut = 0;
    /**
     * When timeOut reaches this count in fileTransferTest, the timeout is reported to the listener
     * and the loop breaks.
     */
    int timeOutNum = 2;
    /**
     * Timeout argument passed to every PPCS_Read in fileTransferTest.
     */
    int timeDelay = -1;

    /**
     * readWriteData receives each frame buffer read in fileTransferTest; readWriteMsg receives a
     * type code and text, and every readWriteMsg call in this class passes
     * ReadWriteUtils.PLAY_FAIL_DEVICE.
     */
    public interface OnDataCallBackListener{
        void readWriteData(byte[] readBuff);
        void readWriteMsg(int type,String data);
    }

    public ReadWriteTester(Context context, Handler handle) {
        super(context, handle);
    }

    @Override
    public boolean checkDID(DIDModel didModel) {
        // threadNum is packed into the command word from bit 3, below sizeOption at bit 7, so the
        // range 1..8 keeps it inside bits 3..6; out-of-range values are rejected before the base
        // checks run.
        if(didModel.threadNum > 8 || didModel.threadNum < 1){
            showInfo("ThreadNum 必须是 1~8 的数值！");
            return false;
        }
        return super.checkDID(didModel);
    }

    /**
     * With AVAILABLE_0x7X_Timeout set, wraps the init string in a JSON object with 0x7X_Timeout 30
     * and AllowRP2P 1 for PPCS_ConnectByServer; otherwise it returns the input unchanged. A JSON
     * failure yields an empty string, not the original.
     */
    public String getServerString(String initString) {
        String serverString = initString;
        if (P2PSDK.AVAILABLE_0x7X_Timeout) {
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("InitString", initString);
                jObj.put("0x7X_Timeout", 30);
                jObj.put("AllowRP2P", 1);
                serverString = jObj.toString().trim();
            } catch (JSONException e) {
                LogUtil.e("getInitString error: " + e.getMessage());
                serverString = "";
            }

        }
        return serverString;
    }

    @Override
    public void startTester(DIDModel model) {
        LogUtil.d("startTester...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("didModel:" + model.toString());
                // Both flags are raised before any SDK call, so stopTester can interrupt from the
                // first connect attempt on.
                isTesterRun = true;
                mP2PSDK.mIsReadWriteTesterRun = true;
                // Server mode starts from RP2P availability and is forced on below when the SDK
                // was already initialized.
                boolean isByServer = P2PSDK.AVAILABLE_RP2P;
                // Connection type byte chosen by the TCP relay flag; the same value goes to every
                // connect attempt.
                byte connType = (byte) (P2PSDK.AVAILABLE_TCP_RELAY ? 0x7A : 0x7E);
                SessionModel sessionModel = null;
                mP2PSDK.updateDIDModel(model);

                int gRet = mP2PSDK.initializeP2P(model.initString);
                // An already-initialized SDK is treated as usable, not as a failure.
                if (gRet == PPCS_APIs.ERROR_PPCS_ALREADY_INITIALIZED) {
                    isByServer = true;
                } else if (gRet != 0) {
                    //初始化失败
                    updateLog(mP2PSDK.mLastResultString);
                    // Initialization failed: clear both flags, re-enable editing and return
                    // without the close and deinit done at the end.
                    isTesterRun = false;
                    mP2PSDK.mIsReadWriteTesterRun = false;
                    mHandle.sendEmptyMessage(MSG_ENABLE_EDIT);
                    return;
                }
                updateLog(mP2PSDK.mLastResultString);

                LogUtil.d("start p2p network...");
                // Network detection receives the init string only in server mode, null otherwise.
                mP2PSDK.networkDetect(isByServer ? model.initString : null);
                updateLog(mP2PSDK.mLastResultString);
                LogUtil.d(mP2PSDK.mLastResultString);

                // The init string is rewritten after detection but before it is logged and used by
                // each connect call; this changes the caller's DIDModel.
                if (isByServer && P2PSDK.AVAILABLE_RP2P) {
                    model.initString = getServerString(model.initString);
                }
                String str = String.format("PPCS_Connect%s(%s, 0x%02X, 0%s%s)...\n",
                        isByServer ? "ByServer" : "",
                        model.did,
                        connType,
                        isByServer ? ", " : "",
                        isByServer ? model.initString : "");
                updateLog(str);
                LogUtil.d(str);
                // Up to three attempts, abandoned early once stopTester clears isTesterRun. A
                // failed attempt leaves a negative mSession, is logged with its elapsed time,
                // pauses with P2PUtil.mSleep(300) and is reported to the listener; the first
                // success breaks out.
                for (int i = 0; i < 3; i++) {
                    if (isTesterRun == false) break;
                    long connect_start = System.currentTimeMillis();
                    if (isByServer)
                        mSession = PPCS_APIs.PPCS_ConnectByServer(model.did, connType, 0, model.initString);
                    else
                        mSession = PPCS_APIs.PPCS_Connect(model.did, connType, 0);
                    long connect_elapse = System.currentTimeMillis() - connect_start;
                    if (mSession < 0) {
                        str = String.format("%02d-Connect failed Time=%.2f sec ret=%d[%s]\n",
                                i,
                                connect_elapse / 1000d,
                                mSession,
                                P2PSDK.getP2PErrorMessage(mSession));
                        updateLog(String.format("[%s] %s", P2PUtil.getTimeString(), str));
                        LogUtil.d(str);
                        P2PUtil.mSleep(300);

                        if (callBackListener != null) {
                            callBackListener.readWriteMsg(ReadWriteUtils.PLAY_FAIL_DEVICE,"PPCS_APIs.PPCS_ConnectByServer mSession=[%s]"+
                                    mSession+"["+P2PSDK.getP2PErrorMessage(mSession)+"]");
                        }

                    } else {
                        str = String.format("Connect Success!! %.3f sec, Session=%d.\n",
                                connect_elapse / 1000d,
                                mSession);
                        updateLog(String.format("[%s] %s", P2PUtil.getTimeString(), str));
                        LogUtil.d(str);
                        // checkSession supplies the connection details; a relayed session (mode
                        // containing RLY) also starts RP2P detection when RP2P is available.
                        sessionModel = mP2PSDK.checkSession(mSession);
                        if (sessionModel.mode.contains("RLY") && P2PSDK.AVAILABLE_RP2P) {
                            startDetectRP2PWithSessionModel(sessionModel);
                        }
                        updateLog(sessionModel.toString());
                        LogUtil.d(sessionModel.toString());
                        break;
                    }
                }

                // Handshake read timeout by mode: 3500 for TCP, 1000 otherwise; the value 1 for a
                // null session is not used, because the loop below requires a session.
                int timeout;
                if (sessionModel == null) {
                    timeout = 1;
                } else if (sessionModel.mode.equals("TCP")) {
                    timeout = 3500;
                } else {
                    timeout = 1000;
                }

                // At most two handshake attempts; a read timeout consumes one and retries, so two
                // timeouts in a row end the phase with no test run.
                int ACKretry = 2;

                //读取次数
                for (int i = 0; i < ACKretry && sessionModel != null; i++) {
                    if (isTesterRun == false) break;
                    // From here on stopTester also force-closes mSession instead of only breaking
                    // the connect.
                    isReadWriteData = true;
                    byte readBuff[] = new byte[1];
                    int readSize[] = new int[1];
                    readSize[0] = 1;
                    long startTime = System.currentTimeMillis();
                    int gRead = PPCS_APIs.PPCS_Read(sessionModel.session, (byte) 0, readBuff, readSize, timeout);
                    // A negative result with nothing read ends the handshake and is reported as a
                    // device failure, unless it is a plain timeout.
                    if (gRead < 0 && readSize[0] == 0) {
                        if (gRead == PPCS_APIs.ERROR_PPCS_TIME_OUT) {
                            // Timed out without data: read again
                            continue;
                        } else if (gRead == PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_TIMEOUT) {
                            LogUtil.e(String.format("%02d-Session Close TimeOut!!", i));
                        } else if (gRead == PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_REMOTE) {
                            LogUtil.e(String.format("%02d-Session Remote Close!!", i));
                        } else {
                            LogUtil.e(String.format("%02d-PPCS_Read failed ret=%d[%s]", i, gRead, P2PSDK.getP2PErrorMessage(gRead)));
                        }
                        if (callBackListener != null) {
                            callBackListener.readWriteMsg(ReadWriteUtils.PLAY_FAIL_DEVICE,"PPCS_APIs.PPCS_Read gRet="+gRead);
                        }
                        isReadWriteData = false;
                        break;
                    }

                    // Data arrived: for a LAN session whose remote IP differs from the local one,
                    // a UDP ping to the remote starts before the command is sent. Any other result
                    // is logged and the next attempt follows.
                    if (gRead != PPCS_APIs.ERROR_PPCS_INVALID_PARAMETER && gRead != PPCS_APIs.ERROR_PPCS_INVALID_SESSION_HANDLE && readSize[0] > 0) {
                        if (sessionModel.mode.contains("LAN") && !sessionModel.my_lan_ip.equals(sessionModel.remote_ip)) {
                            startUDPPing(sessionModel.remote_ip);
                        }
                        LogUtil.d(String.format("%02d-PPCS_Read: ret=%d,Session=%d,CH=%d,ReadSize=%d => [%d]",
                                i,
                                gRead,
                                sessionModel.session,
                                (byte) 0,
                                readSize[0],
                                readBuff[0]));
                    } else {
                        LogUtil.d(String.format("%02d-PPCS_Read: Session=%d,CH=%d,ReadSize=%d,ret=%d [%s]",
                                i,
                                mSession,
                                (byte) 0,
                                readSize[0],
                                gRead,
                                P2PSDK.getP2PErrorMessage(gRead)));
                        continue;
                    }

                    int cmdBuf;

                    // Bit layout: bit 0 always 1, mode from bit 1, threadNum from bit 3,
                    // sizeOption from bit 7, direction from bit 9. Example: mode 1, threadNum 4,
                    // sizeOption 0, direction 1 gives 1 + 2 + 32 + 0 + 512 = 547.
                    cmdBuf = 1 | (model.mode << 1) |
                            ((byte) (model.threadNum & 0xff) << 3) |
                            ((byte) (model.sizeOption & 0xff) << 7) |
                            ((byte) (model.direction & 0xff) << 9);

                    // readBuff is reused to hold the command word as bytes from
                    // P2PUtil.intToByteArray, written whole on channel 0.
                    readBuff = P2PUtil.intToByteArray(cmdBuf);
                    int gWrite = PPCS_APIs.PPCS_Write(sessionModel.session, (byte) 0, readBuff, readBuff.length);

                    // Elapsed time spans the handshake read plus this write and is logged as the
                    // ACK time.
                    long gWriteElapse = System.currentTimeMillis() - startTime;
                    LogUtil.d("PPCS_APIs.PPCS_Writeg Ret: " + gWrite);
                    // A failed write ends the phase before any test starts.
                    if (gWrite < 0) {
                        LogUtil.d(String.format("PPCS_Write: Session=%d,CH=%d,SendSize=%d,Data:[%d],ret=%d [%s]",
                                sessionModel.session,
                                (byte) 0,
                                readBuff.length,
                                cmdBuf,
                                gWrite,
                                P2PSDK.getP2PErrorMessage(gWrite)));

                        //读写数据时写失败
                        if (callBackListener != null) {
                            callBackListener.readWriteMsg(ReadWriteUtils.PLAY_FAIL_DEVICE,"PPCS_APIs.PPCS_Write gRet="+gWrite);
                        }
                        break;
                    }

                    LogUtil.d("ReadWrite ACK done, time=" + gWriteElapse + "ms.");
                    LogUtil.d(String.format("PPCS_Write: ret=%d,Session=%d,CH=%d,SendSize=%d => [%d]",
                            gWrite,
                            sessionModel.session,
                            (byte) 0,
                            readBuff.length,
                            cmdBuf));

                    LogUtil.d("read write tester mode: " + model.mode);
                    // The model's numeric mode picks the test: 0 file transfer, 1 readWriteTester
                    // with threadNum, sizeOption and direction, 2 packet transfer; other values
                    // run nothing. The break after the switch means at most one test runs per
                    // connection.
                    switch (model.mode) {
                        case 0:
                            fileTransferTest(sessionModel);
                            break;
                        case 1:
                            readWriteTester(sessionModel, model.threadNum, model.sizeOption, model.direction);
                            break;
                        case 2:
                            pktTransferTest(sessionModel);

                            break;
                    }

                    break;
                }
                // Cleanup runs whether or not a session was opened: close, pause, clear the SDK
                // flag, deinitialize; the deinit result is logged only when it is 0.
                isReadWriteData = false;
                PPCS_APIs.PPCS_Close(mSession);
                P2PUtil.mSleep(300);
                mP2PSDK.mIsReadWriteTesterRun = false;
                int ret = mP2PSDK.deInitializeP2P();
                if (ret == 0) {
                    updateLog(mP2PSDK.mLastResultString);
                    LogUtil.d(mP2PSDK.mLastResultString);
                }
                // isTesterRun drops last, then the UI is told to re-enable editing.
                isTesterRun = false;
                mHandle.sendEmptyMessage(MSG_ENABLE_EDIT);
            }
        }).start();
    }

    @Override
    public void stopTester() {
        LogUtil.d("stopTester...");
        isTesterRun = false;
        PPCS_APIs.PPCS_Connect_Break();

        if (isReadWriteData) {
            PPCS_APIs.PPCS_ForceClose(mSession);
        }
    }

    /**
     * Reads length-prefixed frames on channel 1: a 4-byte little-endian size header, then that
     * many bytes passed whole to readWriteData. total_readSize counts header and frame bytes and
     * feeds the final size and speed report.
     */
    private void fileTransferTest(SessionModel model) {

        LogUtil.d("====fileTransferTest=====");
        updateLog(String.format("[%s] FileTransferTest start..\n", P2PUtil.getTimeString()));
        byte readBuff[];
        int readSize[];
        int gRead;

        startCheckBuffer(model.session, new byte[]{1});
        int total_readSize = 0;


        try {
            timeOut = 0;
            long startTime = System.currentTimeMillis();
            // Leaves only by break: on a counted timeout limit with a listener set, or on any
            // other negative header result; exceptions go to the catch below.
            while (true) {
                // 4-byte header carrying the size of the next frame
                readBuff = new byte[4];
                readSize = new int[1];
                readSize[0] = 4;

                LogUtil.d("====fileTransferTest= PPCS_Read111====");
                gRead = PPCS_APIs.PPCS_Read(model.session, (byte) 1, readBuff, readSize, timeDelay);
                LogUtil.d("====fileTransferTest= PPCS_Read 2222===gRet=" + gRead);
                // Header timeouts add to timeOut, which frame timeouts share and only a good frame
                // resets; one header timeout followed by one frame timeout already reaches
                // timeOutNum 2.
                if (gRead == PPCS_APIs.ERROR_PPCS_TIME_OUT) {
                    if (++timeOut == timeOutNum) {
                        if (callBackListener != null){
                            callBackListener.readWriteMsg(ReadWriteUtils.PLAY_FAIL_DEVICE,"设备获取数帧数据头超时 PPCS_Read="+gRead);
                            break;
                        }
                    }
                    continue;
                } else {
                    LogUtil.d("PPCS_APIs.PPCS_Read Ret: " + gRead);
                    if (gRead != PPCS_APIs.ERROR_PPCS_INVALID_PARAMETER && gRead != PPCS_APIs.ERROR_PPCS_INVALID_SESSION_HANDLE && readSize[0] > 0) {
                        total_readSize += readSize[0];

                        sb.setLength(0);
                        int readFrameSize = 0;
                        int zero = 0;
                        int one = 0;
                        int two = 0;
                        int three = 0;
                        //readSize[0] 四个字节 为0 对应着Data[0] Data[1]  Data[2]  Data[3] 当字节为负数时转int为-101之类--需大于0
                        for (int i = 0; i < 4; i++) {
                            if (i == 0) {
                                zero = convertComplementToOrigin(readBuff[0]);
                                readFrameSize += zero;
                                sb.append(" readBuff[0]=" + readBuff[0] + " zero=" + zero + "\n");
                                Log.e(TAG, readBuff[0] + " zero：" + zero);
                            }
                            if (i == 1) {
                                one = convertComplementToOrigin(readBuff[1]) << 8;
                                readFrameSize += one;
                                sb.append(" readBuff[1]=" + readBuff[1] + " one=" + one + "\n");
                            }
                            if (i == 2) {
                                two = convertComplementToOrigin(readBuff[2]) << 16;
                                readFrameSize += two;
                                sb.append(" readBuff[2]=" + readBuff[2] + " two=" + two + "\n");
                            }
                            if (i == 3) {
                                three = convertComplementToOrigin(readBuff[3]) << 24;
                                readFrameSize += three;
                                sb.append(" readBuff[3]=" + readBuff[3] + " three=" + three + "\n");
                            }
                        }
                        Log.e(TAG, "设备sb=" + sb + " 数据头计算大小：totle=" + readFrameSize);

                        byte frameBuff[] = new byte[readFrameSize];
                        int gReadFrame;

                        int frameData[] = new int[1];
                        // frameData carries the requested length in and the length actually read
                        // back out.
                        frameData[0] = frameBuff.length;
                        LogUtil.d("====fileTransferTest= PPCS_Read 333====");
                        gReadFrame = PPCS_APIs.PPCS_Read(model.session, (byte) 1, frameBuff, frameData, timeDelay);
                        LogUtil.d("====fileTransferTest= PPCS_Read 444===gRet=" + gReadFrame);
                        if (gReadFrame == PPCS_APIs.ERROR_PPCS_TIME_OUT) {
                            if (++timeOut == timeOutNum) {
                                if (callBackListener != null) {
                                    callBackListener.readWriteMsg(ReadWriteUtils.PLAY_FAIL_DEVICE,"设备获取数帧据超时 PPCS_Read="+gReadFrame);
                                    break;
                                }
                            }
                            continue;
                        } else if (gReadFrame == PPCS_APIs.ERROR_PPCS_INVALID_PARAMETER || gReadFrame == PPCS_APIs.ERROR_PPCS_INVALID_SESSION_HANDLE || frameData[0] <= 0) {
                            if (callBackListener != null) {
                                callBackListener.readWriteMsg(ReadWriteUtils.PLAY_FAIL_DEVICE,"PPCS_APIs.PPCS_Read 读取帧数据 read data gRe="+gReadFrame);
                            }
                        } else {
                            // A complete frame clears the timeout count.
                            timeOut = 0;
                            total_readSize += frameData[0];
                            Log.e(TAG, "设备返回数据帧：readFrameSize=" + frameData[0]);
                            if (callBackListener != null)
                                callBackListener.readWriteData(frameBuff);
                        }
                    } else {
                        if (callBackListener != null) {
                            callBackListener.readWriteMsg(ReadWriteUtils.PLAY_FAIL_DEVICE,"PPCS_APIs.PPCS_Read 读取帧大小 gRe="+gRead+" readSize[0]="+readSize[0]);
                        }
                    }

                }
                // Any negative header result that is not a timeout ends the test here, after the
                // branch above has reported it; session timeout and remote close get their own
                // messages.
                if ((gRead < 0)) {
                    if (gRead == PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_TIMEOUT) {
                        updateLog("\nSession Close TimeOut!!\n");
                        break;
                    } else if (gRead == PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_REMOTE) {
                        LogUtil.e("\nSession Remote Close!!\n");
                        break;
                    } else {
                        updateLog(String.format("\nPPCS_Read failed(%d) [%s]\n", gRead, P2PSDK.getP2PErrorMessage(gRead)));
                        break;
                    }
                }

                if (gRead < 0 && readSize[0] == 0) continue;
                // A progress dot each time the running total, headers included, lands exactly on a
                // multiple of 1 MiB.
                if (total_readSize % (1024 * 1024) == 0) {
                    updateLog(". ");
                }
            }
            long elapse = System.currentTimeMillis() - startTime;
            // Bytes per millisecond, shown as KByte/sec, or divided by 1024 and shown as MByte/sec
            // above 1024. Example: 10485760 bytes in 5000 ms gives 2097.15, printed as 2.05
            // MByte/sec.
            double speed = 1.0d * total_readSize / elapse;

            updateLog(String.format("\n[%s] File Transfer done!! RemoteAddr=%s:%d, Mode=%s ReadSize=%d Byte(%.2f MByte), Time:%.3f sec",
                    P2PUtil.getTimeString(),
                    sessionModel != null ? sessionModel.remote_ip : model.remote_ip,
                    sessionModel != null ? sessionModel.remote_port : model.remote_port,
                    sessionModel != null ? sessionModel.mode : model.mode,
                    total_readSize,
                    total_readSize / 1048576d, elapse / 1000d));

            if (speed > 1024) {
                updateLog(String.format("(%.2f MByte/sec)\n", speed / 1024d));
            } else {
                updateLog(String.format("(%.2f KByte/sec)\n", speed));
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callBackListener != null) {
                callBackListener.readWriteMsg(ReadWriteUtils.PLAY_FAIL_DEVICE, "fileTransferTest " + e);
            }
        }
        LogUtil.d("fileTransferTest exit ...");

    }

    /**
     * Receives fixed 1024-byte packets on channel 1 until the first negative PPCS_PktRecv result,
     * checking each packet's size and first byte against a sequence counter.
     */
    private void pktTransferTest(SessionModel sessionModel) {
        // Sessions flagged without packet support skip the test with only a log message.
        if (!sessionModel.supportPkt) {
            updateLog("TCP Relay and LAN TCP connection mode does not support PPCS_PktSend()/PPCS_PktRecv()!!\n");
            return;
        }
        updateLog(String.format("[%s] pktTransferTest start ...\n", P2PUtil.getTimeString()));
        int pkt_size;
        int value = 0;
        for (int pkt_id = 0; true; ) {
            byte pktBuf[] = new byte[1024];
            int gRet;
            int pktData[] = new int[1];
            pktData[0] = pktBuf.length;

            gRet = PPCS_APIs.PPCS_PktRecv(sessionModel.session, (byte) 1, pktBuf, pktData, -1);
            if (gRet < 0) {
                if (gRet == PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_TIMEOUT) {
                    LogUtil.d("Session Close TimeOut!!");
                    break;
                } else if (gRet == PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_REMOTE) {
                    LogUtil.d("Session Remote Close!!");
                    break;
                } else {
                    LogUtil.d(String.format("PPCS_PktRecv failed ret=%d[%s]", gRet, P2PSDK.getP2PErrorMessage(gRet)));
                    break;
                }
            }

            pkt_size = pktData[0];
            if (pkt_size != 1024) {
                updateLog(String.format("Packet size error!! PktSize=%d, should be 1024\n", pkt_size));
            }
            // Expected first byte cycles 0..99: after 99 comes (99 + 1) & 0xff = 100, then 100 %
            // 100 = 0. The expectation is recomputed from the received byte, so a gap is reported
            // once and tracking resumes.
            if (value != pktBuf[0]) {
                updateLog(String.format("Packet lost detect!! value=%d(should be: %d)\n", pktBuf[0], value));
            }
            value = (pktBuf[0] + 1) & 0xff;
            value %= 100;
            // Progress every 100 packets: pkt_id 99 prints 100 received.
            if ((pkt_id % 100) == (100 - 1)) {
                updateLog(String.format("----->Recv %d packets. (1 packets=%d byte)\n", (pkt_id + 1), 1024));
            }
            pkt_id++;

        }
        updateLog(String.format("[%s] PktTransferTest done!\n", P2PUtil.getTimeString()));
    }


    /**
     * Maps a signed byte value to 0..255. For a negative c, ~c equals -c - 1, so 0xff - ~c = c +
     * 256; for example -101 gives 0xff - 100 = 155, the same as -101 & 0xff. Non-negative inputs
     * are returned unchanged.
     */
    public static int convertComplementToOrigin(int complement) {
        return complement < 0 ? 0xff - ~complement : complement;
    }

    /**
     * Replaces any earlier listener; passing null turns callbacks off, since every call site
     * checks for null.
     */
    public void setDataCallBackListener(OnDataCallBackListener callBackListener) {
        this.callBackListener = callBackListener;
    }

}
