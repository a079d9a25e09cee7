/*
 * A process-wide facade over the NertcCallService singleton. Call commands such as start, accept,
 * reject, hang up and media toggles are forwarded to the service, and their boolean results are
 * returned unchanged. In the other direction, the service's event listener is translated into a
 * smaller delegate interface, with rejection, cancellation and end all folded into one end
 * callback carrying a reason string. Two static helpers classify the integer IM message types used
 * for call signalling.
 */
package com.renvovan.rbchat.logic.chat_friend.nertc;

import android.content.Context;
import android.util.Log;

public class CallManager {
    private static final String TAG = "CallManager";
    /**
     * volatile makes the double-checked locking in getInstance work, so another thread never sees
     * a half-built manager.
     */
    private static volatile CallManager instance;
    
    /**
     * Taken once in the constructor and never replaced, so every CallManager command goes to the
     * same service instance.
     */
    private NertcCallService callService;
    
    // 通话事件代理接口
    public interface CallManagerDelegate {
        void onCallStateChanged(NertcCallService.CallState state);
        void onDidReceiveCallRequest(String fromUserName, NertcCallService.CallType callType, String roomName, int chatType);
        void onCallDidEnd(String reason);
    }
    
    /**
     * Only one delegate is held; setDelegate replaces any earlier one, and while it is null,
     * service events are just logged.
     */
    private CallManagerDelegate delegate;
    
    /**
     * The listener is registered here, so it is installed once, when the first getInstance call
     * builds the singleton.
     */
    private CallManager() {
        callService = NertcCallService.getInstance();
        setupCallServiceListener();
    }
    
