/*
 * Full-screen voice-call screen that draws itself from the shared NertcCallService and holds no
 * call logic of its own. onCreate reads the peer and room from the intent and fills in the name
 * and avatar from the friend list. It then registers itself as the service's event listener and
 * renders the service's current state; every later state callback re-renders through
 * updateUIForCallState. Buttons and the back key forward to the service and mostly close the
 * screen. A main-thread handler counts call seconds once the call connects, and a prompt sound
 * plays while calling out or ringing.
 */
package com.renvovan.rbchat.logic.chat_friend.nertc.ui;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.ImageCacheLoader;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.chat_friend.nertc.NertcCallService;
import com.renvovan.rbchat.utils.PromtHelper;

/**
 * 网络电话专用音频通话Activity
 * 纯UI展示，核心逻辑由NertcCallService处理
 */
public class AudioCallActivity extends AppCompatActivity implements NertcCallService.CallEventListener {
    
    private static final String TAG = "AudioCallActivity";


    // Intent参数
    private static final String EXTRA_REMOTE_USER_ID = "remoteUserId";
    private static final String EXTRA_ROOM_ID = "roomId";
    private static final String EXTRA_CHAT_TYPE = "chatType";
    private static final String EXTRA_IS_INCOMING = "isIncoming";
    
    // UI控件
    private ImageView ivAvatar;
    private TextView tvName;
    private TextView tvStatus;
    private TextView tvDuration;
    private ImageView btnMute;
    private ImageView btnSpeaker;
    private ImageView btnHangup;
    private ImageView btnAccept;
    private ImageView btnReject;
    
    // 核心服务
    private NertcCallService callService;
    
    // 状态变量
    private String remoteUserId;
    private String roomId;
    private int chatType;
    private boolean isIncoming;
    /**
     * Local copies of the service's mute and speaker state. They are refreshed from the service
     * after each toggle and used only to draw the buttons' selected state.
     */
    private boolean isMuted = false;
    private boolean isSpeakerOn = false;
    
    // 计时器
    private Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null while the timer runs; startTimer uses it as the guard against starting a second
     * chain.
     */
    private Runnable timerRunnable;
    /**
     * Whole seconds since the call connected; getCurrentCallDuration also returns this value to
     * the service.
     */
    private int callDuration = 0;

    /**
     * Prompt sound from PromtHelper. It is replaced on each calling or ringing render, only
     * stopped in later states, and released in onDestroy.
     */
    private MediaPlayer promtMp = null;
    
