/*
 * Logs the text of log and info messages that arrive on this Handler and ignores enable-edit
 * messages. mHandler is created along with each instance, so it binds to the Looper of the thread
 * that constructs it.
 */
package com.cs2.p2p.Base;

import android.os.Handler;
import android.os.Message;

import com.cs2.p2p.Util.LogUtil;

public class BaseOpenUtils {

    public MyHandle mHandler = new MyHandle();

    private static class MyHandle extends Handler
    {
        public MyHandle(){}

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj is dereferenced in every logged case, so senders must attach a non-null
            // object; BaseTester always attaches a String.
            switch(msg.what) {
                case (BaseTester.MSG_LOG):
                    LogUtil.d("MyHandle MSG_LOG msg("+msg.what+"): "+msg.obj.toString());
                    break;
                case (BaseTester.MSG_SHOW_INFO):
                    LogUtil.d("MyHandle MSG_SHOW_INFO msg("+msg.what+"): "+msg.obj.toString());
                    break;
                case (BaseTester.MSG_ENABLE_EDIT):
                    break;
                default:
                    LogUtil.d("MyHandle msg default ("+msg.what+"): "+msg.obj.toString());
                    break;
            }
        }
    }
}
