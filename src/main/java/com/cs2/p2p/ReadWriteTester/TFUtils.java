/*
 * Starts a read/write test for a device from the given parameters and attaches a callback that
 * only logs what the tester reports. Each call to sendDateToP2P replaces the tester, so at most
 * one test is held at a time, and received data is not processed.
 */
package com.cs2.p2p.ReadWriteTester;

import android.util.Log;

import com.cs2.p2p.Base.BaseOpenUtils;
import com.cs2.p2p.Model.DIDModel;
import com.cydarex.smartstable.MainApplication;

/**
 * 读写测试类
 */
public class TFUtils extends BaseOpenUtils {
    public static String TAG = "TFUtils";
    ReadWriteTester mTester;


    /**
     * Each call builds a new tester; the previous one is stopped first. name and date are only
     * logged.
     */
    public void sendDateToP2P(int mode, int size_option, int direction_mode, int threadNum, String did, String initString, String name, String date) {
        if (mTester != null) mTester.stopTester();
        // The new tester shares the inherited mHandler with any tester built before it.
        mTester = new ReadWriteTester(MainApplication.appContext, mHandler);
        Log.d(TAG, "TFUtils sendDateToP2P mode = " + mode);
        Log.d(TAG, "TFUtils sendDateToP2P size_option = " + size_option);
        Log.d(TAG, "TFUtils sendDateToP2P direction_mode = " + direction_mode);
        Log.d(TAG, "TFUtils sendDateToP2P threadNum = " + threadNum);
        Log.d(TAG, "TFUtils sendDateToP2P did = " + did);
        Log.d(TAG, "TFUtils sendDateToP2P initString = " + initString);
        Log.d(TAG, "TFUtils sendDateToP2P name = " + name);
        Log.d(TAG, "TFUtils sendDateToP2P date = " + date);
        DIDModel didModel = new DIDModel(did, initString);
        didModel.mode = mode;
        didModel.threadNum = threadNum;
        didModel.sizeOption = size_option;
        didModel.direction = direction_mode;
        // If checkDID rejects the model, no test runs, but the new tester is still kept and the
        // listener is still attached.
        if (mTester.checkDID(didModel)) {
            mTester.startTester(didModel);
        }
        mTester.setDataCallBackListener(onDataCallBackListener);


    }


    ReadWriteTester.OnDataCallBackListener onDataCallBackListener = new ReadWriteTester.OnDataCallBackListener() {


        // Data chunks are discarded here. Only the fact that a chunk arrived is logged.
        @Override
        public void readWriteData(byte[] datas) {
            Log.e(TAG, "=====onDataCallBackListener readWriteData=====");

        }

        @Override
        public void readWriteMsg(int code, String msg) {
            Log.e(TAG, "=====onDataCallBackListener code=" + code + " msg=" + msg);


        }
    };


}
