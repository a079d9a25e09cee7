/*
 * Shows a full-screen incoming-call screen over the lock screen, fills it from the launching
 * Intent's extras, and ends it by accepting, rejecting or a 30-second auto-reject. onCreate sets
 * the window flags, inflates the layout, reads the extras, binds the views and registers itself as
 * the event listener of the NertcCallService singleton. It then takes a 30-second wake lock and
 * posts the timeout. Accept and reject both cancel the timeout and the incoming-call notification
 * before calling the service. Service events that end the call (IDLE state, accepted, rejected,
 * cancelled, ended) just finish the activity, and onDestroy undoes the wake lock, the timeout and
 * the listener.
 */
package com.renvovan.rbchat.logic.chat_friend.nertc.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.renvovan.rbchat.R;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.chat_friend.nertc.NertcCallService;
import com.renvovan.rbchat.logic.chat_friend.nertc.VoipNotificationManager;
import com.renvovan.rbchat.utils.PromtHelper;

/**
 * 全屏来电通知Activity
 * 
 * 功能特性：
 * 1. 全屏显示，覆盖锁屏
 * 2. 来电信息显示（头像、姓名、通话类型）
 * 3. 接听/拒绝操作按钮
 * 4. 超时自动拒绝
 * 
 */
public class IncomingCallFullScreenActivity extends AppCompatActivity implements NertcCallService.CallEventListener {
    
    private static final String TAG = "IncomingCallFullScreen";
    
    // UI组件
    private ImageView ivAvatar;
    private TextView tvCallerName;
    private TextView tvCallType;
    private ImageView btnAccept;
    private ImageView btnReject;
    
    // 数据
    private String remoteUserId;
    private String roomId;
    private int chatType;
    /**
     * Parsed from the "callType" extra; VIDEO selects the video label, every other constant
     * selects the voice label.
     */
    private NertcCallService.CallType callType;
    private String callerName;
    
    // 服务
    private NertcCallService callService;
    /**
     * Used by acceptCall and rejectCall to remove the incoming-call notification, so the
     * notification and this screen are dismissed together.
     */
    private VoipNotificationManager notificationManager;
    
    // 响铃管理
    private MediaPlayer ringtonePlayer;
    
    // 超时处理
    private Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept so cancelTimeout can remove exactly this task; it stays null until setupTimeout runs,
     * which is why cancelTimeout checks for null.
     */
    private Runnable timeoutRunnable;
    
    // 唤醒锁
    private PowerManager.WakeLock wakeLock;
    
    /**
     * The order matters: the views must exist before initViews, and the listener and notification
     * manager must be set before a button click or the timeout can reach acceptCall or rejectCall.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "全屏来电Activity启动");
        
        // 设置全屏和唤醒
        setupFullScreenWindow();
        
        setContentView(R.layout.activity_incoming_call_fullscreen);
        
        // 获取Intent数据
        getIntentData();
        
        // 初始化UI
        initViews();
        
        // 初始化服务
        initServices();
        
        // 获取唤醒锁，确保屏幕常亮
        acquireWakeLock();
        
        // 设置超时处理（30秒自动拒绝）
        setupTimeout();
        
        Log.d(TAG, "全屏来电界面初始化完成，来电用户: " + remoteUserId);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "全屏来电Activity销毁");
        
        // 释放唤醒锁
        releaseWakeLock();
        // Removes the pending auto-reject, so that when the screen closes through a service event,
        // rejectCall cannot run 30 seconds later against a finished activity.
        cancelTimeout();
        
        // 移除事件监听器
        if (callService != null && callService.getEventListener() == this) {
            // Cleared only while this activity is still the registered listener, so a listener
            // that another screen registered in the meantime is left in place.
            callService.setEventListener(null);
        }
    }
    
    /**
     * Back counts as a rejection; rejectCall also finishes the activity, so the call is never left
     * ringing behind a closed screen.
     */
    @Override
    public void onBackPressed() {
        // 返回键视为拒绝来电
        rejectCall();
    }
    
    /**
     * 设置全屏窗口
     */
    private void setupFullScreenWindow() {
        // API 27+ 使用新的方式处理锁屏显示
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // On API 27+ these calls show the activity over the keyguard and wake the screen; the
            // flags below are still added on every version.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        
        // 添加窗口标志（兼容旧版本）
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );
        