    // 静态方法启动
    public static void startOutgoingCall(Context context, String remoteUserId, String roomId, int chatType) {
        // Marks the screen as outgoing. NEW_TASK lets a non-activity context start it, and
        // CLEAR_TOP clears any screens above an existing instance in the task.
        Intent intent = new Intent(context, AudioCallActivity.class);
        intent.putExtra(EXTRA_REMOTE_USER_ID, remoteUserId);
        intent.putExtra(EXTRA_ROOM_ID, roomId);
        intent.putExtra(EXTRA_CHAT_TYPE, chatType);
        intent.putExtra(EXTRA_IS_INCOMING, false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
    
    public static void startIncomingCall(Context context, String remoteUserId, String roomId, int chatType) {
        // Uses the same extras as the outgoing start except that isIncoming is true. The buttons
        // shown still come from the service state, not from this flag.
        Intent intent = new Intent(context, AudioCallActivity.class);
        intent.putExtra(EXTRA_REMOTE_USER_ID, remoteUserId);
        intent.putExtra(EXTRA_ROOM_ID, roomId);
        intent.putExtra(EXTRA_CHAT_TYPE, chatType);
        intent.putExtra(EXTRA_IS_INCOMING, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 保持亮屏、点亮屏幕并在锁屏上显示
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );
        
        // Order matters here. The layout comes before initViews, whose findViewById calls would
        // otherwise return null. parseIntent comes before setupUserInfo, which looks up
        // remoteUserId. The listener is registered before the first render, so no state change
        // between the two is missed.
        setContentView(R.layout.activity_audio_call_nertc);

        // 解析Intent参数
        parseIntent();
        
        // 初始化视图
        initViews();

        // 初始化用户信息
        setupUserInfo();
        
        // 获取服务实例
        callService = NertcCallService.getInstance();
        
        // 设置事件监听
        callService.setEventListener(this);
        
        // 更新UI状态
        updateUIForCallState();
        
        Log.d(TAG, "音频通话界面启动: remoteUserId=" + remoteUserId + 
              ", roomId=" + roomId + ", chatType=" + chatType + 
              ", isIncoming=" + isIncoming);
    }
    
    @Override
    protected void onDestroy() {
        // The prompt player is released only here, because the state renders merely stop it.
        super.onDestroy();
        if (promtMp != null) {
            promtMp.stop();
            promtMp.release();
            promtMp = null;
        }
        // 停止计时器
        stopTimer();
        
        // 清理监听器
        if (callService != null && callService.getEventListener() == this) {
            // The listener is cleared, unless a newer screen holds it already, so that later service
            // callbacks no longer reach views of this destroyed screen.
            callService.setEventListener(null);
        }
        
        Log.d(TAG, "音频通话界面销毁");
    }
    
    @Override
    public void onBackPressed() {
        // While REQUESTING back cancels and while RINGING it rejects before closing.
        if (callService != null && callService.getCurrentState() == NertcCallService.CallState.REQUESTING) {
            hangupCall();
            return;
        }
        if (callService != null && callService.getCurrentState() == NertcCallService.CallState.RINGING) {
            rejectCall();
            return;
        }
        // 通话中不允许返回
        if (callService != null && callService.getCurrentState() == NertcCallService.CallState.CONNECTED) {
            return;
        }
        // In any other state, such as IDLE, CONNECTING or ENDING, back closes the screen normally.
        super.onBackPressed();
    }
    
    /**
     * 解析Intent参数
     */
    private void parseIntent() {
        Intent intent = getIntent();
        // Missing extras give null IDs, chat type 0 and an isIncoming of false.
        remoteUserId = intent.getStringExtra(EXTRA_REMOTE_USER_ID);
        roomId = intent.getStringExtra(EXTRA_ROOM_ID);
        chatType = intent.getIntExtra(EXTRA_CHAT_TYPE, 0);
        isIncoming = intent.getBooleanExtra(EXTRA_IS_INCOMING, false);
    }
    
    /**
     * 初始化视图
     */
    private void initViews() {
        // 用户信息
        ivAvatar = findViewById(R.id.iv_avatar);
        tvName = findViewById(R.id.tv_name);
        tvStatus = findViewById(R.id.tv_status);
        tvDuration = findViewById(R.id.tv_duration);
        
        // 控制按钮
        btnMute = findViewById(R.id.btn_mute);
        btnSpeaker = findViewById(R.id.btn_speaker);
        btnHangup = findViewById(R.id.btn_hangup);
        btnAccept = findViewById(R.id.btn_accept);
        btnReject = findViewById(R.id.btn_reject);
        
        // 设置按钮监听
        btnMute.setOnClickListener(v -> toggleMute());
        btnSpeaker.setOnClickListener(v -> toggleSpeaker());
        btnHangup.setOnClickListener(v -> hangupCall());
        btnAccept.setOnClickListener(v -> acceptCall());
        btnReject.setOnClickListener(v -> rejectCall());
    }
    
    /**
     * 设置用户信息
     */
    private void setupUserInfo() {
        // Any failure in the friend lookup falls back to the same generic label and portrait used
        // for an unknown user.
        try {
            // 尝试从好友列表获取用户信息
            UserEntity friendUser = MyApplication.getInstance2().getIMClientManager()
                .getFriendsListProvider().getFriendInfoByUid2(remoteUserId);
            
            if (friendUser != null) {
                String displayName = friendUser.getNickNameWithRemark();
                tvName.setText(displayName);
                
                // A friend without an avatar file name keeps whatever image the layout already
                // gives the avatar view.
                if(CommonUtils.isStringEmpty(friendUser.getUserAvatarFileName()) == false) {
                    ImageCacheLoader.loadAvatarImgWithGlide(this
                            , friendUser.getUser_uid()
                            , friendUser.getUserAvatarFileName()
                            , ivAvatar
                            , 60
                            , R.drawable.default_avatar_yuan_70_3x
                            , true
                            , true);
                }
            } else {
                // 如果找不到好友信息，使用默认信息
                tvName.setText(getString(R.string.call_user_prefix) + remoteUserId);
                ivAvatar.setImageResource(R.drawable.common_user_portrait);
            }
        } catch (Exception e) {
            Log.e(TAG, "设置用户信息失败", e);
            tvName.setText(getString(R.string.call_user_prefix) + remoteUserId);
            ivAvatar.setImageResource(R.drawable.common_user_portrait);
        }
    }
    
    /**
     * 根据通话状态更新UI
     */
    private void updateUIForCallState() {
        // The state is read on the calling thread and the views are changed inside runOnUiThread,
        // which runs at once on the main thread and posts the work otherwise.
        if (callService == null) return;
        
        NertcCallService.CallState state = callService.getCurrentState();
        
        runOnUiThread(() -> {
            switch (state) {
                case REQUESTING:
                    tvStatus.setText(getString(R.string.call_status_calling));
                    showOutgoingCallButtons();
                    // The old prompt player is released before a new one is created, so repeated
                    // REQUESTING or RINGING events do not stack sounds.
                    if (promtMp != null) {
                        promtMp.release();
                    }
                    promtMp = PromtHelper.callingPromt(this, remoteUserId);
                    break;

                case RINGING:
                    tvStatus.setText(getString(R.string.call_status_audio_invite));
                    showIncomingCallButtons();
                    if (promtMp != null) {
                        promtMp.release();
                    }
                    promtMp = PromtHelper.callingPromt(this, remoteUserId);
                    break;

                case CONNECTING:
                    tvStatus.setText(getString(R.string.call_status_answering));
                    showConnectingButtons();
                    // Later states only stop the prompt; the object stays until the next calling
                    // render or onDestroy releases it.
                    if (promtMp != null) {
                        promtMp.stop();
                    }
                    break;
                    
                case CONNECTED:
                    tvStatus.setText(getString(R.string.call_status_connected));
                    showConnectedButtons();
                    // startTimer returns at once if it is already running, so repeated CONNECTED
                    // events keep the count going instead of resetting it to zero.
                    startTimer();
                    if (promtMp != null) {
                        promtMp.stop();
                    }
                    break;
                    
                case ENDING:
                    tvStatus.setText(getString(R.string.call_status_ended));
                    showEndingButtons();
                    if (promtMp != null) {
                        promtMp.stop();
                    }
                    break;
                    
                // IDLE and any other state change only the status text and leave the buttons as
                // they were.
                default:
                    tvStatus.setText(getString(R.string.call_status_preparing));
                    break;
            }
        });
    }

    /**
     * 显示主叫按钮
     */
    private void showOutgoingCallButtons() {
        // While calling out only hang-up is offered, and hangupCall turns it into a cancel while
        // the state is REQUESTING.
        btnAccept.setVisibility(View.GONE);
        btnReject.setVisibility(View.GONE);
        btnMute.setVisibility(View.GONE);
        btnSpeaker.setVisibility(View.GONE);
        btnHangup.setVisibility(View.VISIBLE);
        tvDuration.setVisibility(View.GONE);
    }
    
    /**
     * 显示来电按钮
     */
    private void showIncomingCallButtons() {
        // While ringing only accept and reject are offered; hang-up stays hidden until the call is
        // answered.
        btnAccept.setVisibility(View.VISIBLE);
        btnReject.setVisibility(View.VISIBLE);
        btnMute.setVisibility(View.GONE);
        btnSpeaker.setVisibility(View.GONE);
        btnHangup.setVisibility(View.GONE);
        tvDuration.setVisibility(View.GONE);
    }
    
    /**
     * 显示连接中按钮
     */
    private void showConnectingButtons() {
        btnAccept.setVisibility(View.GONE);
        btnReject.setVisibility(View.GONE);
        btnMute.setVisibility(View.GONE);
        btnSpeaker.setVisibility(View.GONE);
        btnHangup.setVisibility(View.VISIBLE);
        tvDuration.setVisibility(View.GONE);
    }
    
    /**
     * 显示通话中按钮
     */
    private void showConnectedButtons() {
        btnAccept.setVisibility(View.GONE);
        btnReject.setVisibility(View.GONE);
        btnMute.setVisibility(View.VISIBLE);
        btnSpeaker.setVisibility(View.VISIBLE);
        btnHangup.setVisibility(View.VISIBLE);
        tvDuration.setVisibility(View.VISIBLE);
        
        // The buttons are redrawn from the local flags, so a mute or speaker choice made earlier
        // shows correctly when this view is entered again.
        updateMuteButton();
        updateSpeakerButton();
    }
    
    /**
     * 显示结束中按钮
     */
    private void showEndingButtons() {
        btnAccept.setVisibility(View.GONE);
        btnReject.setVisibility(View.GONE);
        btnMute.setVisibility(View.GONE);
        btnSpeaker.setVisibility(View.GONE);
        btnHangup.setVisibility(View.GONE);
        // The duration stays visible after the end, so the final time remains on screen until the
        // delayed close.
        tvDuration.setVisibility(View.VISIBLE);
    }
    
    /**
     * 切换静音状态
     */
    private void toggleMute() {
        // The local flag is read back from the service instead of being flipped here. Nothing
        // changes, not even the toast, when the service reports that the toggle failed.
        if (callService != null && callService.toggleMute()) {
            isMuted = callService.isMuted();
            updateMuteButton();
            showToast(isMuted ? getString(R.string.call_toast_muted) : getString(R.string.call_toast_unmuted));
        }
    }
    
    /**
     * 切换扬声器状态
     */
    private void toggleSpeaker() {
        // Works like toggleMute: the speaker flag comes from the service, and only after a
        // successful toggle.
        if (callService != null && callService.toggleSpeaker()) {
            isSpeakerOn = callService.isSpeakerOn();
            updateSpeakerButton();
            showToast(isSpeakerOn ? getString(R.string.call_toast_speaker_on) : getString(R.string.call_toast_speaker_off));
        }
    }
    
    /**
     * 挂断通话
     */
    private void hangupCall() {
        if (callService != null) {
            // REQUESTING means the peer has not answered yet, so the call is cancelled rather than
            // hung up.
            if (callService.getCurrentState() == NertcCallService.CallState.REQUESTING) {
                // 主叫方取消呼叫
                callService.cancelCall();
            } else {
                // 通话中挂断
                callService.hangupCall();
            }
        }
        // The screen closes even when no service instance is present.
        finish();
    }
    
    /**
     * 接听来电
     */
    private void acceptCall() {
        if (callService != null) {
            // On success the screen stays open and moves on through later state callbacks; on
            // failure it shows a toast and closes.
            boolean success = callService.acceptCall();
            if (!success) {
                showToast(getString(R.string.call_toast_answer_failed));
                finish();
            }
        }
    }
    
    /**
     * 拒绝来电
     */
    private void rejectCall() {
        if (callService != null) {
            callService.rejectCall();
        }
        // The screen closes at once, without waiting for the service's state callbacks.
        finish();
    }
    
    /**
     * 更新静音按钮状态
     */
    private void updateMuteButton() {
        if (isMuted) {
            btnMute.setSelected(true);
        } else {
            btnMute.setSelected(false);
        }
    }
    
    /**
     * 更新扬声器按钮状态
     */
    private void updateSpeakerButton() {
        if (isSpeakerOn) {
            btnSpeaker.setSelected(true);
        } else {
            btnSpeaker.setSelected(false);
        }
    }
    
    /**
     * 开始计时器
     */
    private void startTimer() {
        if (timerRunnable != null) return;
        
        callDuration = 0;
        // The first run is posted with no delay, so the counter reads 1 and shows 00:01 as soon as
        // the call connects. Each run then reposts itself one second later.
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                callDuration++;
                updateDurationDisplay();
                timerHandler.postDelayed(this, 1000);
            }
        };
        timerHandler.post(timerRunnable);
    }
    
