/*
 * Holds call timeout constants and a lookup of the logged-in user's id.
 */
package com.renvovan.rbchat.logic.chat_friend.nertc;

import com.renvovan.rbchat.MyApplication;

public class NertcConfig {
    
    // ================== NERTC配置 ================== //
    public static final String APP_KEY = "YOUR_NERTC_APP_KEY";
    
    // ================== 超时配置 ================== //
    public static final long CALL_TIMEOUT = 30000L;  // 30秒通话超时
    /**
     * Both timeouts are in milliseconds.
     */
    public static final long RING_TIMEOUT = 60000L;  // 60秒响铃超时
    
    
    /**
     * 获取当前登录用户ID
     */
    public static String getCurrentUserId() {
        try {
            // Any exception thrown along this chain, such as a null link, yields "0"; a null uid
            // itself is returned as null.
            return MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid();
        } catch (Exception e) {
            return "0";
        }
    }
}
