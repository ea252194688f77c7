package com.cydarex.smartstable.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ErrorMessageUtilTest {

    @Test
    public void logCodeMapsToItsMessageElseFallback() {
        assertEquals("设备未在线",
                ErrorMessageUtil.getErrorMessageFromLog("connect failed ret=-6 [ERROR_PPCS_DEVICE_NOT_ONLINE]"));
        assertEquals("设备已离线",
                ErrorMessageUtil.getErrorMessageFromLog("p2p: ERROR_P2P_DEVICE_NOT_ONLINE"));
        assertEquals("用户连接中断",
                ErrorMessageUtil.getErrorMessageFromLog("[ERROR_PPCS_USER_CONNECT_BREAK]"));
        assertEquals("未知错误，出现了一些问题",
                ErrorMessageUtil.getErrorMessageFromLog("ret=-99 [ERROR_PPCS_SOMETHING_ELSE]"));
        assertEquals("未知错误，出现了一些问题", ErrorMessageUtil.getErrorMessageFromLog(""));
    }
}