        // 设置全屏
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
    }
    
    /**
     * 获取Intent数据
     */
    private void getIntentData() {
        Intent intent = getIntent();
        remoteUserId = intent.getStringExtra("remoteUserId");
        roomId = intent.getStringExtra("roomId");
        // A missing chatType extra gives 0.
        chatType = intent.getIntExtra("chatType", 0);
        String callTypeStr = intent.getStringExtra("callType");
        // valueOf needs the exact constant name; a null extra throws NullPointerException and an
        // unknown name throws IllegalArgumentException, and neither is caught, so onCreate fails.
        callType = NertcCallService.CallType.valueOf(callTypeStr);
        callerName = intent.getStringExtra("callerName");
        
        Log.d(TAG, "获取Intent数据: remoteUserId=" + remoteUserId + ", callType=" + callType);
    }
    
    /**
     * 初始化UI组件
     */
    private void initViews() {
        // These IDs come from activity_incoming_call_fullscreen and resolve only because
        // setContentView has already run.
        ivAvatar = findViewById(R.id.iv_avatar);
        tvCallerName = findViewById(R.id.tv_caller_name);
        tvCallType = findViewById(R.id.tv_call_type);
        btnAccept = findViewById(R.id.btn_accept);
        btnReject = findViewById(R.id.btn_reject);
        
        // 设置来电人姓名
        tvCallerName.setText(callerName);
        
        // 设置通话类型
        String callTypeText = callType == NertcCallService.CallType.VIDEO ? "视频通话" : "语音通话";
        tvCallType.setText(callTypeText);
        
        // 加载用户头像
        loadUserAvatar();
        
        // 设置按钮监听器
        btnAccept.setOnClickListener(v -> acceptCall());
        btnReject.setOnClickListener(v -> rejectCall());
    }
    
    /**
     * 加载用户头像
     */
    private void loadUserAvatar() {
        // Looks the caller up in the friends list by remoteUserId. If the caller isn't found or
        // has an empty avatar file name, the image view keeps its layout default. Any exception is
        // only logged, so a lookup failure never blocks the call screen.
        try {
            // 从好友列表获取用户信息
            com.renvovan.rbchat.MyApplication myApp = com.renvovan.rbchat.MyApplication.getInstance2();
            com.renvovan.rbchat.IMClientManager imClientManager = myApp.getIMClientManager();
            
            UserEntity user = imClientManager.getFriendsListProvider().getFriendInfoByUid2(remoteUserId);
            if (user != null && !com.selsatec.epc.common.util.CommonUtils.isStringEmpty(user.getUserAvatarFileName())) {
                // 使用Glide加载头像
                com.renvovan.rbchat.cache.ImageCacheLoader.loadAvatarImgWithGlide(
                    this,
                    user.getUser_uid(),
                    user.getUserAvatarFileName(),
                    ivAvatar,
                    60,
                    R.drawable.default_avatar_yuan_70_3x,
                    true,
                    true
                );
            }
        } catch (Exception e) {
            Log.e(TAG, "加载用户头像失败", e);
        }
    }
    
    /**
     * 初始化服务
     */
    private void initServices() {
        // The service is a process-wide singleton; registering here routes its call events to this
        // activity until onDestroy clears the listener or someone else replaces it.
        callService = NertcCallService.getInstance();
        callService.setEventListener(this); // 设置事件监听器，接收通话事件
        notificationManager = VoipNotificationManager.getInstance(this);
    }
    
    /**
     * 启动铃声
     */
    private void startRingtone() {
        try {
            // 使用PromtHelper管理铃声播放
            this.ringtonePlayer = PromtHelper.callingPromt(this, this.remoteUserId);
            Log.d(TAG, "启动铃声");
        } catch (Exception e) {
            Log.e(TAG, "启动铃声失败", e);
        }
    }
    
    /**
     * 停止铃声
     */
    private void stopRingtone() {
        try {
            if (this.ringtonePlayer != null) {
                this.ringtonePlayer.stop();
                this.ringtonePlayer = null;
                Log.d(TAG, "停止铃声");
            }
        } catch (Exception e) {
            Log.e(TAG, "停止铃声失败", e);
        }
    }
    
    /**
     * 获取唤醒锁
     */
    private void acquireWakeLock() {
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE
        // keeps it lit briefly after release. Any failure is logged, and the screen still works
        // without the lock.
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE,
                "IncomingCallFullScreen:WakeLock"
            );
            // The 30-second limit equals the auto-reject delay, so the lock lapses on its own even
            // if onDestroy never releases it.
            wakeLock.acquire(30000); // 获取30秒
            Log.d(TAG, "获取唤醒锁");
        } catch (Exception e) {
            Log.e(TAG, "获取唤醒锁失败", e);
        }
    }
    
    /**
     * 释放唤醒锁
     */
    private void releaseWakeLock() {
        try {
            // isHeld guards against releasing a timed lock that already expired, since releasing
            // an unheld lock throws.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
                Log.d(TAG, "释放唤醒锁");
            }
        } catch (Exception e) {
            Log.e(TAG, "释放唤醒锁失败", e);
        }
    }
    
    /**
     * 设置超时处理
     */
    private void setupTimeout() {
        // Runs on the main looper; rejectCall cancels this same task, tells the service to reject
        // and finishes the screen.
        timeoutRunnable = () -> {
            Log.d(TAG, "来电超时，自动拒绝");
            rejectCall();
        };
        
        // 30秒后自动拒绝
        timeoutHandler.postDelayed(timeoutRunnable, 30 * 1000);
    }
    
    /**
     * 取消超时处理
     */
    private void cancelTimeout() {
        if (timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
    }
    
    /**
     * 接听通话
     */
    private void acceptCall() {
        // The timeout is cancelled first so the auto-reject cannot fire while accepting. If the
        // service reports failure, a toast is shown and the screen stays open with no timeout
        // left; it then closes only by a user action or a service event.
        Log.d(TAG, "接听通话");
        cancelTimeout();
        notificationManager.cancelIncomingCallNotification();
        
        // 通知服务接听
        boolean acceptSuccess = callService.acceptCall();
        if (acceptSuccess) {
            // 启动通话Activity，让用户立即看到通话界面
            callService.startIncomingCallActivity(this);
            // 关闭全屏来电界面
            finish();
        } else {
            Toast.makeText(this, "接听失败", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 拒绝通话
     */
    private void rejectCall() {
        // Reached from the reject button, the back key and the timeout. The screen finishes
        // whatever the service does with the rejection.
        Log.d(TAG, "拒绝通话");
        cancelTimeout();
        notificationManager.cancelIncomingCallNotification();
        
        // 通知服务拒绝
        callService.rejectCall();
        
        // 关闭界面
        finish();
    }
    
    // ========== CallEventListener接口实现 ==========
    
    @Override
    public void onIncomingCall(String callId, String callerId, int chatType, NertcCallService.CallType callType) {
        // 不需要处理，已经在全屏状态
    }
    
    /**
     * Only IDLE closes the screen; every other state is just logged.
     */
    @Override
    public void onCallStateChanged(NertcCallService.CallState state) {
        Log.d(TAG, "通话状态变化: " + state);
        
        if (state == NertcCallService.CallState.IDLE) {
            // 通话已结束，关闭来电Activity
            finish();
        }
    }
    
    @Override
    public void onCallAccepted(String callId, String peerId) {
        // 通话已被接听
        finish();
    }
    
    @Override
    public void onCallRejected(String callId) {
        // 通话被拒绝
        finish();
    }
    
    @Override
    public void onCallCancelled(String callId) {
        // 通话被取消
        finish();
    }
    
    @Override
    public void onCallEnded(String callId, String reason) {
        // 通话已结束
        finish();
    }
    
    @Override
    public void onRemoteVideoStart(long uid) {
        // 不需要处理
    }
    
    @Override
    public void onRemoteVideoStop(long uid) {
        // 不需要处理
    }
    
    /**
     * Always reports 0, because no call is in progress while this screen is showing.
     */
    @Override
    public int getCurrentCallDuration() {
        return 0; // 此Activity不需要通话时长
    }
    
    @Override
    public void onSwitchToAudio() {
        // 不需要处理
    }
    
    @Override
    public void onSwitchToVideo() {
        // 不需要处理
    }
}
