/*
 * Shows the incoming-call notification for a voice or video call and keeps the device alerting
 * until that notification is withdrawn. One shared instance owns three things: the system
 * notification manager, a looping ringtone player and a screen wake lock.
 * showIncomingCallNotification posts a high-priority call notification. Its full-screen intent
 * opens IncomingCallFullScreenActivity, and its answer and reject buttons broadcast to
 * VoipCallActionReceiver. The method then takes the wake lock and starts the ringtone.
 * cancelIncomingCallNotification undoes all three, so each show is meant to be paired with a
 * cancel once the call is settled.
 */
package com.renvovan.rbchat.logic.chat_friend.nertc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_friend.nertc.ui.IncomingCallFullScreenActivity;

/**
 * VoIP通话专用通知管理器
 */
public class VoipNotificationManager {
    
    private static final String TAG = "VoipNotificationManager";
    
    // 通知渠道和ID
    private static final String CHANNEL_ID = "voip_incoming_call";
    private static final String CHANNEL_NAME = "来电通知";
    /**
     * The ID is fixed, so a second incoming call replaces the first notification instead of adding
     * another, and cancel removes whichever one is current.
     */
    private static final int NOTIFICATION_ID = 1000;
    
    // 操作Action常量
    public static final String ACTION_ANSWER_CALL = "com.renvovan.rbchat.ACTION_ANSWER_CALL";
    /**
     * The broadcast intents carry these action strings so the receiver can tell the answer button
     * from the reject button.
     */
    public static final String ACTION_REJECT_CALL = "com.renvovan.rbchat.ACTION_REJECT_CALL";
    public static final String ACTION_CALL_TIMEOUT = "com.renvovan.rbchat.ACTION_CALL_TIMEOUT";
    
    // Intent额外数据键
    public static final String EXTRA_REMOTE_USER_ID = "remoteUserId";
    /**
     * These extra keys are repeated as private literals in IncomingCallFullScreenActivity. The
     * full-screen intent below only works while both sides use the same strings.
     */
    public static final String EXTRA_ROOM_ID = "roomId";
    public static final String EXTRA_CALL_TYPE = "callType";
    public static final String EXTRA_IS_INCOMING = "isIncoming";
    public static final String EXTRA_CHAT_TYPE = "chatType";
    public static final String EXTRA_CALLER_NAME = "callerName";
    
    /**
     * Created lazily on the first getInstance call and shared from then on.
     */
    private static VoipNotificationManager instance;
    
    private Context context;
    private NotificationManager notificationManager;
    private MediaPlayer ringtonePlayer;
    private PowerManager.WakeLock wakeLock;
    
    // 单例模式
    public static synchronized VoipNotificationManager getInstance(Context context) {
        // Only the first caller's context is used, because later calls find the instance already
        // built and ignore their argument. The synchronized method keeps two threads from building
        // two instances.
        if (instance == null) {
            instance = new VoipNotificationManager(context);
        }
        return instance;
    }
    
    private VoipNotificationManager(Context context) {
        // Keeps the application context rather than the caller's, so this long-lived singleton
        // does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.notificationManager = (NotificationManager) 
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        // The channel is created up front because on Android 8.0+ a notification posted to a
        // channel that does not exist is not shown.
        createNotificationChannel();
    }
    