    /**
     * 停止计时器
     */
    private void stopTimer() {
        if (timerRunnable != null) {
            // Removing the callbacks ends the chain, and clearing the field lets a later
            // startTimer begin again from zero.
            timerHandler.removeCallbacks(timerRunnable);
            timerRunnable = null;
        }
    }
    
    /**
     * 更新通话时长显示
     */
    private void updateDurationDisplay() {
        // Example: 125 seconds gives 2 and 5, shown as 02:05. Minutes are not wrapped into hours,
        // so 3725 seconds shows 62:05.
        int minutes = callDuration / 60;
        int seconds = callDuration % 60;
        String duration = String.format("%02d:%02d", minutes, seconds);
        tvDuration.setText(duration);
    }
    
    /**
     * 显示Toast消息
     */
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    
    // 实现CallEventListener接口
    @Override
    public void onCallStateChanged(NertcCallService.CallState state) {
        Log.d(TAG, "通话状态变化: " + state);
        // After ENDING the call is over: the ended view stays until the screen closes.
        if (state == NertcCallService.CallState.IDLE) return;
        updateUIForCallState();
    }
    
    @Override
    public void onIncomingCall(String fromUserId, String roomId, int chatType, NertcCallService.CallType callType) {
        // 音频通话界面不处理来电事件
    }
    
