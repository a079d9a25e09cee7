/*
 * Runs the full-screen call screen for one remote user, turning call-state events from the shared
 * NertcCallService into button sets, status text, ringtone playback, a seconds counter and local
 * and remote video canvases. One of two static starters launches it, packing user id, room id,
 * chat type and direction into the Intent. onCreate reads these, builds the views, binds the local
 * camera canvas, registers this screen as the service's event listener and draws the current
 * state. Callback UI work is wrapped in runOnUiThread, and the main-looper timerHandler carries
 * the counter, the overlay fade, the canvas retry and the delayed close. isAudioMode and
 * isCameraOn pick the audio or video layout, and onDestroy releases the player, pending tasks and
 * canvases.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selsatec.epc.common.util.CommonUtils;
import com.netease.lava.api.IVideoRender;
import com.netease.lava.nertc.sdk.NERtcEx;
import com.netease.lava.nertc.sdk.video.NERtcRemoteVideoStreamType;
import com.netease.lava.nertc.sdk.video.NERtcVideoView;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.ImageCacheLoader;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.chat_friend.nertc.NertcCallService;
import com.renvovan.rbchat.utils.PromtHelper;

/**
 * 视频通话界面
 * 支持视频和音频模式切换
 */
public class VideoCallActivity extends AppCompatActivity implements NertcCallService.CallEventListener {

    private static final String TAG = "VideoCallActivity";

    // Intent参数
    private static final String EXTRA_REMOTE_USER_ID = "remoteUserId";
    /**
     * Keys written by both static starters and read back in parseIntent, so a renamed key must
     * change in all three places.
     */
    private static final String EXTRA_ROOM_ID = "roomId";
    private static final String EXTRA_CHAT_TYPE = "chatType";
    private static final String EXTRA_IS_INCOMING = "isIncoming";

    // 视频视图
    private NERtcVideoView localVideoView;
    /**
     * Stays unbound until setupRemoteVideo attaches it, which happens on CONNECTED and again
     * whenever onRemoteVideoStart fires.
     */
    private NERtcVideoView remoteVideoView;

    // 容器视图
    private RelativeLayout rlVideoContainer;
    private RelativeLayout rlAudioMode;
    /**
     * Name and avatar overlay on the video layout; once the call connects,
     * updateVideoUserInfoVisibility fades it out 3 seconds after showing it.
     */
    private LinearLayout llVideoUserInfo;

    // 音频模式相关
    private ImageView ivAvatar;
    private TextView tvName;
    private TextView tvStatus;
    private TextView tvDuration;

    // 视频模式用户信息
    private ImageView ivVideoAvatar;
    private TextView tvVideoName;
    private TextView tvVideoStatus;

    // 按钮
    private ImageView btnMute;
    private ImageView btnCamera;
    private ImageView btnSwitchCamera;
    private ImageView btnSpeaker;
    private ImageView btnHangup;
    private ImageView btnAccept;
    private ImageView btnReject;

    // 通话信息
    private String remoteUserId;
    private String roomId;
    private int chatType;
    /**
     * Only read from the Intent and logged; which buttons appear depends on the service's state,
     * not on this flag.
     */
    private boolean isIncoming;

    // 通话服务
    private NertcCallService callService;

    // UI状态
    private boolean isMuted = false;
    /**
     * isCameraOn belongs to this screen: toggleCamera flips it and tells the engine directly,
     * while isMuted and isSpeakerOn are copied back from the service after each successful toggle.
     */
    private boolean isCameraOn = true;
    private boolean isSpeakerOn = true;
    /**
     * Set by onSwitchToAudio and cleared by onSwitchToVideo or when remote video starts; together
     * with isCameraOn it decides which of the two layouts is shown.
     */
    private boolean isAudioMode = false;

    // 定时器相关
    private Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null exactly while the per-second counter is scheduled; startTimer uses it as its
     * running guard and stopTimer nulls it.
     */
    private Runnable timerRunnable;
    /**
     * Counted up by the timer runnable and also handed to the service through
     * getCurrentCallDuration.
     */
    private int callDuration = 0; // 通话时长（秒）

    // 提示音播放
    private MediaPlayer promtMp = null;