    /**
     * The outer null check skips locking once the instance exists. The inner check stops two
     * threads that both passed the outer check from each building a manager.
     */
    public static CallManager getInstance() {
        if (instance == null) {
            synchronized (CallManager.class) {
                if (instance == null) {
                    instance = new CallManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * 初始化通话管理器
     */
    public void initialize(Context context) {
        // Has to run before calls are placed, as the service is given its Context here; the
        // manager itself keeps no Context.
        callService.initialize(context);
        Log.d(TAG, "通话管理器初始化完成");
    }
    
    public void setDelegate(CallManagerDelegate delegate) {
        this.delegate = delegate;
    }
    
    /**
     * 发起通话
     */
    public boolean startCall(Context context, String toUserId, boolean isVideo, int chatType) {
        Log.d(TAG, "发起通话: toUserId=" + toUserId + ", isVideo=" + isVideo + ", chatType=" + chatType);
        // Returns whatever makeCall reports; this method adds no checks of its own on toUserId or
        // chatType.
        return callService.makeCall(context, toUserId, isVideo, chatType);
    }
    
    /**
     * 接受通话
     */
    public boolean acceptCall() {
        Log.d(TAG, "接受通话");
        return callService.acceptCall();
    }
    
    /**
     * 拒绝通话
     */
    public boolean rejectCall() {
        Log.d(TAG, "拒绝通话");
        return callService.rejectCall();
    }
    
    /**
     * 挂断通话
     */
    public boolean hangupCall() {
        Log.d(TAG, "挂断通话");
        return callService.hangupCall();
    }
    
    /**
     * 取消通话
     */
    public boolean cancelCall() {
        Log.d(TAG, "取消通话");
        return callService.cancelCall();
    }
    
    /**
     * 切换摄像头
     */
    public boolean switchCamera() {
        return callService.switchCamera();
    }
    
    /**
     * 切换静音状态
     */
    public boolean toggleMute() {
        return callService.toggleMute();
    }
    
    /**
     * 切换扬声器状态
     */
    public boolean toggleSpeaker() {
        return callService.toggleSpeaker();
    }
    
    /**
     * 切换到纯语音模式
     */
    public boolean switchToAudioOnly() {
        return callService.switchToAudioOnly();
    }
    
    /**
     * 切换到视频模式
     */
    public boolean switchToVideo() {
        return callService.switchToVideo();
    }
    
    /**
     * 处理接收到的视频音频消息
     */
    public void handleIMMessage(int messageType, String message, String fromUserId) {
        // The full message text is written to the debug log before it is handed to the service for
        // parsing.
        Log.d(TAG, "收到IM消息: type=" + messageType + ", from=" + fromUserId + ", msg=" + message);
        callService.handleVideoVoiceMessage(messageType, message, fromUserId);
    }
    
    /**
     * 获取当前通话状态
     */
    public NertcCallService.CallState getCurrentState() {
        return callService.getCurrentState();
    }
    
    /**
     * 获取当前通话类型
     */
    public NertcCallService.CallType getCurrentCallType() {
        return callService.getCurrentCallType();
    }
    
    /**
     * 获取静音状态
     */
    public boolean isMuted() {
        return callService.isMuted();
    }
    
    
    /**
     * 设置通话服务监听器
     */
    private void setupCallServiceListener() {
        // Maps service events onto the delegate. Incoming calls and state changes pass through,
        // while rejection, cancellation and end all become onCallDidEnd. Acceptance, media
        // switches and remote video start and stop are only logged.
        callService.setEventListener(new NertcCallService.CallEventListener() {
            @Override
            public void onCallStateChanged(NertcCallService.CallState state) {
                Log.d(TAG, "通话状态变化: " + state);
                if (delegate != null) {
                    delegate.onCallStateChanged(state);
                }
            }
            
            @Override
            public void onIncomingCall(String fromUserId, String roomId, int chatType, NertcCallService.CallType callType) {
                Log.d(TAG, "收到通话请求: from=" + fromUserId + ", type=" + callType);
                if (delegate != null) {
                    // The arguments are reordered: the service gives (user, room, chatType,
                    // callType), but the delegate expects (user, callType, room, chatType).
                    delegate.onDidReceiveCallRequest(fromUserId, callType, roomId, chatType);
                }
            }
            
            @Override
            public void onCallAccepted(String fromUserId, String roomId) {
                // No delegate callback here; callers learn of acceptance only through
                // onCallStateChanged, if the service reports it that way.
                Log.d(TAG, "通话被接受: from=" + fromUserId);
            }
            
            @Override
            public void onCallRejected(String fromUserId) {
                Log.d(TAG, "通话被拒绝: from=" + fromUserId);
                if (delegate != null) {
                    // Reason strings are fixed here: "rejected" for this case and "canceled"
                    // (single l) for cancellation; onCallEnded passes the service's own reason
                    // through.
                    delegate.onCallDidEnd("rejected");
                }
            }
            
            @Override
            public void onCallCancelled(String fromUserId) {
                Log.d(TAG, "通话被取消: from=" + fromUserId);
                if (delegate != null) {
                    delegate.onCallDidEnd("canceled");
                }
            }
            
            @Override
            public void onCallEnded(String fromUserId, String reason) {
                Log.d(TAG, "通话结束: from=" + fromUserId + ", reason=" + reason);
                if (delegate != null) {
                    delegate.onCallDidEnd(reason);
                }
            }
            
            @Override
            public void onSwitchToAudio() {
                Log.d(TAG, "切换到音频模式");
            }
            
            @Override
            public void onSwitchToVideo() {
                Log.d(TAG, "切换到视频模式");
            }
            
            @Override
            public void onRemoteVideoStart(long uid) {
                Log.d(TAG, "远端用户开始视频: " + uid);
            }
            
            @Override
            public void onRemoteVideoStop(long uid) {
                Log.d(TAG, "远端用户停止视频: " + uid);
            }
            
            @Override
            public int getCurrentCallDuration() {
                // CallManager不维护通话时长，返回0
                Log.d(TAG, "CallManager不维护通话时长，返回0");
                // The service may ask the listener for a duration, and this listener always
                // answers 0 seconds.
                return 0;
            }
        });
    }
    
    /**
     * 获取IM消息类型描述
     */
    public static String getMessageTypeDescription(int messageType) {
        // Codes 14 to 20 are the video call messages and 31 to 35 are the voice call messages. For
        // example, 33 gives the accept-voice text, while 21 falls to default and returns the
        // unknown prefix followed by "21".
        switch (messageType) {
            case 17: return "视频通话请求";
            case 19: return "接受视频通话";
            case 20: return "拒绝视频通话";
            case 14: return "结束视频通话";
            case 18: return "取消视频通话";
            case 15: return "切换到语音模式";
            case 16: return "切换到视频模式";
            case 31: return "语音通话请求";
            case 33: return "接受语音通话";
            case 34: return "拒绝语音通话";
            case 35: return "结束语音通话";
            case 32: return "取消语音通话";
            default: return "未知消息类型: " + messageType;
        }
    }
    
    /**
     * 判断是否是语音视频相关消息
     */
    public static boolean isVideoVoiceMessage(int messageType) {
        // True for exactly the twelve codes named in getMessageTypeDescription (14 to 20 and 31 to
        // 35), so any code that gets a specific description is also classed as a call message.
        switch (messageType) {
            case 14: case 15: case 16: case 17:
            case 18: case 19: case 20:
                return true;
            case 31: case 32: case 33: case 34: case 35:
                return true;
            default:
                return false;
        }
    }
}
