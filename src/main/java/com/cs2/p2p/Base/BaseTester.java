/*
 * Runs throughput and integrity tests over a PPCS peer-to-peer session and reports progress to a
 * UI Handler as MSG_LOG and MSG_SHOW_INFO messages. readWriteTester picks a total size and a
 * direction, then starts a WriteRunnable and/or a ReadRunnable per channel. It joins them all and
 * formats each channel's RWInfo into a speed report. Writers send a repeating i % 251 byte
 * pattern, and readers check sampled bytes against their stream position. Side threads poll the
 * session for a change of connection mode and time a single UDP round trip; a detected mode change
 * is stored in sessionModel, which the report prefers over the caller's model.
 */
package com.cs2.p2p.Base;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cs2.p2p.Model.DIDModel;
import com.cs2.p2p.Model.SessionModel;
import com.cs2.p2p.Util.LogUtil;
import com.cs2.p2p.Util.P2PUtil;
import com.p2p.P2PSDK;
import com.p2p.pppp_api.PPCS_APIs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BaseTester {
    
	public final P2PSDK mP2PSDK;
	/**
	 * Receives every updateLog and showInfo message; it must be non-null before any of them is
	 * sent.
	 */
	public final Handler mHandle;
	
	/**
	 * 128 * 1004 = 128,512 = 512 * 251, so each write block holds a whole number of 251-byte
	 * pattern cycles. Back-to-back writes therefore keep byte n of the stream equal to n % 251,
	 * which ReadRunnable checks.
	 */
	final int mOneWriteSize = 128 *1004;
	
	public boolean isTesterRun;
	public boolean isReadWriteData;
	public SessionModel sessionModel = null;
	
	
	public int mSession;
	
	public final static int MSG_LOG = 0;
	public final static int MSG_SHOW_INFO = 1;
	public final static int MSG_ENABLE_EDIT = 2;
	
	public final int Allow_Interrupt_Tester = 0;
	public final int Allow_Check_Buffer = 0;
	
	public final Context mContext;
	
	public BaseTester(Context context, Handler handle)
	{
		this.mContext = context;
		this.mHandle = handle;
		
		mP2PSDK = P2PSDK.getInstance();	
		mP2PSDK.configP2PSDK(context);		//初始化SDK
	}
	
	public final byte CH_CMD = 0;
	public final byte CH_DATA = 1;
	
	/**
	 * Replaces didModel.did with the value the SDK returns; a null result shows the SDK's last
	 * result text and fails. The init string must be non-null and at least 18 characters long, and
	 * otherwise fails without any message.
	 */
	public boolean checkDID(DIDModel didModel)		//检查DID及InitString是否有效
	{
		didModel.did = mP2PSDK.checkDID(didModel.did);
		
		if(didModel.did == null)
		{
			showInfo(mP2PSDK.mLastResultString);
			return false;
		}
		
		if(didModel.initString == null || didModel.initString.length() < 18 )
		{
			return false;
		}
			
		return true;
	}
	

	
	/**
	 * Writers pause while this many bytes or more (1 MiB) are queued in the channel's send buffer.
	 */
	public final int WRITE_THRESHOLD = 1024*1024;//1Mb
	/**
	 * Each total is a whole number of mOneWriteSize blocks (8, 88, 880 and 8192 blocks), so
	 * full-length writes land exactly on the total that readers compare with ==. The largest,
	 * 1,052,770,304 bytes, still fits in an int.
	 */
	public final int WRITE_SIZE_1 = 1024 * 1004;//1Mb
	public final int WRITE_SIZE_10 = 11044 * 1024;//10Mb
	public final int WRITE_SIZE_100 = 110440 * 1024;//100Mb
	public final int WRITE_SIZE_1000 = 1028096 * 1024;//1000Mb
	
	/**
	 * Shared by all reader and writer threads; readWriteTester sets it before starting them.
	 */
	public int mTotalWriteSize = WRITE_SIZE_100;
	
	
	/**
	 * Per-channel results: the times are elapsed milliseconds and the sizes are byte counts,
	 * filled in by that channel's reader and writer threads.
	 */
	public static class RWInfo 
	{
		public long readTimes;
		public int totalReadSize;
		
		public long writeTimes;
		public int totalWriteSize;
	}
	
	/**
	 * Indexed by channel number; readWriteTester adds an entry for each channel before starting
	 * that channel's threads, which fetch it with get(channel).
	 */
	public final List<RWInfo> RW_INFO_LIST = new ArrayList<RWInfo>();
	
	public class WriteRunnable implements Runnable
	{
		private final int session;
		private final int channel; 
		
		WriteRunnable(int session, int channel)
		{
			this.session = session;
			this.channel = channel;
		}

		@Override
		public void run() {
			byte[] writeBuf = new byte[mOneWriteSize];
			for (int i = 0; i < mOneWriteSize; i++) {
				writeBuf[i] = (byte) (i % 251);
			}
			updateLog(String.format("ThreadWrite Channel %d running...\n", channel));
			long startMS = System.currentTimeMillis();
			
			int sizeCount = 0;
			int[] writeBufferSize = new int[1];
			
			// Writes another block while less than 1 MiB is queued and the total has not been
			// reached. Once the total is sent, it waits 1 ms at a time until the buffer drains to
			// 0, so the measured time includes delivery of the queued data. A failing buffer check
			// also ends the loop.
			while (true) {
				// ||1|| 检查缓冲区
				int ret = PPCS_APIs.PPCS_Check_Buffer(session, (byte) channel, writeBufferSize,null);
				if (ret != PPCS_APIs.ERROR_PPCS_SUCCESSFUL) {
					
					updateLog(String.format("PPCS_Check_Buffer CH=%d, ret=%d [%s]\n", channel, ret, P2PSDK.getP2PErrorMessage(ret)));
					break;
				}
				int bufSize = writeBufferSize[0];
			
				// ||2|| 写
				if ((bufSize < WRITE_THRESHOLD) && (sizeCount < mTotalWriteSize)) {
					ret = PPCS_APIs.PPCS_Write(session, (byte) channel, writeBuf, writeBuf.length);
					// A negative result is logged and the loop goes on to the next pass without
					// adding to sizeCount.
					if (ret < 0)
					{
						if(ret == PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_TIMEOUT) {
							updateLog(String.format("ThreadWrite CH=%d, ret=%d, Session Closed TimeOUT!!\n",channel, ret));
							continue;
						}
						if(ret == PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_REMOTE) {
							updateLog(String.format("ThreadWrite CH=%d, ret=%d, Session Remote Close!!\n",channel, ret));
							continue;
						}
						
						updateLog(String.format("ThreadWrite CH=%d, ret=%d [%s]\n", channel, ret, P2PSDK.getP2PErrorMessage(ret)));
						continue;
					}
					// ret is the number of bytes the write accepted.
					sizeCount += ret;
				} else {
					if (bufSize == 0) {
						break;
					}
					P2PUtil.mSleep(1);
				}
			}
			long endMS = System.currentTimeMillis();
			
			RWInfo rwInfo = RW_INFO_LIST.get(channel);
			rwInfo.writeTimes = endMS - startMS;
			rwInfo.totalWriteSize = sizeCount;
			LogUtil.d(String.format("ThreadWrite %d done, TotalSize: %d, TotalTime: %.2f sec", channel, sizeCount, (endMS - startMS) / 1000.0));
		}
	}
	
	public class ReadRunnable implements Runnable
	{
		private final int session;
		private final int channel;
		
		ReadRunnable(int session, int channel)
		{
			this.session = session;
			this.channel = channel;
		}

		@Override
		public void run() {
			// Reads are gathered into a 256 KiB block, which is verified before the next block
			// starts; the timings and total are stored in this channel's RWInfo at the end.
			byte[] readAvailableData = new byte[256 * 1024];
			byte[] readBuf = new byte[256 * 1024];
			int[] readlen = new int[1];
			int timeoutMS = 800;
			long startMS = System.currentTimeMillis();
			
			int ret;
			int size, sizeCount = 0, checkCount = 0, i, step;
			updateLog(String.format("ThreadRead Channel %d running...\n", channel));
			while (true) {
				// ||2|| 读
				int availablePos = 0;
				Arrays.fill(readAvailableData, (byte) 0);
				while (true) {
					Arrays.fill(readBuf, (byte) 0);
					// Asks only for the space left in the block, so the copy below cannot overrun
					// readAvailableData.
					readlen[0] = readAvailableData.length-availablePos;	
					ret = PPCS_APIs.PPCS_Read(session, (byte) channel, readBuf, readlen , timeoutMS);	
					
					size = readlen[0];
					// Invalid-parameter or invalid-handle results and empty reads add nothing. Any
					// other result that returned bytes, a timeout included, is appended.
					if ((ret == PPCS_APIs.ERROR_PPCS_INVALID_PARAMETER) || (ret == PPCS_APIs.ERROR_PPCS_INVALID_SESSION_HANDLE) || (size == 0)) {
					} else {						
						System.arraycopy(readBuf, 0, readAvailableData, availablePos, size);
						availablePos += size;
						sizeCount += size;
					}
										
					if(availablePos == readAvailableData.length)
					{
						break;
					}
					
					// Stops exactly at the total, so a block can be partly filled on the final
					// pass.
					if(sizeCount == mTotalWriteSize)
					{
						break;
					}
					
					// Timeouts keep filling the block; any other negative result ends it, and the
					// outer loop then exits as well.
					if(ret < 0 && ret != PPCS_APIs.ERROR_PPCS_TIME_OUT)
					{
						if(ret == PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_TIMEOUT) {
							updateLog(String.format("ThreadRead CH=%d, ret=%d, Session Closed TimeOUT!!\n",channel, ret));	
						}
						else if(ret == PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_REMOTE) {
							updateLog(String.format("ThreadRead CH=%d, ret=%d, Session Remote Close!!\n",channel, ret));		
						}
						updateLog(String.format("PPCS_Read ret=%d, CH=%d, ReadSize=%d byte, TotalSize=%d byte\n", ret, channel, size, sizeCount));		
						break;
					}					
				}
				
				// Samples about 100 points of the block rather than every byte (each byte of a block
				// under 100 bytes); step is still unset on the first pass and is fixed after the
				// first compare.
				for (i = 0; i < availablePos; i += step) {
					int writeValue = ( readAvailableData[i] & 0x000000FF );
					int checkValue = checkCount % 251; // 计数、避免相同
					if (checkValue != writeValue) // 如果出现数据遗漏、将导致后面都会出错
					{
						updateLog(String.format("@@@ Read %d ret=%d, sizeCount=%d, totalSize=%d, check=%d, i=%d, j=%d\n", channel, ret,  availablePos, sizeCount, writeValue, checkValue, i));
						break;
					}
					step = Math.max(availablePos / 100, 1);
					checkCount += step; // 计数、避免相同
				}
				// True when sizeCount falls in the first 256 KiB of a MiB. For example, 1,100,000
				// mod 1,048,576 = 51,424 < 262,144, so the channel number is logged.
				if (sizeCount % (256 * 1024) == sizeCount % WRITE_THRESHOLD)
				{
					updateLog(channel + " ");
				}
				if (sizeCount == mTotalWriteSize) {
					break;
				}
				// Only success or a timeout lets reading continue; any other code ends the test
				// for this channel.
				if ((ret != PPCS_APIs.ERROR_PPCS_SUCCESSFUL) && (ret != PPCS_APIs.ERROR_PPCS_TIME_OUT)) {
					break;
				}
				// The next block's expected pattern starts at the stream offset of its first byte,
				// which is the byte count so far.
				checkCount = sizeCount;
			}
			long endMS = System.currentTimeMillis();
			RWInfo rwInfo = RW_INFO_LIST.get(channel);
			rwInfo.readTimes = endMS - startMS;
			rwInfo.totalReadSize = sizeCount;
			LogUtil.d(String.format("Thread Read %d done, TotalSize: %d, TotalTime: %.2f sec",channel, sizeCount, (endMS - startMS) / 1000.0));
		}
	}	
	
	/**
	 * Called from worker threads; the Handler delivers the message on the thread that owns its
	 * Looper.
	 */
	public void updateLog(String msg)
	{
		Message hmsg = new Message();
		hmsg.what = MSG_LOG;
		hmsg.obj = msg;
		mHandle.sendMessage(hmsg);
	}
	
	public void showInfo(String msg)
	{
		Message hmsg = new Message();
		hmsg.what = MSG_SHOW_INFO;
		hmsg.obj = msg;
		mHandle.sendMessage(hmsg);
		
	}
	public void startTester(DIDModel didModel)
	{

	}
	
	public void stopTester()
	{
		
	}
	
	/**
	 * Polls the session every 100 ms for up to 60 seconds. It ends when the session check fails or
	 * when the mode differs from model.mode; in that case the new SessionModel is stored in
	 * sessionModel for the report.
	 */
	public void startDetectRP2PWithSessionModel(final SessionModel model)
	{
		LogUtil.d("startDetectRP2PWithSessionModel Enter.");
		new Thread(new Runnable()
		{
			public void run() 
			{
				long startMS = System.currentTimeMillis();	
				while (true) {					
					if(System.currentTimeMillis() - startMS > 60*1000){						
						break;
					}
					SessionModel session = mP2PSDK.checkSession(model.session);
					if(session == null)
					{
						LogUtil.d("Thread_PPCS_Check exit for " + mP2PSDK.mLastResultString);						
						break;			
					}
					else
					{
						if(!model.mode.equals(session.mode))
						{
							updateLog(String.format("[%s] Mode is changed!! Mode: %s -> %s, DID=%s,Session=%d,Local=%s:%d,Rmt=%s:%d\n",
									P2PUtil.getTimeString(),model.mode,session.mode, session.did, session.session,
									session.my_lan_ip,session.my_lan_port, session.remote_ip, session.remote_port));
							
							LogUtil.d(String.format("[%s] Mode is changed!! Mode: %s -> %s, DID=%s,Session=%d,Local=%s:%d,Rmt=%s:%d\n",
									P2PUtil.getTimeString(),model.mode,session.mode, session.did, session.session,
									session.my_lan_ip,session.my_lan_port, session.remote_ip, session.remote_port));
							
							sessionModel = session;
							break;
						}				
					}
					P2PUtil.mSleep(100);	
				}
				
				LogUtil.d("startDetectRP2PWithSessionModel Exit.");				
			}
		}).start();  //开启监听模式变化的线程
	}
	
	
	/**
	 * Sends one timestamped UDP datagram to remoteIP and logs the round-trip time taken from the
	 * reply.
	 */
	public void startUDPPing(final String remoteIP) {
		new Thread(new Runnable()
		{
			public void run() {
				InetAddress remoteAddress;
				try {
					remoteAddress = InetAddress.getByName(remoteIP);
				} catch (UnknownHostException e) {
					LogUtil.e("UDP_PING_THREAD UnknownHostException: " + e.getMessage());	
					return;
				}
				
				DatagramSocket socket = null;
				try {
					socket = new DatagramSocket();
					socket.setSoTimeout(500);
				} catch (SocketException e1) {
					LogUtil.e("UDP_PING_THREAD SocketException: " + e1.getMessage());	
					return;
				}
				
				try {
					LogUtil.d("$$$ UDP_PING_THREAD start..\n");
					
					int i=0;
					String sendTimeMS = String.valueOf(System.currentTimeMillis());
					// Only one packet is sent, so the index is always 0; the send time is embedded
					// so it can be read back from an echo.
					String content =  String.format("index=%d,Tick_mSec=%s&", i, sendTimeMS);
					
					ByteArrayInputStream inputStream = new ByteArrayInputStream(content.getBytes());
					byte[] buf = new byte[1024];	
					Arrays.fill(buf,(byte)0);
					DatagramPacket recvPacket = new DatagramPacket(buf,buf.length);
					int count=inputStream.read(buf);	//放数据到发送缓存
					LogUtil.d("inputStream read size=" + count);
					// Sends the whole 1024-byte buffer, zero padding included, to port 8899.
					DatagramPacket sendPacket = new DatagramPacket(buf,buf.length,remoteAddress,8899);
					socket.send(sendPacket);
					// Blocks for at most 500 ms; a timeout arrives as an IOException and is logged
					// below.
					socket.receive(recvPacket);	
					long nowMS = System.currentTimeMillis();					
					String recvContent = new String(recvPacket.getData(),0,P2PUtil.getValidLength(recvPacket.getData()));
					// Expects the reply to echo the sent text: the digits between "Sec=" and "&"
					// are the send time, so nowMS minus that value is the round trip.
					String strArray[] = recvContent.split("Sec=");
					strArray = strArray[1].split("&");
					long startMS = Long.parseLong(strArray[0]);
					
					updateLog(String.format("[%s] UDP_PING: from %s:%d, Size=%dByte, time=%dms\n",P2PUtil.getTimeString(), remoteIP,8899,recvPacket.getLength(),nowMS - startMS));	
					LogUtil.d("$$$ UDP_PING_THREAD packet:" +  new String(sendPacket.getData(),0,P2PUtil.getValidLength(sendPacket.getData())));	
					LogUtil.d("$$$ UDP_PING_THREAD receive packet:" +  new String(recvPacket.getData(),0,P2PUtil.getValidLength(recvPacket.getData())));	
					
					LogUtil.d("$$$ UDP_PING_THREAD done, time:" +  nowMS);	
				} catch (SocketException e) {					
					LogUtil.e("UDP_PING_THREAD SocketException, e: " + e.getMessage());			
				} catch (IOException e) {					
					LogUtil.e("UDP_PING_THREAD IOException, e: " + e.getMessage());			
				} finally {
					// Reached only after the socket was created, so the socket is closed on every
					// path that opened it.
					socket.close();					
				}
			}
		}).start();
	}
	
	public void startCheckBuffer(final int session, final byte[] channels) {
		new Thread(new Runnable()
		{
			public void run() {
			}
		}).start();
	}
	
	/**
	 * Size options 0 to 3 select 1, 10, 100 or 1000 "Mb" totals; other values keep the previous
	 * total. The call blocks until every started thread has finished and then logs the per-channel
	 * results.
	 */
	public void readWriteTester(final SessionModel model, final int threadCount, int sizeOption, int directionMode)
	{
		updateLog(String.format("[%s] ReadWriteTester start...\n",P2PUtil.getTimeString()));
		
		LogUtil.d("ReadWriteTester sizeOption=" + sizeOption + ' ' + "directionMode=" + directionMode);
		switch (sizeOption) {
		case 0:
			mTotalWriteSize = WRITE_SIZE_1;
			break;
		case 1:
			mTotalWriteSize = WRITE_SIZE_10;
			break;
		case 2:
			mTotalWriteSize = WRITE_SIZE_100;
			break;
		case 3:
			mTotalWriteSize = WRITE_SIZE_1000;
			break;
		default:
			break;
		}
		LogUtil.d("TOTAL_WRITE_SIZE=" + mTotalWriteSize);
		boolean isWrite = true;
		boolean isRead = true;
		//directionMode:Both, Phone->IPC, IPC->Phone
		switch (directionMode) {
		case 0:			
			break;
		case 1:
			isWrite = model.is_device;
			isRead = !model.is_device;
			break;
		case 2:
			isWrite = !model.is_device;
			isRead = model.is_device;
			break;
		default:
			break;
		}
		
		final int session = model.session;
		List<Thread> listThreadRead = new ArrayList<Thread>();  
		List<Thread> listThreadWrite = new ArrayList<Thread>();  
        
		final byte[] channels = new byte[threadCount];
		
		// Channel k gets its own RWInfo, writer and reader, so threadCount must stay within the
		// number of channels the session supports.
		for (int k = 0; k < threadCount; k++) {
			
			RW_INFO_LIST.add(new RWInfo());
			
			Thread tWrite;
			Thread tRead;
			if (isWrite) {
				LogUtil.d("create write thread " + k + "...\n");
				tWrite = new Thread(new WriteRunnable(session, k));
				tWrite.start();
				listThreadWrite.add(tWrite);
			}
			
			if (isRead) {
				LogUtil.d("create read thread " + k + "...\n");
				tRead = new Thread(new ReadRunnable(session, k));
				tRead.start();
				listThreadRead.add(tRead);
			}
			
			channels[k] = (byte)k;
			P2PUtil.mSleep(2);
		}
		
		startCheckBuffer(session, channels);
		
		// Joins writers and readers in channel order; an interrupt is ignored and the loop moves
		// on to the next thread.
		for (int k = 0; k < threadCount; k++) {
			
			Thread read;
			Thread write;
			if (isWrite) {
				write = listThreadWrite.get(k);  
				try {
					write.join();
				} catch (InterruptedException e) {
				}  // 等待所有线程结束
				
			}
			if (isRead) {
				
				read = listThreadRead.get(k);  
				try {
					read.join();
				} catch (InterruptedException e) {
				}  // 等待所有线程结束
			}
		}

		updateLog(String.format("\n[%s] ReadWriteTester done.\n",P2PUtil.getTimeString()));
		// Sleep timing statistics go to the UI only when more than five 1 ms sleeps took over 10
		// ms; otherwise they go to logcat.
		if(P2PUtil.mSleepErrorCount>5)
		{
			updateLog("Sleep 1ms count:"+P2PUtil.mSleepCount+
					", Actual sleep (1~2) ms:"+(P2PUtil.mSleepCount-P2PUtil.mSleepWrongCount-P2PUtil.mSleepErrorCount)+
					", (3~10) ms:"+ P2PUtil.mSleepWrongCount + 
					", (>10) ms:"+ P2PUtil.mSleepErrorCount+"\n");
		}
		else
		{
			LogUtil.d("Sleep 1ms count:"+P2PUtil.mSleepCount+
					", Actual sleep (1~2) ms:"+(P2PUtil.mSleepCount-P2PUtil.mSleepWrongCount-P2PUtil.mSleepErrorCount)+
					", (3~10) ms:"+ P2PUtil.mSleepWrongCount + 
					", (>10) ms:"+ P2PUtil.mSleepErrorCount+"\n");
		}
			
		for (int k = 0; k < threadCount; k++) {
			RWInfo rwInfo = RW_INFO_LIST.get(k);
			if(rwInfo == null){
				continue;
			}
			
			// Prefers the session captured after a detected mode change so that the report shows
			// the current mode and remote address.
			SessionModel temSessionModel = model;
			if(sessionModel != null){
				temSessionModel = sessionModel;
			}
			// Bytes per millisecond, which is treated as KB/s. For example, 113,090,560 bytes in
			// 20,000 ms gives about 5654.5, which is over 1024 and so is shown as 5.52 MBytes/Sec.
			double readSpeed = rwInfo.totalReadSize == 0? 0 : rwInfo.totalReadSize/(rwInfo.readTimes * 1.0) ;
			String readInfo = String.format("Read Channel %d RemoteAddr=%s:%d,\nMode=%s, TotalSize: %d Byte(%.2f MByte),\nTime:%.2f sec, ",
								k,
								temSessionModel.remote_ip,temSessionModel.remote_port, 
								temSessionModel.mode,
								rwInfo.totalReadSize, (rwInfo.totalReadSize * 1.0) / (1024 * 1024), rwInfo.readTimes / 1000.0);
			
			if(readSpeed > 1024){
				String speed = String.format("%.2f MBytes/Sec.\n", readSpeed / 1024);
				readInfo += speed;
			}
			else {
				String speed = String.format("%.2f KBytes/Sec.\n", readSpeed);
				readInfo += speed;
			}
			
			double writeSpeed = rwInfo.totalWriteSize == 0? 0 : rwInfo.totalWriteSize/(rwInfo.writeTimes * 1.0) ;
			String writeInfo = String.format("Write Channel %d RemoteAddr=%s:%d,\nMode=%s, TotalSize: %d Byte(%.2f MByte),\nTime:%.2f sec, ",
								k,
								temSessionModel.remote_ip,temSessionModel.remote_port, 
								temSessionModel.mode,
								rwInfo.totalWriteSize, (rwInfo.totalWriteSize * 1.0) / (1024 * 1024), rwInfo.writeTimes / 1000.0);
			
			if(writeSpeed > 1024){
				String speed = String.format("%.2f MBytes/Sec.\n", writeSpeed / 1024);
				writeInfo += speed;
			}
			else {
				String speed = String.format("%.2f KBytes/Sec.\n", writeSpeed);
				writeInfo += speed;
			}
			
			// Read results reach the UI only in read-only runs, while write results are shown
			// whenever this side writes; other read results go only to logcat.
			if(isRead && !isWrite){
				updateLog(readInfo);
			}
			else {
				LogUtil.d(readInfo);
			}
			
			if(isWrite){
				updateLog(writeInfo);
			}
		}
	}
	
}