    /**
     * NEW_TASK lets a non-activity context such as a service start the screen, and CLEAR_TOP
     * clears any activities above an existing call screen in the task; isIncoming is set to false.
     */
    public static void startOutgoingCall(Context context, String remoteUserId, String roomId, int chatType) {
        Intent intent = new Intent(context, VideoCallActivity.class);
        intent.putExtra(EXTRA_REMOTE_USER_ID, remoteUserId);
        intent.putExtra(EXTRA_ROOM_ID, roomId);
        intent.putExtra(EXTRA_CHAT_TYPE, chatType);
        intent.putExtra(EXTRA_IS_INCOMING, false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Same Intent as startOutgoingCall except isIncoming is true; the buttons shown still come
     * from the service state read in updateUIForCallState.
     */
    public static void startIncomingCall(Context context, String remoteUserId, String roomId, int chatType) {
        Intent intent = new Intent(context, VideoCallActivity.class);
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

        // 保持屏幕常亮，锁屏时也能显示并点亮屏幕
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Order matters: the layout must be inflated before initViews, parseIntent must run before
        // setupUserInfo reads remoteUserId, and callService must be set before
        // updateUIForCallState, which returns early on null.
        setContentView(R.layout.activity_video_call_nertc);

        // 解析参数
        parseIntent();

        // 初始化视图
        initViews();

        // 设置用户信息
        setupUserInfo();

        // 设置视频视图
        setupVideoViews();

        // 获取通话服务并注册监听
        callService = NertcCallService.getInstance();
        // onDestroy later clears this listener only if the service still points at this instance.
        callService.setEventListener(this);

        // 更新UI状态
        updateUIForCallState();

        Log.d(TAG, "视频通话界面启动: remoteUserId=" + remoteUserId + ", roomId=" + roomId +
                ", chatType=" + chatType + ", isIncoming=" + isIncoming);
    }

    @Override
    protected void onDestroy() {
        // The ringtone player is stopped and released first, then every pending main-looper task
        // is dropped, before the canvases are unbound.
        super.onDestroy();

        // 停止提示音播放
        if (promtMp != null) {
            promtMp.stop();
            promtMp.release();
            promtMp = null;
        }

        // 停止定时器
        stopTimer();
        if (timerHandler != null) {
            // Passing null removes everything queued on this handler, not just the counter: the
            // 3-second overlay fade, the 1-second canvas retry and the 1.5-second delayed finish
            // are dropped too.
            timerHandler.removeCallbacksAndMessages(null);
        }

        // 清理视频视图
        cleanupVideoViews();

        // 注销监听
        if (callService != null && callService.getEventListener() == this) {
            // Clearing the listener (unless a newer screen holds it already) stops the service from
            // calling back into this destroyed screen and touching released views.
            callService.setEventListener(null);
        }

        Log.d(TAG, "视频通话界面销毁");
    }

    @Override
    public void onBackPressed() {
        // Back is ignored only while CONNECTED. While REQUESTING it cancels and while RINGING it
        // rejects before closing; other states close the screen without calling the service.
        if (callService != null && callService.getCurrentState() == NertcCallService.CallState.REQUESTING) {
            hangupCall();
            return;
        }
        if (callService != null && callService.getCurrentState() == NertcCallService.CallState.RINGING) {
            rejectCall();
            return;
        }
        if (callService != null && callService.getCurrentState() == NertcCallService.CallState.CONNECTED) {
            // 通话中，不允许回退
            return;
        }
        super.onBackPressed();
    }

    /**
     * 解析Intent参数
     */
    private void parseIntent() {
        Intent intent = getIntent();
        remoteUserId = intent.getStringExtra(EXTRA_REMOTE_USER_ID);
        roomId = intent.getStringExtra(EXTRA_ROOM_ID);
        // Missing extras give a null id, chat type 0 and an outgoing call; a null or non-numeric
        // remoteUserId makes the later Long.parseLong calls throw, which those try blocks catch
        // and log.
        chatType = intent.getIntExtra(EXTRA_CHAT_TYPE, 0);
        isIncoming = intent.getBooleanExtra(EXTRA_IS_INCOMING, false);
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // 视频视图
        localVideoView = findViewById(R.id.local_video_view);
        remoteVideoView = findViewById(R.id.remote_video_view);

        // 容器视图
        rlVideoContainer = findViewById(R.id.rl_video_container);
        rlAudioMode = findViewById(R.id.rl_audio_mode);
        llVideoUserInfo = findViewById(R.id.ll_video_user_info);

        // 音频模式视图
        ivAvatar = findViewById(R.id.iv_avatar);
        tvName = findViewById(R.id.tv_name);
        tvStatus = findViewById(R.id.tv_status);
        tvDuration = findViewById(R.id.tv_duration);

        // 视频模式用户信息
        ivVideoAvatar = findViewById(R.id.iv_video_avatar);
        tvVideoName = findViewById(R.id.tv_video_name);
        tvVideoStatus = findViewById(R.id.tv_video_status);

        // 按钮
        btnMute = findViewById(R.id.btn_mute);
        btnCamera = findViewById(R.id.btn_camera);
        btnSwitchCamera = findViewById(R.id.btn_switch_camera);
        btnSpeaker = findViewById(R.id.btn_speaker);
        btnHangup = findViewById(R.id.btn_hangup);
        btnAccept = findViewById(R.id.btn_accept);
        btnReject = findViewById(R.id.btn_reject);

        // 设置按钮监听
        btnMute.setOnClickListener(v -> toggleMute());
        btnCamera.setOnClickListener(v -> toggleCamera());
        btnSwitchCamera.setOnClickListener(v -> switchCamera());
        btnSpeaker.setOnClickListener(v -> toggleSpeaker());
        btnHangup.setOnClickListener(v -> hangupCall());
        btnAccept.setOnClickListener(v -> acceptCall());
        btnReject.setOnClickListener(v -> rejectCall());
    }

    /**
     * 设置用户信息
     */
    private void setupUserInfo() {
        // Falls back to the call_user_prefix string plus the raw id both when the friend is not in
        // the local list and when the lookup throws; both name views always get the same text.
        try {
            // 获取好友信息
            UserEntity friendInfo = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider()
                    .getFriendInfoByUid2(remoteUserId);
            if (friendInfo != null) {
                // The same avatar is loaded twice because the audio and video layouts each have
                // their own image view; with no avatar file name both keep the image the layout
                // gives them.
                String userName = friendInfo.getNickNameWithRemark();
                tvName.setText(userName);
                tvVideoName.setText(userName);

                // 加载头像
                if (!CommonUtils.isStringEmpty(friendInfo.getUserAvatarFileName())) {
                    // 加载音频模式头像
                    ImageCacheLoader.loadAvatarImgWithGlide(this, friendInfo.getUser_uid(),
                            friendInfo.getUserAvatarFileName(), ivAvatar, 60,
                            R.drawable.default_avatar_yuan_70_3x, true, true);

                    // 加载视频模式头像
                    ImageCacheLoader.loadAvatarImgWithGlide(this, friendInfo.getUser_uid(),
                            friendInfo.getUserAvatarFileName(), ivVideoAvatar, 60,
                            R.drawable.default_avatar_yuan_70_3x, true, true);
                }
            } else {
                tvName.setText(getString(R.string.call_user_prefix) + remoteUserId);
                tvVideoName.setText(getString(R.string.call_user_prefix) + remoteUserId);
            }
        } catch (Exception e) {
            Log.e(TAG, "设置用户信息失败", e);
            tvName.setText(getString(R.string.call_user_prefix) + remoteUserId);
            tvVideoName.setText(getString(R.string.call_user_prefix) + remoteUserId);
        }
    }

    /**
     * 设置视频视图
     */
    private void setupVideoViews() {
        // The local preview is bound and enabled before any call state is drawn, so the user sees
        // their camera while it is still ringing; any failure is only logged and the screen
        // carries on.
        try {
            Log.d(TAG, "开始设置视频视图...");

            // 配置远端视频视图
            remoteVideoView.setScalingType(IVideoRender.ScalingType.SCALE_ASPECT_FIT);
            remoteVideoView.setZOrderMediaOverlay(false);

            // 配置本地视频视图
            localVideoView.setScalingType(IVideoRender.ScalingType.SCALE_ASPECT_FIT);
            // The remote surface is not a media overlay and the local one is, so the local preview
            // is drawn on top of the remote picture.
            localVideoView.setZOrderMediaOverlay(true);

            // 设置本地视频画布
            NERtcEx.getInstance().setupLocalVideoCanvas(localVideoView);
            
            // 启用本地视频
            NERtcEx.getInstance().enableLocalVideo(true);
            Log.d(TAG, "本地视频已启用");

            Log.d(TAG, "视频视图设置完成 - 本地视频view: " + localVideoView + ", 远端视频view: " + remoteVideoView);
        } catch (Exception e) {
            Log.e(TAG, "设置视频视图失败", e);
        }
    }

    /**
     * 清理视频视图
     */
    private void cleanupVideoViews() {
        // Unbinds the engine from both views by passing null; if remoteUserId does not parse, the
        // local canvas has already been cleared and the exception is only logged.
        try {
            if (localVideoView != null) {
                NERtcEx.getInstance().setupLocalVideoCanvas(null);
            }
            if (remoteVideoView != null) {
                long remoteUid = Long.parseLong(remoteUserId);
                NERtcEx.getInstance().setupRemoteVideoCanvas(null, remoteUid);
            }
        } catch (Exception e) {
            Log.e(TAG, "清理视频视图失败", e);
        }
    }

    /**
     * 根据通话状态更新UI
     */
    private void updateUIForCallState() {
        // The state is read once before posting, so the lambda draws the state as it was when this
        // method was called.
        if (callService == null) return;

        NertcCallService.CallState state = callService.getCurrentState();
        runOnUiThread(() -> {
            switch (state) {
                case REQUESTING:
                    tvStatus.setText(getString(R.string.call_status_calling));
                    tvVideoStatus.setText(getString(R.string.call_status_calling));
                    showOutgoingCallButtons();
                    // 发起方播放回铃音
                    if (promtMp != null) {
                        promtMp.release();
                    }
                    promtMp = PromtHelper.callingPromt(this, remoteUserId);
                    break;
                case RINGING:
                    tvStatus.setText(getString(R.string.call_status_video_invite));
                    tvVideoStatus.setText(getString(R.string.call_status_video_invite));
                    showIncomingCallButtons();
                    // 接收方播放来电铃声
                    if (promtMp != null) {
                        promtMp.release();
                    }
                    promtMp = PromtHelper.callingPromt(this, remoteUserId);
                    break;
                case CONNECTING:
                    tvStatus.setText(getString(R.string.call_status_answering));
                    tvVideoStatus.setText(getString(R.string.call_status_answering));
                    showConnectingButtons();
                    // 停止提示音
                    if (promtMp != null) {
                        // stop without release: the player object stays in promtMp and is released
                        // later when REQUESTING or RINGING replaces it, or in onDestroy.
                        promtMp.stop();
                    }
                    break;
                case CONNECTED:
                    tvStatus.setText(getString(R.string.call_status_connected));
                    tvVideoStatus.setText(getString(R.string.call_status_connected));
                    showConnectedButtons();
                    // startTimer returns early if already running, so a repeated CONNECTED event
                    // keeps counting from the first start instead of resetting to zero.
                    startTimer(); // 开始计时
                    // 停止提示音
                    if (promtMp != null) {
                        promtMp.stop();
                    }
                    break;
                case ENDING:
                    tvStatus.setText(getString(R.string.call_status_ended));
                    tvVideoStatus.setText(getString(R.string.call_status_ended));
                    showEndingButtons();
                    // 挂断时停止提示音
                    if (promtMp != null) {
                        promtMp.stop();
                    }
                    break;
                // Reached from onCreate when the service is IDLE or in any other unlisted state;
                // only the status text changes and the buttons keep the layout's defaults.
                default:
                    tvStatus.setText(getString(R.string.call_status_preparing));
                    tvVideoStatus.setText(getString(R.string.call_status_preparing));
                    break;
            }
        });
    }

    /**
     * 显示拨打出去状态的按钮
     */
    private void showOutgoingCallButtons() {
        // Only hangup is shown; while REQUESTING, hangupCall turns a tap into cancelCall instead
        // of hangupCall.
        btnAccept.setVisibility(View.GONE);
        btnReject.setVisibility(View.GONE);
        btnMute.setVisibility(View.GONE);
        btnCamera.setVisibility(View.GONE);
        btnSpeaker.setVisibility(View.GONE);
        btnSwitchCamera.setVisibility(View.GONE);
        btnHangup.setVisibility(View.VISIBLE);
        tvDuration.setVisibility(View.GONE);
    }

    /**
     * 显示来电状态的按钮
     */
    private void showIncomingCallButtons() {
        // Accept and reject are the only controls while an incoming invite rings.
        btnAccept.setVisibility(View.VISIBLE);
        btnReject.setVisibility(View.VISIBLE);
        btnMute.setVisibility(View.GONE);
        btnCamera.setVisibility(View.GONE);
        btnSpeaker.setVisibility(View.GONE);
        btnSwitchCamera.setVisibility(View.GONE);
        btnHangup.setVisibility(View.GONE);
        tvDuration.setVisibility(View.GONE);
    }

    /**
     * 显示连接中状态的按钮
     */
    private void showConnectingButtons() {
        // Same set as an outgoing call, but here a hangup tap reaches service.hangupCall because
        // the state is no longer REQUESTING.
        btnAccept.setVisibility(View.GONE);
        btnReject.setVisibility(View.GONE);
        btnMute.setVisibility(View.GONE);
        btnCamera.setVisibility(View.GONE);
        btnSpeaker.setVisibility(View.GONE);
        btnSwitchCamera.setVisibility(View.GONE);
        btnHangup.setVisibility(View.VISIBLE);
        tvDuration.setVisibility(View.GONE);
    }

    /**
     * 显示连接成功状态的按钮
     */
    private void showConnectedButtons() {
        // The full control set becomes visible; updateButtonStates then syncs each button's
        // selected flag with the current mute, camera and speaker fields.
        btnAccept.setVisibility(View.GONE);
        btnReject.setVisibility(View.GONE);
        btnMute.setVisibility(View.VISIBLE);
        btnCamera.setVisibility(View.VISIBLE);
        btnSpeaker.setVisibility(View.VISIBLE);
        btnHangup.setVisibility(View.VISIBLE);
        
        btnSwitchCamera.setVisibility(View.VISIBLE);
        tvDuration.setVisibility(View.VISIBLE);

        // 更新按钮状态
        updateButtonStates();
    }

    /**
     * 显示挂断状态的按钮
     */
    private void showEndingButtons() {
        // All buttons are hidden but the duration stays visible, so the final call time remains on
        // screen until the screen closes.
        btnAccept.setVisibility(View.GONE);
        btnReject.setVisibility(View.GONE);
        btnMute.setVisibility(View.GONE);
        btnCamera.setVisibility(View.GONE);
        btnSpeaker.setVisibility(View.GONE);
        btnSwitchCamera.setVisibility(View.GONE);
        btnHangup.setVisibility(View.GONE);
        tvDuration.setVisibility(View.VISIBLE);
    }

    /**
     * 切换静音状态
     */
    private void toggleMute() {
        // After a successful toggle the flag is read back from the service rather than flipped
        // locally, so the icon follows the service's own state; on failure nothing changes and no
        // toast appears.
        if (callService != null) {
            boolean success = callService.toggleMute();
            if (success) {
                isMuted = callService.isMuted();
                updateMuteButton();
                showToast(isMuted ? 
                        getString(R.string.call_toast_muted) :
                        getString(R.string.call_toast_unmuted));
            }
        }
    }

    /**
     * 开关摄像头
     */
    private void toggleCamera() {
        if (callService != null) {
            // Unlike mute and speaker, the flag is flipped here and the engine's result is not
            // checked; turning the camera off also brings up the audio layout through
            // updateVideoMode.
            isCameraOn = !isCameraOn;
            NERtcEx.getInstance().enableLocalVideo(isCameraOn);
            updateCameraButton();
            updateVideoMode();
            showToast(isCameraOn ? 
                    getString(R.string.call_toast_camera_on) :
                    getString(R.string.call_toast_camera_off));
        }
    }

    /**
     * 切换前后摄像头
     */
    private void switchCamera() {
        // Ignored while the camera is off; when the service reports failure there is no toast.
        if (callService != null && isCameraOn) {
            boolean success = callService.switchCamera();
            if (success) {
                showToast(getString(R.string.call_toast_camera_switched));
            }
        }
    }

    /**
     * 切换扬声器状态
     */
    private void toggleSpeaker() {
        if (callService != null) {
            // Same pattern as toggleMute: on success the state is read back from the service, the
            // icon is updated and a toast shows the new setting.
            boolean success = callService.toggleSpeaker();
            if (success) {
                isSpeakerOn = callService.isSpeakerOn();
                updateSpeakerButton();
                showToast(isSpeakerOn ? 
                        getString(R.string.call_toast_speaker_on) :
                        getString(R.string.call_toast_speaker_off));
            }
        }
    }

    /**
     * 挂断通话
     */
    private void hangupCall() {
        // REQUESTING maps to cancelCall and every other state to hangupCall; the screen finishes
        // even when callService is null.
        if (callService != null) {
            // 根据当前状态调用不同的方法
            NertcCallService.CallState currentState = callService.getCurrentState();
            if (currentState == NertcCallService.CallState.REQUESTING) {
                // 等待接听状态下，拨打方使用取消通话
                callService.cancelCall();
            } else {
                // 其他状态下，使用挂断通话
                callService.hangupCall();
            }
        }
        finish();
    }

    /**
     * 接听来电
     */
    private void acceptCall() {
        // On success the screen stays open and waits for the CONNECTING and CONNECTED callbacks to
        // redraw it; on failure it shows a toast and closes.
        if (callService != null) {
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
        // The screen closes whether or not a service is present; the service is not asked whether
        // the reject worked.
        if (callService != null) {
            callService.rejectCall();
        }
        finish();
    }

    /**
     * 更新所有按钮状态
     */
    private void updateButtonStates() {
        updateMuteButton();
        updateCameraButton();
        updateSpeakerButton();
    }

    /**
     * 更新静音按钮状态
     */
    private void updateMuteButton() {
        // selected means muted.
        if (isMuted) {
            btnMute.setSelected(true);
        } else {
            btnMute.setSelected(false);
        }
    }

    /**
     * 更新摄像头按钮状态
     */
    private void updateCameraButton() {
        // Inverted compared with the other two buttons: selected means the camera is off.
        if (isCameraOn) {
            btnCamera.setSelected(false);
        } else {
            btnCamera.setSelected(true);
        }
    }

    /**
     * 更新扬声器按钮状态
     */
    private void updateSpeakerButton() {
        // selected means the speaker is on.
        if (isSpeakerOn) {
            btnSpeaker.setSelected(true);
        } else {
            btnSpeaker.setSelected(false);
        }
    }

    /**
     * 更新视频模式显示
     */
    private void updateVideoMode() {
        // The audio layout wins if either flag asks for it; for example, with isAudioMode false
        // but the camera switched off, the audio layout is shown. Only the video branch refreshes
        // the info overlay.
        if (isAudioMode || !isCameraOn) {
            // 音频模式或摄像头关闭，显示音频界面
            rlVideoContainer.setVisibility(View.GONE);
            rlAudioMode.setVisibility(View.VISIBLE);
        } else {
            // 视频模式，显示视频界面
            rlVideoContainer.setVisibility(View.VISIBLE);
            rlAudioMode.setVisibility(View.GONE);
            
            // 更新用户信息显示和动画效果
            updateVideoUserInfoVisibility();
        }
    }

    /**
     * 更新视频用户信息的显示和动画效果
     */
    private void updateVideoUserInfoVisibility() {
        // REQUESTING, RINGING and CONNECTING keep the overlay visible, CONNECTED shows it and
        // schedules a fade, and any other state hides it.
        if (callService == null || llVideoUserInfo == null) return;

        NertcCallService.CallState state = callService.getCurrentState();

        if (state == NertcCallService.CallState.REQUESTING ||
            state == NertcCallService.CallState.RINGING ||
            state == NertcCallService.CallState.CONNECTING) {
            // 拨打方、来电方或通话请求中，一直显示用户信息
            llVideoUserInfo.setVisibility(View.VISIBLE);
        } else if (state == NertcCallService.CallState.CONNECTED) {
            // 通话已接通状态，先显示，稍后再消失
            llVideoUserInfo.setVisibility(View.VISIBLE);

            // 3秒后逐渐消失
            timerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main looper 3000 ms after the overlay was shown; each CONNECTED
                    // refresh posts another fade, and onDestroy drops any that are still pending.
                    hideVideoUserInfoWithAnimation();
                }
            }, 3000);
        } else {
            // 其他状态隐藏
            llVideoUserInfo.setVisibility(View.GONE);
        }
    }