    @Override
    public void onCallAccepted(String responderId, String roomId) {
        // Events for any other user are ignored. The toast goes through runOnUiThread, so it works
        // whichever thread the service calls from.
        if (responderId.equals(remoteUserId)) {
            runOnUiThread(() -> {
                showToast(getString(R.string.call_toast_accepted));
            });
        }
    }
    
    @Override
    public void onCallRejected(String responderId) {
        if (responderId.equals(remoteUserId)) {
            runOnUiThread(() -> {
                showToast(getString(R.string.call_toast_rejected));
                // A rejection from the peer closes the screen at once, unlike an ended call, which
                // closes after a delay.
                finish();
            });
        }
    }
    
    @Override
    public void onCallCancelled(String requesterId) {
        if (requesterId.equals(remoteUserId)) {
            runOnUiThread(() -> {
                showToast(getString(R.string.call_toast_cancelled));
                finish();
            });
        }
    }
    
    @Override
    public void onCallEnded(String fromUserId, String reason) {
        // The reasons "hangup" and "ended" each map to their own message, and any other reason
        // gets the generic ended text.
        if (fromUserId.equals(remoteUserId)) {
            runOnUiThread(() -> {
                String message = "";
                switch (reason) {
                    case "hangup":
                        message = getString(R.string.call_toast_call_ended);
                        break;
                    case "ended":
                        message = getString(R.string.call_toast_hangup);
                        break;
                    default:
                        message = getString(R.string.call_status_ended);
                        break;
                }
                // The screen closes 1500 ms after the toast through timerHandler. stopTimer
                // removes only the timer runnable, so it does not cancel this delayed close.
                showToast(message);
                
                // 延迟关闭页面
                timerHandler.postDelayed(() -> finish(), 1500);
            });
        }
    }
    
    @Override
    public void onRemoteVideoStart(long remoteUid) {
        // 音频通话不处理视频事件
    }
    
    @Override
    public void onRemoteVideoStop(long remoteUid) {
        // 音频通话不处理视频事件
    }
    
    @Override
    public void onSwitchToAudio() {
        // 音频通话不处理此事件
    }
    
    @Override
    public void onSwitchToVideo() {
        // 切换到视频通话
        runOnUiThread(() -> {
            // The video screen opens through its incoming entry point with this call's user, room
            // and chat type, and this audio screen then closes.
            showToast(getString(R.string.call_toast_switch_to_video_request));
            // 启动视频通话界面
            VideoCallActivity.startIncomingCall(this, remoteUserId, roomId, chatType);
            finish();
        });
    }

    @Override
    public int getCurrentCallDuration() {
        // Seconds counted by the on-screen timer; the value stays 0 until the call connects.
        return callDuration;
    }
}
