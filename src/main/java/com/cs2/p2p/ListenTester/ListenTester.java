/*
 * Runs a device-side listen test. A background thread starts a DCS tester, initializes the P2P SDK
 * and then calls PPCS_Listen up to model.repeat times. For each accepted session it writes a
 * random value on channel 0 and reads a reply of up to 4 bytes. If the reply's low bit is set, it
 * runs a file, read/write or packet test chosen by the reply bits, then closes the session. A
 * login-check thread shares the volatile isCheckLoginStatus flag with that loop. stopTester,
 * called from another thread, clears isTesterRun, breaks the listen and force-closes the current
 * session while data is being exchanged.
 */
package com.cs2.p2p.ListenTester;

import android.content.Context;
import android.os.Handler;

import com.cs2.p2p.Base.BaseTester;
import com.cs2.p2p.Model.DIDModel;
import com.cs2.p2p.Model.SessionModel;
import com.cs2.p2p.Util.LogUtil;
import com.cs2.p2p.Util.P2PUtil;
import com.p2p.P2PSDK;
import com.p2p.pppp_api.PPCS_APIs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ListenTester extends BaseTester {

	/**
	 * Written by the test thread and read by the login-check thread. It keeps that thread's loop
	 * alive and tells the listen loop whether a checker is already running.
	 */
	private volatile boolean isCheckLoginStatus;
	private final boolean Allow_Internet = true;
	/**
	 * Passed to dcsTester.startTesterWithPort each time a test starts.
	 */
	int DCS_Port = 16888;
	DCSTester dcsTester;

	public ListenTester(Context context, Handler handle) {
		super(context, handle);
		dcsTester = new DCSTester(context, handle);
	}

	@Override
	public boolean checkDID(final DIDModel model) {
		// The license must be exactly 6 characters; anything else is rejected before the base
		// class checks run.
		if (model.license.length() != 6) {
			showInfo("APILicense 长度错误！");
			return false;
		}
		return super.checkDID(model);
	}

	@Override
	public void startTester(final DIDModel model) {
		LogUtil.d("startTester...");
		new Thread(new Runnable() {

			@Override
			public void run() {
				LogUtil.d("didModel:" + model.toString());
				isTesterRun = true;
				mP2PSDK.mIsListenTesterRun = true;
				dcsTester.startTesterWithPort(DCS_Port);

				// Mode is 2 when TCP relay is available and 1 otherwise. It is never 0, so the
				// mode test before startLoginStatusCheck always passes.
				byte mode = (byte) (P2PSDK.AVAILABLE_TCP_RELAY ? 2 : 1);
				String license = model.license;
				// For example, license "ABCDEF" with crcKey "XYZ" becomes "ABCDEF:XYZ"; a null or
				// empty crcKey leaves the license unchanged.
				if (model.crcKey != null && model.crcKey.length() > 0) {
					license += ":" + model.crcKey;
				}

				// Start P2P network...
				mP2PSDK.updateDIDModel(model);
				// On init failure this undoes what the thread already set up, the same cleanup
				// done after the loop, so the UI is re-enabled.
				if (mP2PSDK.initializeP2P(model.initString) != 0) {
					updateLog(mP2PSDK.mLastResultString);
					dcsTester.stopTester();
					isTesterRun = false;
					mP2PSDK.mIsListenTesterRun = false;
					mHandle.sendEmptyMessage(MSG_ENABLE_EDIT);
					return;
				}

				updateLog(mP2PSDK.mLastResultString);

				LogUtil.d("start p2p network...");
				mP2PSDK.networkDetect(null);
				updateLog(mP2PSDK.mLastResultString);
				LogUtil.d(mP2PSDK.mLastResultString);

				// Start Test
				for (int cnt = 0; isTesterRun && cnt < model.repeat; cnt++) {
					// The loop also ends early once stopTester clears isTesterRun. The 120 and 0
					// shown here match the arguments passed to PPCS_Listen.
					String str = String.format(
							"PPCS_Listen(%s, %d, %d, %d, %s)...\n", model.did,
							120, 0, mode, license);
					// Only the first attempt is written to the on-screen log; every attempt goes
					// to logcat.
					if (cnt == 0) {
						updateLog(str);
					}
					LogUtil.d((cnt + 1) + "-" + str);

					if (mode != 0 && !isCheckLoginStatus) {
						startLoginStatusCheck();
					}

					long sTime = System.currentTimeMillis();
					// Blocks until a connection arrives, the call fails, or PPCS_Listen_Break is
					// called by stopTester or the login-check thread. A negative result is an
					// error code.
					int session = PPCS_APIs.PPCS_Listen(model.did, 120, 0, mode,
							license);
					long eTime = System.currentTimeMillis();
					if (session < 0) {
						// Clearing the flag ends the login-check thread, so the next attempt
						// starts a fresh one.
						isCheckLoginStatus = false;
						str = String
								.format("%02d-Listen failed, listen time=%.3f s ret=%d[%s]\n",
										(cnt + 1), (eTime - sTime) / 1000.0,
										session, 
										P2PSDK.getP2PErrorMessage(session));
						updateLog("[" + P2PUtil.getTimeString() + "]" + str);
						LogUtil.d(str);
						continue;
					}

					// Kept in a field so stopTester can force-close this session from another
					// thread while isReadWriteData is set.
					mSession = session;
					SessionModel sessionModel = mP2PSDK
							.checkSession(session);
					if (sessionModel == null) {
						isCheckLoginStatus = false;
						updateLog(mP2PSDK.mLastResultString);
						continue;
					}

					// check Device mode
					if (sessionModel.mode.contains("RLY")
							&& P2PSDK.AVAILABLE_RP2P) {
						// Relay sessions trigger an RP2P detection when that feature is available.
						startDetectRP2PWithSessionModel(sessionModel);
					}

					str = String
							.format("%02d-Session=%d, Mode=%s, Skt=%d, RemoteAddr=%s:%d",
									cnt + 1, session, sessionModel.mode,
									sessionModel.skt, sessionModel.remote_ip,
									sessionModel.remote_port);
					updateLog("[" + P2PUtil.getTimeString() + "] " + str);
					LogUtil.d(str);

					// Set before the write and read so that stopTester can force-close a session
					// blocked in them.
					isReadWriteData = true;
					// check device active and test transfer
					// Write Data
					byte[] writeData = P2PUtil
							.intToByte(new Random().nextInt(124) + 4);
					int ret = 0;
					sTime = System.currentTimeMillis();
					ret = PPCS_APIs.PPCS_Write(session, (byte) 0, writeData,
							writeData.length);

					// A failed write closes the session and moves on to the next attempt, skipping
					// the pause and the logged close.
					if (ret < 0) {
						LogUtil.d((cnt + 1) + "-PPCS_Write failed(" + ret
								+ ") " + P2PSDK.getP2PErrorMessage(ret));
						PPCS_APIs.PPCS_Close(session);
						continue;
					}

					LogUtil.d(String
							.format("%02d-PPCS_Write: ret=%d,session=%d,ch=%d,sendSize=%d ==>[%d]",
									cnt + 1, ret, session, (byte) 0,
									writeData.length, writeData[0]));

					// WriteData Finished. Wait Device Resp
					int timeout = 1000;
					// TCP sessions get a 3500 read timeout instead of 1000.
					if (sessionModel.mode.equals("TCP")) {
						timeout = 3500;
					}

					// At most two reads. An empty result with an error continues to the second
					// read, while any other result breaks out after handling.
					for (int retryCnt = 0; retryCnt < 2; retryCnt++) {
						byte[] readData = new byte[4];
						int[] outReadSize = new int[1];
						outReadSize[0] = 4;
						ret = PPCS_APIs.PPCS_Read(session, (byte) 0, readData,
								outReadSize, timeout);
						eTime = System.currentTimeMillis();
						// Taken only when nothing was read; an error with partial data falls
						// through to the checks below.
						if (ret < 0 && outReadSize[0] == 0) {
							// -3: read timeout, just retry
							if (ret != PPCS_APIs.ERROR_PPCS_TIME_OUT) {
								if (ret == PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_TIMEOUT) {
									LogUtil.e(String
											.format("%02d-Session Close TimeOut!!",
													cnt + 1));
								} else if (ret == PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_REMOTE) {
									LogUtil.e(String.format(
											"%02d-Session Remote Close!!",
											cnt + 1));
								} else {
									LogUtil.e(String.format(
											"%02d-PPCS_Read failed ret=%d[%s]",
											cnt + 1, ret,P2PSDK
											.getP2PErrorMessage(ret)));
								}
								updateLog("\n");
							}
							continue;
						}

						// An invalid parameter, an invalid handle or an empty read ends the
						// exchange without running a test.
						if (ret == PPCS_APIs.ERROR_PPCS_INVALID_PARAMETER
								|| ret == PPCS_APIs.ERROR_PPCS_INVALID_SESSION_HANDLE
								|| outReadSize[0] <= 0) {
							updateLog("\n");
							LogUtil.d(String
									.format("%02d-PPCS_Read: Session=%d,CH=%d,ReadSize=%d,ret=%d[%s]\n",
											cnt + 1, session, (byte) 0,
											outReadSize[0],
											ret,P2PSDK.getP2PErrorMessage(ret))
									);
							isReadWriteData = false;
						} else {
							// ReadWrite ACK Done. Close Session later
							LogUtil.d("ReadWrite ACK done, time="
									+ (eTime - sTime) + "ms.");

							updateLog(".\n");
							// Reply bit layout: bit 0 means the device asks for a test, bits 1-2
							// give the test mode, bits 3-6 the param, bits 7-8 the check mode and
							// bits 9-10 the transfer mode. For example, 0x0283 gives active=1,
							// mode=1, param=0, ckMode=1 and txMode=1. readData[1] is signed, so a
							// byte at or above 0x80 makes mode_flag negative.
							int mode_flag = (readData[0] & 0xFF)
									+ (readData[1] << 8);
							LogUtil.d(String
									.format("%02d PPCS_Read: ret=%d,Session=%d,CH=%d,ReadSize=%d =>[%d]",
											cnt + 1, ret, session, (byte) 0,
											outReadSize[0], mode_flag));

							// The Device Active me
							if ((readData[0] & 0x01) == 1) {
								// The session is established, so login checking stops before a
								// test that may run for a long time.
								isCheckLoginStatus = false;
								
								// 判断手机和设备是否在同一个网段
								if (sessionModel.mode.contains("LAN")
										&& !sessionModel.my_lan_ip
												.equals(sessionModel.remote_ip)) {
									startUDPPing(sessionModel.remote_ip);
								}

								// For example, mode_flag 0x0005 gives testMode (5 >> 1) & 3 = 2,
								// the packet test, and testParam (5 >> 3) & 15 = 0.
								int testMode = (mode_flag >> 1) & 3;
								LogUtil.d("get test mode: " + testMode);

								int testParam = (mode_flag >> 3) & 15;
								switch (testMode) {
								case 0: // TT: 传输文件测试
									fileTransferTest(sessionModel);
									break;
								case 1: // ReadWriteTester
									int ckMode = (mode_flag >> 7) & 3;
									int txMode = (mode_flag >> 9) & 3;
									readWriteTester(sessionModel, testParam,
											ckMode, txMode);
									break;
								case 2: // PPCS_Pkt
									pktTransferTest(sessionModel);
									break;
								default:
									LogUtil.d(String.format(
											"the Mode(%d) Unknown!!", testMode));
									break;
								}
							} else {
								// The device requested no test; the session is still closed below
								// after the pause.
								isReadWriteData = false;
							}
						}
						break;
					}

					// Stops the login-check thread if no earlier step already did.
					isCheckLoginStatus = false;
					// The 300 ms pause before closing gives the remote side time to finish with
					// the session. isReadWriteData stays set through it, so stopTester can still
					// force-close.
					P2PUtil.mSleep(300);
					isReadWriteData = false;
					
					// The close result is only logged; the loop continues either way.
					ret = PPCS_APIs.PPCS_Close(session);
					LogUtil.d(String.format(
							"%02d-PPCS_Close(%d) done. ret=%d[%s]", cnt + 1,
							session, ret, P2PSDK.getP2PErrorMessage(ret)));
					
				}

				// Teardown order after the loop: stop DCS, clear the listen flag, de-initialize,
				// then clear the run flag and re-enable editing.
				dcsTester.stopTester();

				mP2PSDK.mIsListenTesterRun = false;
				// The result string is shown only when de-initialization succeeds.
				if (mP2PSDK.deInitializeP2P() == 0) {
					updateLog(mP2PSDK.mLastResultString);
				}

				isTesterRun = false;
				mHandle.sendEmptyMessage(MSG_ENABLE_EDIT);
			}
		}).start();
	}

	@Override
	public void stopTester() {
		LogUtil.d("stopTester...");
		// The run flag is cleared before breaking the listen, so the loop stops instead of
		// starting another listen.
		isTesterRun = false;
		dcsTester.stopTester();
		PPCS_APIs.PPCS_Listen_Break();
		if (isReadWriteData) {
			PPCS_APIs.PPCS_ForceClose(mSession);
		}
		LogUtil.d("stopTester done...");
	}

	void startLoginStatusCheck() {
		// Set before the thread starts, so its loop sees true and the listen loop does not start a
		// second checker.
		isCheckLoginStatus = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int count = 0;
				int connectLost = 0;
				int noSvrRespCnt = 0;
				while (isCheckLoginStatus) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						LogUtil.d("LoginCheckThread sleep InterruptedException");
						break;
					}
					count++;
					// The thread wakes every 100 ms. count % 600 == 100 holds at counts 100, 700,
					// 1300 and so on, so the first check comes after about 10 s and later ones
					// about every 60 s.
					if (count % 600 != 100) {
						continue;
					}

					// Re-checked because the flag may have been cleared during the sleep.
					if (!isCheckLoginStatus) {
						break;
					}

					if (P2PSDK.AVAILABLE_INFORMATION) {
						try {
							JSONObject json = new JSONObject(
									PPCS_APIs.PPCS_GetAPIInformation());
							LogUtil.d("LoginCheckThread get json:" + json.toString(4));
							int LastLoginAck = json.optInt("LastLoginAck");
							// optInt returns 0 when the key is absent, so a missing field never
							// breaks the listen.
							if (LastLoginAck > 60) { // Device Offline?
								PPCS_APIs.PPCS_Listen_Break();
								updateLog(String.format(
										"[%s] LastLoginAck: %d Sec.\n",
										P2PUtil.getTimeString(),
										LastLoginAck));
								break;
							}
						} catch (JSONException e) {
							// A parse error is only logged; polling continues.
							LogUtil.e("JSONException: " + e.getMessage());
						}

					} else {
						// 连续超过 3 次 loginStatus < 0,
						// 则认为需要重新注册，中断侦听
						byte[] status = new byte[1];
						int ret = PPCS_APIs.PPCS_LoginStatus_Check(status);
						if (ret == 0) {
							// connectLost counts consecutive negative statuses and resets on a
							// non-negative one. noSvrRespCnt stays 0 until the first good status,
							// so "Get Server response" is logged once and "No Server response"
							// only if none ever came. The listen is broken on the fourth
							// consecutive negative status.
							if (status[0] < 0) {
								connectLost++;
							} else {
								connectLost = 0;
								if (noSvrRespCnt == 0) {
									updateLog("[" + P2PUtil.getTimeString()
											+ "]Get Server response！\n");
								}
								noSvrRespCnt = 1;
							}

							if (connectLost > 3) {
								if (noSvrRespCnt == 0) {
									updateLog("[" + P2PUtil.getTimeString()
											+ "]No Server response！\n");
								}
								PPCS_APIs.PPCS_Listen_Break();
								break;
							}

						} else {
							LogUtil.d("PPCS_LoginStatus_Check fail, ret="
									+ ret + P2PSDK.getP2PErrorMessage(ret));
							// A failed status call ends the checker without breaking the listen.
							break;
						}
					}
				}
				LogUtil.d("LoginCheckThread exit...");
			}
		}).start();
	}

	// TestType ==0
	void fileTransferTest(SessionModel model) {
		// Streams the asset on channel 1 and reports throughput once everything written has left
		// the send buffer.
		updateLog(String.format("[%s] FileTransferTest start..\n",
				P2PUtil.getTimeString()));
		// File Transfer Test
		InputStream is = null;
		try {
			is = mContext.getAssets().open("1.7z");
			startCheckBuffer(model.session, new byte[] { 1 });

			long sTime = System.currentTimeMillis();
			int bufferWriteTotalSize = 0;
			while (true) {
				int[] outSize = new int[1];
				// A negative result, such as a closed session, ends the transfer. Writes are paced
				// by sleeping 1 ms while more than WRITE_THRESHOLD bytes are still buffered.
				int ret = PPCS_APIs.PPCS_Check_Buffer(model.session,
						(byte) 1, outSize, null);
				if (ret < 0) {
					LogUtil.d(String.format("PPCS_Check_Buffer ret=%d[%s]",
							ret, P2PSDK.getP2PErrorMessage(ret)));
					break;
				}
				if (outSize[0] > WRITE_THRESHOLD) {
					P2PUtil.mSleep(1);
					continue;
				}
				byte[] buf = new byte[1024];
				Arrays.fill(buf, (byte) 0);
				int rSize = is.read(buf);
				// After end of file the loop keeps polling until the buffer reports 0. For
				// example, 2 MiB sent in 4 s gives kbs = 2048 / 4 = 512, shown as "512.0
				// KByte/sec", while 8 MiB in 4 s gives 2048, shown as "2.0 MByte/sec".
				if (rSize == -1) {
					// file end
					if (outSize[0] == 0) {
						long eTime = System.currentTimeMillis();
						double getTime = (eTime - sTime) / 1000d;
						double kbs = bufferWriteTotalSize / 1024d / getTime;

						// prefer the tester's current session info
						SessionModel logModel = model;
						// Falls back to the session passed in when the tester's sessionModel field
						// is null.
						if (sessionModel != null) {
							logModel = sessionModel;
						}

						LogUtil.d("Sleep 1ms count:"
								+ P2PUtil.mSleepCount
								+ ", Actual sleep (1~2) ms:"
								+ (P2PUtil.mSleepCount
										- P2PUtil.mSleepWrongCount - P2PUtil.mSleepErrorCount)
								+ ", (3~10) ms:" + P2PUtil.mSleepWrongCount
								+ ", (>10) ms:" + P2PUtil.mSleepErrorCount + "\n");

						String str = String
								.format("\n[%s] File Transfer Done! RemoteAddr=%s:%d,\nMode=%s,  fileSize: %dByte",
										P2PUtil.getTimeString(),
										logModel.remote_ip,
										logModel.remote_port,
										logModel.mode,
										bufferWriteTotalSize);
						str += String.format("(%.2f MByte)",
								bufferWriteTotalSize / 1024d / 1024d);
						str += String.format(", Time:%.3f sec, ", getTime);
						if (kbs > 1024) {
							str += String.format("%.1f MByte/sec\n",
									kbs / 1024);
						} else {
							str += String.format("%.1f KByte/sec\n", kbs);
						}
						updateLog(str);
						break;
					}
					continue;
				}

				// The write result is not checked; the total grows by the bytes read from the
				// file.
				PPCS_APIs.PPCS_Write(model.session, (byte) 1,
						buf, rSize);
				bufferWriteTotalSize += rSize;
				// A star is logged only when the total lands exactly on a multiple of 1 MiB, so
				// short reads can skip some marks.
				if (bufferWriteTotalSize % (1024 * 1024) == 0) {
					updateLog("* ");
				}
			}
		} catch (IOException e) {
			LogUtil.e("IOException: " + e.getMessage());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LogUtil.e("close IOException: " + e.getMessage());
				}
			}
		}

		LogUtil.d("FileTransferTest exit.");
	}

	// TestType ==2
	void pktTransferTest(SessionModel sessionModel) {
		LogUtil.d("fileTransferTest start...");
		// Sessions without packet support get a message, and the test ends without sending
		// anything.
		if (!sessionModel.supportPkt) {
			updateLog("TCP Relay and LAN TCP connection mode does not support PPCS_PktSend()/PPCS_PktRecv()!!\n");
			return;
		}
		// begin send pkt data
		int testCnt = 5000;
		int pktLen = 1024;
		// Sends 5000 packets of 1024 bytes, 5 ms apart. Each packet is filled with the first byte
		// of intToByte(cnt % 100), and progress is logged after every 100th packet.
		for (int cnt = 0; cnt < testCnt; cnt++) {
			byte[] pkt = new byte[pktLen];
			Arrays.fill(pkt,
					P2PUtil.intToByte(cnt % 100)[0]);
			// Send Pkt Notify
			int ret = PPCS_APIs.PPCS_PktSend(sessionModel.session, (byte) 1, pkt, pktLen);
			// Any negative result stops the test. Only the close-timeout and remote-close cases
			// get an on-screen message.
			if (ret < 0) {
				if (ret == PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_TIMEOUT) {
					updateLog("Session Closed TimeOUT!!\n");
				} else {
					if (ret == PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_REMOTE) {
						updateLog("Session Remote Close!!\n");
					}
				}
				LogUtil.e("PPCS_PktSend ret=" + ret);
				break;
			}

			if (cnt % 100 == 99) {
				updateLog(String.format("----->Send %d packets. (1 packets=%d Byte)\n",
						cnt + 1, pktLen));
			}
			P2PUtil.mSleep(5);
		}
		LogUtil.d("fileTransferTest exit.");
	}

}