    /**
     * 使用动画隐藏视频用户信息
     */
    private void hideVideoUserInfoWithAnimation() {
        // Fades alpha from 1 to 0 over 1000 ms, then hides the overlay and restores alpha to 1 so
        // a later VISIBLE shows it fully opaque; it does nothing when the overlay is already
        // hidden.
        if (llVideoUserInfo != null && llVideoUserInfo.getVisibility() == View.VISIBLE) {
            llVideoUserInfo.animate()
                    .alpha(0.0f)
                    .setDuration(1000)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            llVideoUserInfo.setVisibility(View.GONE);
                            llVideoUserInfo.setAlpha(1.0f); // 重置透明度，以便下次显示
                        }
                    })
                    .start();
        }
    }

    /**
     * 设置远端视频
     */
    private void setupRemoteVideo(long uid) {
        // Clears this uid's canvas at once, then rebinds it on the UI thread; a return code of 0
        // is treated as success, and any other code schedules one retry 1000 ms later.
        try {
            Log.d(TAG, "开始设置远端视频: uid=" + uid + ", remoteVideoView=" + remoteVideoView);

            // 确保远端视频view存在
            if (remoteVideoView == null) {
                Log.e(TAG, "远端视频视图为空，无法设置");
                return;
            }

            // 先清除之前的设置
            NERtcEx.getInstance().setupRemoteVideoCanvas(null, uid);
            Log.d(TAG, "清除之前的远端视频设置");

            // 使用runOnUiThread确保在主线程中执行UI操作
            runOnUiThread(() -> {
                try {
                    // 重新设置远端视频画布
                    int result = NERtcEx.getInstance().setupRemoteVideoCanvas(remoteVideoView, uid);
                    Log.d(TAG, "设置远端视频结果: " + result + ", uid: " + uid);

                    // 确保远端视频view可见
                    if (remoteVideoView.getVisibility() != View.VISIBLE) {
                        remoteVideoView.setVisibility(View.VISIBLE);
                        Log.d(TAG, "设置远端视频视图为可见");
                    }

                    // 强制刷新视图
                    remoteVideoView.requestLayout();
                    remoteVideoView.invalidate();
                    Log.d(TAG, "强制刷新远端视频视图");

                    // 确保视频容器可见
                    if (rlVideoContainer.getVisibility() != View.VISIBLE) {
                        rlVideoContainer.setVisibility(View.VISIBLE);
                        Log.d(TAG, "确保视频容器可见");
                    }

                    if (result != 0) {
                        Log.w(TAG, "远端视频设置失败，1秒后重试");
                        // 延迟重试
                        timerHandler.postDelayed(() -> {
                            // Single retry whose result is only logged; a second failure triggers
                            // no further attempt.
                            int retryResult = NERtcEx.getInstance().setupRemoteVideoCanvas(remoteVideoView, uid);
                            Log.d(TAG, "重试设置远端视频结果: " + retryResult);
                        }, 1000);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "延迟设置远端视频失败: uid=" + uid, e);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "设置远端视频失败: uid=" + uid, e);
        }
    }

    /**
     * 开始计时器
     */
    private void startTimer() {
        // The guard keeps a single runnable alive, so a second start neither resets callDuration
        // nor doubles the tick rate.
        if (timerRunnable != null) {
            return; // 定时器已经在运行
        }

        callDuration = 0;
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                callDuration++;
                updateDurationDisplay();
                // Reschedules itself every 1000 ms until stopTimer removes it or onDestroy clears
                // the handler.
                timerHandler.postDelayed(this, 1000);
            }
        };
        // post runs the first tick at once, so the display reads 00:01 right away rather than
        // showing nothing for the first second.
        timerHandler.post(timerRunnable);
    }

    /**
     * 停止计时器
     */
    private void stopTimer() {
        if (timerRunnable != null) {
            // Nulling the runnable lets a later startTimer begin again from zero; callDuration
            // itself keeps its last value.
            timerHandler.removeCallbacks(timerRunnable);
            timerRunnable = null;
        }
    }

    /**
     * 更新通话时长显示
     */
    private void updateDurationDisplay() {
        // Splits the total seconds into minutes and seconds, for example 125 seconds gives 2 and 5
        // and shows "02:05"; once minutes reach 100, the field grows to three digits, so 6000
        // seconds shows "100:00".
        int minutes = callDuration / 60;
        int seconds = callDuration % 60;
        String durationText = String.format("%02d:%02d", minutes, seconds);
        tvDuration.setText(durationText);
    }

    /**
     * 显示提示信息
     */
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 测试视频功能
     */
    private void testVideoFunction() {
        // Called from onCallStateChanged on CONNECTED. It logs this screen's and the service's
        // call fields, subscribes to the remote stream at high quality, runs setupRemoteVideo once
        // more, and logs both views' visibility, size and position.
        Log.d(TAG, "=== 测试视频功能 ===");
        Log.d(TAG, "remoteUserId: " + remoteUserId);
        Log.d(TAG, "roomId: " + roomId);
        Log.d(TAG, "chatType: " + chatType);
        Log.d(TAG, "isIncoming: " + isIncoming);
        Log.d(TAG, "localVideoView: " + localVideoView);
        Log.d(TAG, "remoteVideoView: " + remoteVideoView);
        Log.d(TAG, "callService: " + callService);

        if (callService != null) {
            Log.d(TAG, "当前通话状态: " + callService.getCurrentState());
            Log.d(TAG, "当前通话类型: " + callService.getCurrentCallType());
            Log.d(TAG, "当前远端用户ID: " + callService.getCurrentRemoteUserId());
            Log.d(TAG, "当前房间ID: " + callService.getCurrentRoomId());
        }

        // 手动设置远端视频用于测试
        if (remoteUserId != null) {
            try {
                // A non-numeric remoteUserId throws here, so the subscription, the rebind and the
                // view logs are all skipped and only the error is logged.
                long uid = Long.parseLong(remoteUserId);
                Log.d(TAG, "手动测试设置远端视频: " + uid);

                // 首先尝试订阅远端视频流
                int subscribeResult = NERtcEx.getInstance().subscribeRemoteVideoStream(uid,
                    NERtcRemoteVideoStreamType.kNERtcRemoteVideoStreamTypeHigh, true);
                Log.d(TAG, "强制订阅远端视频流结果: " + subscribeResult);

                // 然后设置远端视频画布
                setupRemoteVideo(uid);

                // 检查远端视频view状态
                Log.d(TAG, "远端视频View状态:");
                Log.d(TAG, "  - 可见性: " + (remoteVideoView.getVisibility() == View.VISIBLE ? "VISIBLE" : "NOT_VISIBLE"));
                Log.d(TAG, "  - 尺寸: " + remoteVideoView.getWidth() + "x" + remoteVideoView.getHeight());
                Log.d(TAG, "  - 位置: (" + remoteVideoView.getX() + ", " + remoteVideoView.getY() + ")");

                // 检查本地视频view状态
                Log.d(TAG, "本地视频View状态:");
                Log.d(TAG, "  - 可见性: " + (localVideoView.getVisibility() == View.VISIBLE ? "VISIBLE" : "NOT_VISIBLE"));
                Log.d(TAG, "  - 尺寸: " + localVideoView.getWidth() + "x" + localVideoView.getHeight());
                Log.d(TAG, "  - 位置: (" + localVideoView.getX() + ", " + localVideoView.getY() + ")");

            } catch (Exception e) {
                Log.e(TAG, "手动测试设置远端视频失败", e);
            }
        }

        Log.d(TAG, "=== 测试结束 ===");
    }

    // ==================== CallEventListener 实现 ====================

    @Override
    public void onCallStateChanged(NertcCallService.CallState newState) {
        Log.d(TAG, "通话状态变化: " + newState);
        // After ENDING the call is over: the ended view stays until the screen closes.
        if (newState == NertcCallService.CallState.IDLE) return;
        // IDLE has already returned above, so the ENDING text and buttons stay on screen until it
        // closes.
        updateUIForCallState();

        // 状态变化时更新视频用户信息显示
        if (!isAudioMode && isCameraOn) {
            updateVideoUserInfoVisibility();
        }

        // 当通话连接成功时，确保设置远端视频画面
        if (newState == NertcCallService.CallState.CONNECTED) {
            // On CONNECTED the remote stream is subscribed at high quality and bound without
            // waiting for onRemoteVideoStart; a parse failure on remoteUserId is caught and
            // logged.
            try {
                long uid = Long.parseLong(remoteUserId);

                // 首先主动订阅远端视频流
                int subscribeResult = NERtcEx.getInstance().subscribeRemoteVideoStream(uid,
                    NERtcRemoteVideoStreamType.kNERtcRemoteVideoStreamTypeHigh, true);
                Log.d(TAG, "通话连接时订阅远端视频流结果: " + subscribeResult + ", uid: " + uid);

                // 然后设置视频画布
                setupRemoteVideo(uid);
                Log.d(TAG, "通话连接成功，设置远端视频画面: " + uid);
                testVideoFunction();
            } catch (Exception e) {
                Log.e(TAG, "设置远端视频画面失败", e);
            }
        }
    }

    @Override
    public void onCallAccepted(String remoteUserId, String roomId) {
        // Events that name a different user are ignored; acceptance only shows a toast, and the
        // view changes arrive through onCallStateChanged.
        if (remoteUserId.equals(this.remoteUserId)) {
            runOnUiThread(() -> showToast(getString(R.string.call_toast_accepted)));
        }
    }

    @Override
    public void onCallRejected(String remoteUserId) {
        if (remoteUserId.equals(this.remoteUserId)) {
            // Closes at once on the UI thread, and onDestroy then releases the player, tasks and
            // canvases.
            runOnUiThread(() -> {
                showToast(getString(R.string.call_toast_rejected));
                finish();
            });
        }
    }

    @Override
    public void onCallCancelled(String remoteUserId) {
        if (remoteUserId.equals(this.remoteUserId)) {
            // Same handling as a rejection: a toast, then the screen closes at once.
            runOnUiThread(() -> {
                showToast(getString(R.string.call_toast_cancelled));
                finish();
            });
        }
    }

    @Override
    public void onCallEnded(String remoteUserId, String reason) {
        if (remoteUserId.equals(this.remoteUserId)) {
            // Unlike reject and cancel, the close is delayed 1500 ms on timerHandler so the ended
            // state and toast stay visible; if the screen is destroyed first, onDestroy drops the
            // pending finish.
            runOnUiThread(() -> {
                // "hangup" shows call_toast_call_ended, "ended" shows call_toast_hangup, and any
                // other reason shows the call_status_ended text.
                switch (reason) {
                    case "hangup":
                        showToast(getString(R.string.call_toast_call_ended));
                        break;
                    case "ended":
                        showToast(getString(R.string.call_toast_hangup));
                        break;
                    default:
                        showToast(getString(R.string.call_status_ended));
                        break;
                }
                // 延迟关闭界面，让用户看到结束提示
                timerHandler.postDelayed(() -> finish(), 1500);
            });
        }
    }

    @Override
    public void onSwitchToAudio() {
        runOnUiThread(() -> {
            // Only the layout changes; isCameraOn and the engine's local video are left as they
            // were.
            isAudioMode = true;
            updateVideoMode();
            showToast(getString(R.string.call_toast_switched_to_audio));
        });
    }

    @Override
    public void onSwitchToVideo() {
        runOnUiThread(() -> {
            // Turns the camera back on both here and in the engine before redrawing, so a camera
            // switched off earlier is enabled again by this switch.
            isAudioMode = false;
            isCameraOn = true;
            NERtcEx.getInstance().enableLocalVideo(true);
            updateVideoMode();
            updateCameraButton();
            showToast(getString(R.string.call_toast_switched_to_video));
        });
    }

    @Override
    public void onRemoteVideoStart(long uid) {
        Log.d(TAG, "远端用户开始视频: uid=" + uid + ", remoteUserId=" + remoteUserId);

        // 验证uid匹配
        if (!String.valueOf(uid).equals(remoteUserId) && !remoteUserId.equals(String.valueOf(uid))) {
            Log.w(TAG, "收到的视频开始事件不是当前通话对方: " + uid + " vs " + remoteUserId);
        }

        runOnUiThread(() -> {
            try {
                // 主动订阅远端视频流
                int subscribeResult = NERtcEx.getInstance().subscribeRemoteVideoStream(uid,
                    NERtcRemoteVideoStreamType.kNERtcRemoteVideoStreamTypeHigh, true);
                Log.d(TAG, "订阅远端视频流结果: " + subscribeResult + ", uid: " + uid);

                // 设置远端视频
                setupRemoteVideo(uid);

                // 如果当前是音频模式，且收到远端视频开始，切换到视频模式
                if (isAudioMode) {
                    Log.d(TAG, "当前是音频模式，切换到视频模式");
                    isAudioMode = false;
                    updateVideoMode();
                }

                showToast(getString(R.string.call_toast_remote_video_start));
            } catch (Exception e) {
                Log.e(TAG, "处理远端视频开始事件失败: uid=" + uid, e);
            }
        });
    }

    @Override
    public void onRemoteVideoStop(long uid) {
        Log.d(TAG, "远端用户停止视频: " + uid);
        runOnUiThread(() -> {
            // 清除远端视频画面
            try {
                // Only the remote canvas is unbound; isAudioMode and the layout are unchanged, so
                // the video container stays up with no remote picture.
                NERtcEx.getInstance().setupRemoteVideoCanvas(null, uid);
                Log.d(TAG, "清除远端视频画面: " + uid);
            } catch (Exception e) {
                Log.e(TAG, "清除远端视频画面失败", e);
            }

            // 不自动切换到音频模式，让用户控制
            showToast(getString(R.string.call_toast_remote_video_stop));
        });
    }

    @Override
    public void onIncomingCall(String remoteUserId, String roomId, int chatType, NertcCallService.CallType callType) {
        // 这个方法在视频通话界面中不需要处理
    }

    @Override
    public int getCurrentCallDuration() {
        // Returns the seconds counted since the first CONNECTED; stopTimer does not reset it, so
        // after teardown it still reports the last count.
        return callDuration;
    }
}
