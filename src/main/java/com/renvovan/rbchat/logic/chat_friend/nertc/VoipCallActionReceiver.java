/*
 * Handles the actions a user triggers from a call notification, plus a call timeout, that arrive
 * as broadcasts. The action string selects answer, reject or timeout. Each path first cancels the
 * incoming-call notification, then acts on the NertcCallService singleton. Extras are read up
 * front and logged, and each handler catches and logs its own exceptions so a failure does not
 * escape onReceive.
 */
package com.renvovan.rbchat.logic.chat_friend.nertc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 音视频通话操作广播接收器
 * 处理来自通话通知的用户操作
 */
public class VoipCallActionReceiver extends BroadcastReceiver {
    
    private static final String TAG = "VoipCallActionReceiver";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "收到通话操作: " + action);
        
        // A broadcast without an action cannot be routed, so it is dropped before any extras are
        // read.
        if (action == null) {
            return;
        }
        
        // 获取通话参数
        String remoteUserId = intent.getStringExtra("remoteUserId");
        String roomId = intent.getStringExtra("roomId");
        // chatType falls back to 0 when the extra is missing.
        int chatType = intent.getIntExtra("chatType", 0);
        String callType = intent.getStringExtra("callType");
        
        Log.d(TAG, "通话参数: remoteUserId=" + remoteUserId + ", roomId=" + roomId + 
              ", chatType=" + chatType + ", callType=" + callType);
        
        NertcCallService callService = NertcCallService.getInstance();
        VoipNotificationManager notificationManager = VoipNotificationManager.getInstance(context);
        
        // Matching is on exact action strings; any other action only logs a warning and changes
        // nothing.
        switch (action) {
            case "com.renvovan.rbchat.ACTION_ANSWER_CALL":
                handleAnswerCall(context, callService, notificationManager, 
                               remoteUserId, roomId, chatType, callType);
                break;
                
            case "com.renvovan.rbchat.ACTION_REJECT_CALL":
                handleRejectCall(context, callService, notificationManager, remoteUserId);
                break;
                
            case "com.renvovan.rbchat.ACTION_CALL_TIMEOUT":
                // A timeout is handled the same way as a user rejection: the notification is
                // cancelled and rejectCall is sent.
                handleCallTimeout(context, callService, notificationManager, remoteUserId);
                break;
                
            default:
                Log.w(TAG, "未知的通话操作: " + action);
                break;
        }
    }
    
    /**
     * 处理接听通话
     */
    private void handleAnswerCall(Context context, NertcCallService callService,
                                VoipNotificationManager notificationManager,
                                String remoteUserId, String roomId, int chatType, String callType) {
        // The notification is cancelled before acceptCall, so it is gone even when accepting
        // fails. The call screen is opened only when acceptCall returns true.
        Log.d(TAG, "处理接听通话");
        
        try {
            // 取消通知
            notificationManager.cancelIncomingCallNotification();
            
            // 执行接听操作
            if (callService.acceptCall()) {
                Log.d(TAG, "接听通话成功");
                callService.startIncomingCallActivity(context);
            } else {
                Log.e(TAG, "接听通话失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "处理接听通话失败", e);
        }
    }
    
    /**
     * 处理拒绝通话
     */
    private void handleRejectCall(Context context, NertcCallService callService,
                                VoipNotificationManager notificationManager, String remoteUserId) {
        // The boolean from rejectCall is not checked, so the success line below is logged whatever
        // the service returns.
        Log.d(TAG, "处理拒绝通话");
        
        try {
            // 取消通知
            notificationManager.cancelIncomingCallNotification();
            
            // 执行拒绝操作
            callService.rejectCall();
            
            Log.d(TAG, "拒绝通话成功");
        } catch (Exception e) {
            Log.e(TAG, "处理拒绝通话失败", e);
        }
    }
    
    /**
     * 处理通话超时
     */
    private void handleCallTimeout(Context context, NertcCallService callService,
                                 VoipNotificationManager notificationManager, String remoteUserId) {
        // Same steps as a rejection; only the log text tells the two apart.
        Log.d(TAG, "处理通话超时");
        
        try {
            // 取消通知
            notificationManager.cancelIncomingCallNotification();
            
            // 执行拒绝操作
            callService.rejectCall();
            
            Log.d(TAG, "通话超时处理完成");
        } catch (Exception e) {
            Log.e(TAG, "处理通话超时失败", e);
        }
    }
}
