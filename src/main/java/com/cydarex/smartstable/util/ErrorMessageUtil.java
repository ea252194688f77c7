/*
 * Turns a raw P2P or PPCS log line into a short Chinese error text by scanning it for known
 * error-code names as substrings, and falls back to a generic message when none of them appears.
 */
package com.cydarex.smartstable.util;

import java.util.HashMap;
import java.util.Map;

public class ErrorMessageUtil {

    /**
     * The map is rebuilt on every call, then the text of the first key found anywhere in log is
     * returned, using case-sensitive substring search. For example, "connect failed
     * ERROR_PPCS_TIME_OUT" yields 连接超时. A null log throws NullPointerException at contains.
     */
    public static String getErrorMessageFromLog(String log){
        Map<String, String> errorMap = new HashMap<>();
        // The P2P and PPCS keys mostly share texts, but a few differ: DEVICE_NOT_ONLINE maps to
        // 设备已离线 for P2P and to 设备未在线 for PPCS, and USER_CONNECT_BREAK maps to 连接中断 and 用户连接中断.
        errorMap.put("ERROR_P2P_NOT_INITIALIZED", "未初始化");
        errorMap.put("ERROR_P2P_ALREADY_INITIALIZED", "已初始化");
        errorMap.put("ERROR_P2P_TIME_OUT", "连接超时");
        errorMap.put("ERROR_P2P_INVALID_ID", "无效的ID");
        errorMap.put("ERROR_P2P_INVALID_PARAMETER", "无效的参数");
        errorMap.put("ERROR_P2P_DEVICE_NOT_ONLINE", "设备已离线");
        errorMap.put("ERROR_P2P_FAIL_TO_RESOLVE_NAME", "解析名称失败");
        errorMap.put("ERROR_P2P_INVALID_PREFIX", "无效的前缀");
        errorMap.put("ERROR_P2P_ID_OUT_OF_DATE", "ID已过期");
        errorMap.put("ERROR_P2P_NO_RELAY_SERVER_AVAILABLE", "无可用的中继服务器");
        errorMap.put("ERROR_P2P_INVALID_SESSION_HANDLE", "无效的会话句柄");
        errorMap.put("ERROR_P2P_SESSION_CLOSED_REMOTE", "远程会话已关闭");
        errorMap.put("ERROR_P2P_SESSION_CLOSED_TIMEOUT", "会话超时关闭");
        errorMap.put("ERROR_P2P_SESSION_CLOSED_CALLED", "会话被调用关闭");
        errorMap.put("ERROR_P2P_REMOTE_SITE_BUFFER_FULL", "远程缓冲区已满");
        errorMap.put("ERROR_P2P_USER_LISTEN_BREAK", "监听中断");
        errorMap.put("ERROR_P2P_MAX_SESSION", "已达最大会话数");
        errorMap.put("ERROR_P2P_UDP_PORT_BIND_FAILED", "UDP端口绑定失败");
        errorMap.put("ERROR_P2P_USER_CONNECT_BREAK", "连接中断");
        errorMap.put("ERROR_P2P_SESSION_CLOSED_INSUFFICIENT_MEMORY", "内存不足，关闭会话");
        errorMap.put("ERROR_P2P_INVALID_APILICENSE", "无效的API许可");
        errorMap.put("ERROR_P2P_FAIL_TO_CREATE_THREAD", "创建线程失败");
        errorMap.put("ERROR_PPCS_NOT_INITIALIZED", "未初始化");
        errorMap.put("ERROR_PPCS_ALREADY_INITIALIZED", "已初始化");
        errorMap.put("ERROR_PPCS_TIME_OUT", "连接超时");
        errorMap.put("ERROR_PPCS_INVALID_ID", "无效的ID");
        errorMap.put("ERROR_PPCS_INVALID_PARAMETER", "无效的参数");
        errorMap.put("ERROR_PPCS_DEVICE_NOT_ONLINE", "设备未在线");
        errorMap.put("ERROR_PPCS_FAIL_TO_RESOLVE_NAME", "解析名称失败");
        errorMap.put("ERROR_PPCS_INVALID_PREFIX", "无效的前缀");
        errorMap.put("ERROR_PPCS_ID_OUT_OF_DATE", "ID已过期");
        errorMap.put("ERROR_PPCS_NO_RELAY_SERVER_AVAILABLE", "无可用的中继服务器");
        errorMap.put("ERROR_PPCS_INVALID_SESSION_HANDLE", "无效的会话句柄");
        errorMap.put("ERROR_PPCS_SESSION_CLOSED_REMOTE", "远程会话已关闭");
        errorMap.put("ERROR_PPCS_SESSION_CLOSED_TIMEOUT", "会话超时关闭");
        errorMap.put("ERROR_PPCS_SESSION_CLOSED_CALLED", "会话被调用关闭");
        errorMap.put("ERROR_PPCS_REMOTE_SITE_BUFFER_FULL", "远程缓冲区已满");
        errorMap.put("ERROR_PPCS_USER_LISTEN_BREAK", "监听中断");
        errorMap.put("ERROR_PPCS_MAX_SESSION", "已达最大会话数");
        errorMap.put("ERROR_PPCS_UDP_PORT_BIND_FAILED", "UDP端口绑定失败");
        errorMap.put("ERROR_PPCS_USER_CONNECT_BREAK", "用户连接中断");
        errorMap.put("ERROR_PPCS_SESSION_CLOSED_INSUFFICIENT_MEMORY", "内存不足，关闭会话");
        errorMap.put("ERROR_PPCS_INVALID_APILICENSE", "无效的API许可");
        errorMap.put("ERROR_PPCS_FAIL_TO_CREATE_THREAD", "创建线程失败");
        // These three codes have no ERROR_P2P_ counterpart, so only their PPCS spellings are
        // recognised.
        errorMap.put("ERROR_PPCS_INVALID_DSK", "无效的DSK");
        errorMap.put("ERROR_PPCS_FAILED_TO_CONNECT_TCP_RELAY", "连接TCP中继失败");
        errorMap.put("ERROR_PPCS_FAIL_TO_ALLOCATE_MEMORY", "内存分配失败");

        // HashMap iteration order is unspecified, so when a log contains several codes, which text
        // comes back is not fixed.
        for (Map.Entry<String, String> entry : errorMap.entrySet()) {
            if (log.contains(entry.getKey())) {
                return entry.getValue();
            }
        }
        // This is returned for any log that holds none of the keys, including an empty string.
        return "未知错误，出现了一些问题";
    }
}