    /**
     * 创建通知渠道（Android 8.0+）
     */
    private void createNotificationChannel() {
        // Channels exist only from API 26; on older versions the builder's PRIORITY_HIGH set later
        // takes their place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_HIGH lets the notification appear as a heads-up. Once a channel with this
            // ID exists, the system keeps the user's settings for it and ignores most of these
            // values on later calls.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("音视频通话来电通知");
            channel.enableLights(true);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setSound(null, null); // 我们自己控制铃声
            channel.setBypassDnd(true); // 绕过请勿打扰
            
            notificationManager.createNotificationChannel(channel);
            Log.d(TAG, "通知渠道创建成功");
        }
    }
    
    /**
     * 显示来电通知
     */
    public void showIncomingCallNotification(String remoteUserId, String roomId, 
                                           int chatType, NertcCallService.CallType callType,
                                           String callerName) {
        Log.d(TAG, "显示来电通知: " + callerName + ", 类型: " + callType);
        
        // Every failure below is caught and only logged. If it happens before notify, no
        // notification, wake lock or ringtone is started; for example, a null callType fails at
        // name() and ends in the catch.
        try {
            // 1. 创建全屏Intent：全屏来电界面
            Intent fullScreenIntent = new Intent(context, IncomingCallFullScreenActivity.class);
            fullScreenIntent.putExtra(EXTRA_CALL_TYPE, callType.name());
            fullScreenIntent.putExtra(EXTRA_CALLER_NAME, callerName);
            fullScreenIntent.putExtra(EXTRA_REMOTE_USER_ID, remoteUserId);
            fullScreenIntent.putExtra(EXTRA_ROOM_ID, roomId);
            fullScreenIntent.putExtra(EXTRA_CHAT_TYPE, chatType);
            // 统一使用 EXTRA_IS_INCOMING 作为判断依据
            fullScreenIntent.putExtra(EXTRA_IS_INCOMING, true);
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an activity.
            fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            // Each PendingIntent gets its own request code (0, 1, 2) so the three are not merged
            // into one. FLAG_UPDATE_CURRENT rewrites an existing one with this call's extras, and
            // FLAG_IMMUTABLE stops the system from filling in or altering them.
            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(
                    context, 0, fullScreenIntent, 
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            
            // 2. 创建接听Intent
            Intent answerIntent = new Intent(context, VoipCallActionReceiver.class);
            answerIntent.setAction(ACTION_ANSWER_CALL);
            answerIntent.putExtra(EXTRA_REMOTE_USER_ID, remoteUserId);
            answerIntent.putExtra(EXTRA_ROOM_ID, roomId);
            answerIntent.putExtra(EXTRA_CHAT_TYPE, chatType);
            answerIntent.putExtra(EXTRA_CALL_TYPE, callType.name());
            
            PendingIntent answerPendingIntent = PendingIntent.getBroadcast(
                    context, 1, answerIntent, 
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            
            // 3. 创建拒绝Intent
            Intent rejectIntent = new Intent(context, VoipCallActionReceiver.class);
            // The reject broadcast carries only the remote user ID; room, chat type and call type
            // are not passed with it.
            rejectIntent.setAction(ACTION_REJECT_CALL);
            rejectIntent.putExtra(EXTRA_REMOTE_USER_ID, remoteUserId);
            
            PendingIntent rejectPendingIntent = PendingIntent.getBroadcast(
                    context, 2, rejectIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            
            // 4. 获取用户信息构建通知
            String callTypeText = (callType == NertcCallService.CallType.VIDEO) ? 
                    "视频通话" : "语音通话";
            
            MyApplication.getInstance2().getIMClientManager()
                .getFriendsListProvider().getFriendInfoByUid2(remoteUserId);
            
            // 5. 构建通知
            Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                    // 小图标（发送给系统状态栏的图标）
                    .setSmallIcon(R.drawable.main_alarms_chat_opr_realtime_video_icon) 
                    // 大图标（通知卡片中的默认头像）
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar)) 
                    .setContentTitle(callerName)
                    .setContentText(callTypeText)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setAutoCancel(false) // 不自动消失
                    .setOngoing(true)     // 用户无法删除
                    .setShowWhen(false)   // 不显示时间
                    .setFullScreenIntent(fullScreenPendingIntent, true) // 全屏弹出
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    // 使用默认指示灯
                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                    // 添加操作按钮
                    .addAction(R.drawable.ic_call_answer, "接听", answerPendingIntent)
                    .addAction(R.drawable.ic_call_end, "拒绝", rejectPendingIntent)
                    .build();
            
            // 5. 显示通知
            notificationManager.notify(NOTIFICATION_ID, notification);
            
            // 6. 获取唤醒锁
            acquireWakeLock();
            
            // 7. 开始循环播放系统来电铃声
            startRingtone(remoteUserId);
            
            Log.d(TAG, "来电通知显示成功");
        } catch (Exception e) {
            Log.e(TAG, "显示来电通知失败", e);
        }
    }
    
    /**
     * 取消来电通知
     */
    public void cancelIncomingCallNotification() {
        // Each step below checks its own state, so calling this with nothing active only logs.
        Log.d(TAG, "取消来电通知");
        
        // 1. 取消通知
        notificationManager.cancel(NOTIFICATION_ID);
        
        // 2. 停止播放铃声
        stopRingtone();
        
        // 3. 释放唤醒锁
        releaseWakeLock();
    }
    
    /**
     * 开始播放铃声
     */
    private void startRingtone(String remoteUserId) {
        try {
            // 使用系统默认来电铃声（本地音频）
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            
            // Any earlier player is stopped first, so showing the notification twice does not
            // leave two ringtones looping over each other.
            stopRingtone();
            // create prepares the player synchronously and returns null if the URI cannot be
            // played, for example when no default ringtone is set. In that case the call rings
            // silently without throwing.
            ringtonePlayer = MediaPlayer.create(context, ringtoneUri);
            if (ringtonePlayer != null) {
                ringtonePlayer.setLooping(true);
                ringtonePlayer.start();
                Log.d(TAG, "开始播放系统铃声");
            }
        } catch (Exception e) {
            Log.e(TAG, "播放铃声失败", e);
        }
    }
    
    /**
     * 停止播放铃声
     */
    private void stopRingtone() {
        try {
            // A released player cannot be reused, so the field is cleared; this also makes a
            // second call to stop do nothing.
            if (ringtonePlayer != null) {
                ringtonePlayer.stop();
                ringtonePlayer.release();
                ringtonePlayer = null;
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
        try {
            PowerManager powerManager = (PowerManager) 
                    context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on as soon as the
                // lock is acquired, and ON_AFTER_RELEASE keeps the screen on briefly after
                // release.
                wakeLock = powerManager.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE,
                        "VoipCall:WakeLock"
                );
                // This is a timed acquire: if no cancel arrives, the system drops the lock by
                // itself after 30000 ms (30 × 1000).
                wakeLock.acquire(30 * 1000L); // 30秒超时
                Log.d(TAG, "获取唤醒锁");
            }
        } catch (Exception e) {
            Log.e(TAG, "获取唤醒锁失败", e);
        }
    }
    
    /**
     * 释放唤醒锁
     */
    private void releaseWakeLock() {
        try {
            // After the 30 s timeout the lock is no longer held, so release is skipped and the
            // field keeps the expired lock until the next acquire replaces it.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
                Log.d(TAG, "释放唤醒锁");
            }
        } catch (Exception e) {
            Log.e(TAG, "释放唤醒锁失败", e);
        }
    }
}
