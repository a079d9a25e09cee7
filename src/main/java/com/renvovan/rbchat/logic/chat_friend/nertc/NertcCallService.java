/*
 * Runs one voice or video call at a time as a state machine, moving from IDLE through REQUESTING
 * or RINGING, then CONNECTING and CONNECTED, and back through ENDING. The public actions and the
 * IM signals passed to handleVideoVoiceMessage move the state. The RTC SDK callbacks record the
 * local and remote joins, and checkConnected turns CONNECTING into CONNECTED once both are in,
 * which starts the duration clock. Outgoing signals are queued on one single-thread executor, so
 * they leave in the order they were issued. Every path back to IDLE goes through endCall, which
 * writes the record when asked, leaves the room and notifies the listener. The per-call fields are
 * reset only by startCall, so they stay readable after a call until the next one starts.
 */
package com.renvovan.rbchat.logic.chat_friend.nertc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.netease.lava.nertc.sdk.NERtcCallback;
import com.netease.lava.nertc.sdk.NERtcEx;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.chat_friend.nertc.ui.AudioCallActivity;
import com.renvovan.rbchat.logic.chat_friend.nertc.ui.VideoCallActivity;
import com.renvovan.rbchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rbchat.logic.chat_root.model.VoipRecordMeta;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 音视频通话服务（单例）.
 * <p>
 * 通话信令经IM发送（MessageHelper.sendVideoAndVoiceMessage，视频17-20/14、语音31-35，
 * 切换15/16），内容为{"cy":聊天类型,"m":{"roomId":房间号},"f":发送方,"t":接收方}；双方接通后进入
 * 以roomId为名的NERTC房间（uid为双方的数字uid），两人都在房间里即为已接通。结束通话的一方写通话记录
 * （消息类型9），记录总以主叫方名义发出。所有状态与事件都在主线程上变化和通知。
 */
public class NertcCallService
{
	private static final String TAG = "NertcCallService";

	/** 通话状态 */
	public enum CallState
	{
		/**
		 * ENDING lasts only inside endCall, while its end event runs; at any other time the state
		 * is IDLE or one of the active states.
		 */
		IDLE, REQUESTING, RINGING, CONNECTING, CONNECTED, ENDING
	}

	/** 通话类型 */
	public enum CallType
	{
		AUDIO, VIDEO
	}

	/** 通话事件监听（只有一个，后设置的替换先设置的） */
	public interface CallEventListener
	{
		void onCallStateChanged(CallState state);
		void onIncomingCall(String fromUserId, String roomId, int chatType, CallType callType);
		void onCallAccepted(String userId, String roomId);
		void onCallRejected(String userId);
		void onCallCancelled(String userId);
		void onCallEnded(String userId, String reason);
		void onSwitchToAudio();
		void onSwitchToVideo();
		void onRemoteVideoStart(long uid);
		void onRemoteVideoStop(long uid);
		int getCurrentCallDuration();
	}

	// IM信令类型：视频 / 语音
	private static final int VIDEO_END = 14, SWITCH_TO_AUDIO = 15, SWITCH_TO_VIDEO = 16, VIDEO_REQUEST = 17,
			VIDEO_CANCEL = 18, VIDEO_ACCEPT = 19, VIDEO_REJECT = 20;
	/**
	 * Each voice code has a video twin with the same role, and the pair member is picked from
	 * currentCallType. The two switch codes are shared by both call types.
	 */
	private static final int VOICE_REQUEST = 31, VOICE_CANCEL = 32, VOICE_ACCEPT = 33, VOICE_REJECT = 34, VOICE_END = 35;

	private static NertcCallService instance;

	/**
	 * Timeouts are posted here, so onTimeout runs on the main thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** IM信令的发送（阻塞式网络调用），按顺序逐条发送 */
	private final ExecutorService signalSender = Executors.newSingleThreadExecutor();
	private Context context;
	/**
	 * Becomes true only after the SDK init returns without an exception; makeCall refuses calls
	 * while it is false.
	 */
	private boolean rtcReady;
	/**
	 * The only listener; every event is checked for null before it is delivered.
	 */
	private CallEventListener eventListener;

	// 当前通话
	private CallState currentState = CallState.IDLE;
	/**
	 * Changes during a call on a switch. Signals and the final record use the value at that
	 * moment, so a video call switched to audio is recorded as audio.
	 */
	private CallType currentCallType = CallType.AUDIO;
	private String remoteUserId;
	/**
	 * The caller uses its current time in milliseconds; the callee copies the value from the
	 * request. Signals carrying any other room are ignored.
	 */
	private long roomId;
	private int chatType;
	/** 本端是否为主叫方 */
	private boolean outgoing;
	/**
	 * Set when the SDK reports a successful join. endCall uses it, together with the state, to
	 * decide whether to leave the room.
	 */
	private boolean localJoined;
	private boolean remoteJoined;
	/**
	 * Taken from elapsedRealtime when the call becomes CONNECTED. It stays 0 for calls that never
	 * connect, so their duration is 0.
	 */
	private long connectedTime;
	private boolean muted;
	private boolean speakerOn;

	/** 主叫等待接听超时 / 被叫响铃超时 */
	private final Runnable timeoutRunnable = this::onTimeout;

	/**
	 * Synchronized, so threads racing on the first call still get a single instance.
	 */
	public static synchronized NertcCallService getInstance()
	{
		if (instance == null)
			instance = new NertcCallService();
		return instance;
	}

	private NertcCallService()
	{
	}

	/**
	 * 初始化（每次启动都会调用，可重复调用）.
	 */
	public void initialize(Context context)
	{
		// The context is replaced on every call, even after init. Using the application context
		// keeps no activity alive.
		this.context = context.getApplicationContext();
		if (rtcReady)
			return;
		try
		{
			// If init throws, rtcReady stays false and the next initialize call tries again.
			NERtcEx.getInstance().init(this.context, NertcConfig.APP_KEY, rtcCallback);
			rtcReady = true;
			Log.d(TAG, "NERTC初始化完成");
		}
		catch (Exception e)
		{
			Log.e(TAG, "NERTC初始化失败", e);
		}
	}

	public void setEventListener(CallEventListener listener)
	{
		this.eventListener = listener;
	}

	public CallEventListener getEventListener()
	{
		return eventListener;
	}

	/**
	 * 发起通话：发出通话请求并打开主叫界面.
	 */
	public boolean makeCall(Context context, String toUserId, boolean isVideo, int chatType)
	{
		// Any state other than IDLE is busy, ENDING included.
		if (!rtcReady || currentState != CallState.IDLE)
		{
			Log.w(TAG, "无法发起通话: rtcReady=" + rtcReady + ", state=" + currentState);
			return false;
		}
		// startCall runs before setState so the listener already sees the new peer and room.
		// sendSignal runs after it so the request carries that room.
		startCall(toUserId, System.currentTimeMillis(), chatType, isVideo ? CallType.VIDEO : CallType.AUDIO, true);
		setState(CallState.REQUESTING);
		sendSignal(isVideo ? VIDEO_REQUEST : VOICE_REQUEST, toUserId, roomId, chatType);
		// If nobody answers within CALL_TIMEOUT, onTimeout cancels the call. Every endCall removes
		// this callback, and so does the handling of an accept.
		mainHandler.postDelayed(timeoutRunnable, NertcConfig.CALL_TIMEOUT);
		// The screen opens right after the request is queued; a failed send is only logged and
		// does not stop this.
		if (isVideo)
			VideoCallActivity.startOutgoingCall(context, toUserId, getCurrentRoomId(), chatType);
		else
			AudioCallActivity.startOutgoingCall(context, toUserId, getCurrentRoomId(), chatType);
		return true;
	}

	/**
	 * 接听来电：通知主叫方并进入房间.
	 */
	public boolean acceptCall()
	{
		if (currentState != CallState.RINGING)
			return false;
		// The ring timeout is removed first, so it cannot end the call while the join is in
		// progress.
		mainHandler.removeCallbacks(timeoutRunnable);
		VoipNotificationManager.getInstance(context).cancelIncomingCallNotification();
		// CONNECTING must come before joinRoom, because onJoinChannel drops any result that
		// arrives outside CONNECTING.
		setState(CallState.CONNECTING);
		sendSignal(currentCallType == CallType.VIDEO ? VIDEO_ACCEPT : VOICE_ACCEPT, remoteUserId, roomId, chatType);
		// false means the join was refused at once and failConnection has already ended the call.
		return joinRoom();
	}

	/**
	 * 拒绝来电.
	 */
	public boolean rejectCall()
	{
		if (currentState != CallState.RINGING)
			return false;
		sendSignal(currentCallType == CallType.VIDEO ? VIDEO_REJECT : VOICE_REJECT, remoteUserId, roomId, chatType);
		// The callee writes the reject record. The caller's side ends with -1 when the reject
		// arrives, so it writes none.
		endCall(VoipRecordMeta.RECORD_TYPE_REQUEST_REJECT, null);
		return true;
	}

	/**
	 * 挂断：接听前的主叫取消、被叫拒绝，接通中或通话中结束通话.
	 */
	public boolean hangupCall()
	{
		// IDLE and ENDING fall to the default case and return false.
		switch (currentState)
		{
			case REQUESTING:
				return cancelCall();
			case RINGING:
				return rejectCall();
			case CONNECTING:
			case CONNECTED:
				sendSignal(currentCallType == CallType.VIDEO ? VIDEO_END : VOICE_END, remoteUserId, roomId, chatType);
				// If the call is hung up while still CONNECTING, connectedTime is 0 and the
				// recorded duration is 0.
				endCall(VoipRecordMeta.RECORD_TYPE_CHATTING_DURATION, null);
				return true;
			default:
				return false;
		}
	}

	/**
	 * 主叫方在对方接听前取消.
	 */
	public boolean cancelCall()
	{
		if (currentState != CallState.REQUESTING)
			return false;
		// The caller writes the cancel record; the callee ends with -1 when the cancel arrives.
		sendSignal(currentCallType == CallType.VIDEO ? VIDEO_CANCEL : VOICE_CANCEL, remoteUserId, roomId, chatType);
		endCall(VoipRecordMeta.RECORD_TYPE_REQUEST_CANCEL, null);
		return true;
	}

	public boolean switchCamera()
	{
		// Returns true only when a call is under way and the SDK returns 0; the call type is not
		// checked.
		return currentState != CallState.IDLE && NERtcEx.getInstance().switchCamera() == 0;
	}

	public boolean toggleMute()
	{
		// The SDK is asked for the opposite of the flag, and the flag flips only on a 0 result.
		// For example, muted=false asks for mute(true) and becomes true on success.
		if (currentState == CallState.IDLE || NERtcEx.getInstance().muteLocalAudioStream(!muted) != 0)
			return false;
		muted = !muted;
		return true;
	}

	public boolean toggleSpeaker()
	{
		// Works the same way as mute. Before the room is joined, joinRoom applies the flag again
		// anyway.
		if (currentState == CallState.IDLE || NERtcEx.getInstance().setSpeakerphoneOn(!speakerOn) != 0)
			return false;
		speakerOn = !speakerOn;
		return true;
	}

	/**
	 * 视频通话改为纯语音，通知对方.
	 */
	public boolean switchToAudioOnly()
	{
		if (currentState != CallState.CONNECTED || currentCallType != CallType.VIDEO)
			return false;
		// The signal is queued before the local switch, and the peer switches when it receives it.
		sendSignal(SWITCH_TO_AUDIO, remoteUserId, roomId, chatType);
		toAudio();
		return true;
	}

	/**
	 * 语音通话改为视频，通知对方.
	 */
	public boolean switchToVideo()
	{
		if (currentState != CallState.CONNECTED || currentCallType != CallType.AUDIO)
			return false;
		sendSignal(SWITCH_TO_VIDEO, remoteUserId, roomId, chatType);
		toVideo();
		return true;
	}

	/**
	 * 处理对方经IM发来的通话信令.
	 */
	public void handleVideoVoiceMessage(int type, String content, String fromUserId)
	{
		long room;
		int cy;
		try
		{
			// The content must be JSON with m.roomId as a number and cy as an int; anything else
			// is logged and dropped.
			JsonObject body = JsonParser.parseString(content).getAsJsonObject();
			room = body.getAsJsonObject("m").get("roomId").getAsLong();
			cy = body.get("cy").getAsInt();
		}
		catch (Exception e)
		{
			Log.w(TAG, "无法解析的通话信令: type=" + type + ", content=" + content, e);
			return;
		}
		// A request is handled before the current-call filter, because it either starts a new call
		// or gets a busy reply.
		if (type == VIDEO_REQUEST || type == VOICE_REQUEST)
		{
			onCallRequest(fromUserId, room, cy, type == VIDEO_REQUEST ? CallType.VIDEO : CallType.AUDIO);
			return;
		}
		// 其余信令只对当前这次通话有效
		if (currentState == CallState.IDLE || !fromUserId.equals(remoteUserId) || room != roomId)
		{
			// For example, a late cancel for room 5 is dropped while a call in room 7 with the
			// same peer is active.
			Log.w(TAG, "忽略不属于当前通话的信令: type=" + type + ", from=" + fromUserId + ", roomId=" + room);
			return;
		}
		switch (type)
		{
			case VIDEO_CANCEL:
			case VOICE_CANCEL:
				// A cancel counts only while ringing; after acceptance it is ignored. The caller's
				// cancelCall wrote the record, so -1 skips a local one.
				if (currentState == CallState.RINGING)
					endCall(-1, () -> {
						if (eventListener != null)
							eventListener.onCallCancelled(fromUserId);
					});
				break;
			case VIDEO_ACCEPT:
			case VOICE_ACCEPT:
				// An accept counts only while requesting, so a repeated accept does nothing. The
				// listener hears of it before the join starts.
				if (currentState == CallState.REQUESTING)
				{
					mainHandler.removeCallbacks(timeoutRunnable);
					setState(CallState.CONNECTING);
					if (eventListener != null)
						eventListener.onCallAccepted(fromUserId, getCurrentRoomId());
					joinRoom();
				}
				break;
			case VIDEO_REJECT:
			case VOICE_REJECT:
				// The callee has already written the reject or busy record, so -1 skips a local
				// one.
				if (currentState == CallState.REQUESTING)
					endCall(-1, () -> {
						if (eventListener != null)
							eventListener.onCallRejected(fromUserId);
					});
				break;
			case VIDEO_END:
			case VOICE_END:
				// An end signal closes the call in any active state without a local record; the
				// side that ended it writes the record.
				endCall(-1, () -> {
					if (eventListener != null)
						eventListener.onCallEnded(fromUserId, "hangup");
				});
				break;
			case SWITCH_TO_AUDIO:
				// A switch to the type already in use is ignored, so repeated switches cause no
				// extra events.
				if (currentCallType == CallType.VIDEO)
					toAudio();
				break;
			case SWITCH_TO_VIDEO:
				if (currentCallType == CallType.AUDIO)
					toVideo();
				break;
			default:
				break;
		}
	}

	public CallState getCurrentState()
	{
		return currentState;
	}

	public CallType getCurrentCallType()
	{
		return currentCallType;
	}

	public boolean isMuted()
	{
		return muted;
	}

	public boolean isSpeakerOn()
	{
		return speakerOn;
	}

	public String getCurrentRemoteUserId()
	{
		return remoteUserId;
	}

	public String getCurrentRoomId()
	{
		// Gives "0" until the first call sets a room.
		return String.valueOf(roomId);
	}

	/**
	 * 打开已接听来电的通话界面.
	 */
	public void startIncomingCallActivity(Context context)
	{
		// Reads the peer, room and type stored by the ringing call, so it must be called while
		// those are still current.
		if (currentCallType == CallType.VIDEO)
			VideoCallActivity.startIncomingCall(context, remoteUserId, getCurrentRoomId(), chatType);
		else
			AudioCallActivity.startIncomingCall(context, remoteUserId, getCurrentRoomId(), chatType);
	}

	// ------------------------------------------------------------------ 内部实现

	/** 收到通话请求：空闲时响铃并显示来电通知，否则以线忙拒绝. */
	private void onCallRequest(String fromUserId, long room, int cy, CallType type)
	{
		// Busy: the reply uses the request's own room and chat type and leaves the current call
		// untouched. The missed call is recorded as incoming with duration 0.
		if (currentState != CallState.IDLE)
		{
			Log.d(TAG, "线忙，拒绝" + fromUserId + "的通话请求");
			sendSignal(type == CallType.VIDEO ? VIDEO_REJECT : VOICE_REJECT, fromUserId, room, cy);
			saveRecord(fromUserId, type, VoipRecordMeta.RECORD_TYPE_BUSY_LINE, 0, room, false, cy);
			return;
		}
		startCall(fromUserId, room, cy, type, false);
		setState(CallState.RINGING);
		// The callee's ring timeout. If no cancel arrives it ends the ringing by itself, see
		// onTimeout.
		mainHandler.postDelayed(timeoutRunnable, NertcConfig.RING_TIMEOUT);
		if (eventListener != null)
			eventListener.onIncomingCall(fromUserId, getCurrentRoomId(), cy, type);
		VoipNotificationManager.getInstance(context).showIncomingCallNotification(
				fromUserId, getCurrentRoomId(), cy, type, callerName(fromUserId));
	}

	private String callerName(String uid)
	{
		UserEntity friend = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(uid);
		// A uid that is not a friend is shown as the prefix string followed by the uid.
		return friend != null ? friend.getNickNameWithRemark() : context.getString(R.string.call_user_prefix) + uid;
	}

	private void startCall(String peer, long room, int cy, CallType type, boolean isOutgoing)
	{
		remoteUserId = peer;
		roomId = room;
		chatType = cy;
		currentCallType = type;
		outgoing = isOutgoing;
		localJoined = false;
		remoteJoined = false;
		connectedTime = 0;
		muted = false;
		// Speaker starts on for video and off for audio; mute always starts off.
		speakerOn = type == CallType.VIDEO;
	}

	private boolean joinRoom()
	{
		NERtcEx rtc = NERtcEx.getInstance();
		// Mute and speaker are applied before joining so the call starts with the flags the user
		// set while ringing or requesting.
		rtc.muteLocalAudioStream(muted);
		rtc.setSpeakerphoneOn(speakerOn);
		// The local user id must parse as a decimal long, otherwise Long.parseLong throws here.
		int code = rtc.joinChannel(null, getCurrentRoomId(), Long.parseLong(NertcConfig.getCurrentUserId()));
		// After a failed join the state is IDLE, so any late onJoinChannel for this attempt is
		// ignored.
		if (code != 0)
		{
			Log.e(TAG, "加入房间失败: code=" + code);
			failConnection();
			return false;
		}
		return true;
	}

	/** 房间建立失败：通知对方结束并记录连接失败. */
	private void failConnection()
	{
		// The peer is copied into a local variable so the event lambda reports this call's peer.
		String peer = remoteUserId;
		sendSignal(currentCallType == CallType.VIDEO ? VIDEO_END : VOICE_END, peer, roomId, chatType);
		endCall(VoipRecordMeta.RECORD_TYPE_CONNECTION_FAILED, () -> {
			if (eventListener != null)
				eventListener.onCallEnded(peer, "failed");
		});
	}

	private void onTimeout()
	{
		// The caller waited too long: it cancels, writes a timeout record and reports "timeout".
		if (currentState == CallState.REQUESTING)
		{
			// 对方未在限定时间内接听：取消请求并记为超时
			String peer = remoteUserId;
			sendSignal(currentCallType == CallType.VIDEO ? VIDEO_CANCEL : VOICE_CANCEL, peer, roomId, chatType);
			endCall(VoipRecordMeta.RECORD_TYPE_CALLING_TIMEOUT, () -> {
				if (eventListener != null)
					eventListener.onCallEnded(peer, "timeout");
			});
		}
		else if (currentState == CallState.RINGING)
		{
			// 主叫方的取消一直未到：本端停止响铃
			String peer = remoteUserId;
			// The ringing side ends without a signal or record; the caller's own timeout writes
			// that record.
			endCall(-1, () -> {
				if (eventListener != null)
					eventListener.onCallCancelled(peer);
			});
		}
	}

	private void toAudio()
	{
		currentCallType = CallType.AUDIO;
		// Only the switch to audio touches the SDK; toVideo just changes the type and notifies the
		// listener.
		NERtcEx.getInstance().enableLocalVideo(false);
		if (eventListener != null)
			eventListener.onSwitchToAudio();
	}

	private void toVideo()
	{
		currentCallType = CallType.VIDEO;
		if (eventListener != null)
			eventListener.onSwitchToVideo();
	}

	/**
	 * 结束当前通话：离开房间、收起来电通知，recordType不小于0时由本端写通话记录，然后经ENDING回到IDLE.
	 *
	 * @param event 在ENDING之后通知监听者的事件，可为null
	 */
	private void endCall(int recordType, Runnable event)
	{
		mainHandler.removeCallbacks(timeoutRunnable);
		// For example, connected at 100000 ms and ended at 165500 ms gives 65 s, because integer
		// division drops the 0.5 s.
		int duration = connectedTime > 0 ? (int) ((SystemClock.elapsedRealtime() - connectedTime) / 1000) : 0;
		// The record is written before the state changes, so it uses the peer, type and room of
		// the call that is ending.
		if (recordType >= 0)
			saveRecord(remoteUserId, currentCallType, recordType, duration, roomId, outgoing, chatType);
		// The room is left when the join succeeded or may still be pending, that is, in CONNECTING
		// or CONNECTED.
		if (localJoined || currentState == CallState.CONNECTING || currentState == CallState.CONNECTED)
			NERtcEx.getInstance().leaveChannel();
		// Local video is turned off on every end, even for audio calls.
		NERtcEx.getInstance().enableLocalVideo(false);
		VoipNotificationManager.getInstance(context).cancelIncomingCallNotification();
		// The listener sees ENDING, then the end event, then IDLE. During the event the state is
		// ENDING, so makeCall called from it still refuses.
		setState(CallState.ENDING);
		if (event != null)
			event.run();
		localJoined = false;
		remoteJoined = false;
		setState(CallState.IDLE);
	}

	private static void saveRecord(String peer, CallType type, int recordType, int duration, long room, boolean isOutgo, int cy)
	{
		// The call type is mapped to the record's voice or video constant.
		VoipRecordMeta meta = new VoipRecordMeta(type == CallType.VIDEO ? VoipRecordMeta.VOIP_TYPE_VIDEO : VoipRecordMeta.VOIP_TYPE_VOICE,
				recordType, duration, room);
		MessageHelper.saveVoipRecord(peer, meta, isOutgo, cy);
	}

	private void setState(CallState state)
	{
		// The listener is notified on every call, even when the state does not change.
		Log.d(TAG, "通话状态: " + currentState + " -> " + state);
		currentState = state;
		if (eventListener != null)
			eventListener.onCallStateChanged(state);
	}

	private void sendSignal(int type, String toUserId, long room, int cy)
	{
		// The context is captured now, so a later initialize cannot change which context a queued
		// signal uses.
		Context ctx = context;
		signalSender.execute(() -> {
			// Runs on the executor thread, so a slow or blocking send holds up only later signals,
			// not the UI. A non-zero code is only logged and never retried.
			int code = MessageHelper.sendVideoAndVoiceMessage(ctx, type, toUserId, room, cy);
			if (code != 0)
				Log.e(TAG, "通话信令发送失败: type=" + type + ", to=" + toUserId + ", code=" + code);
		});
	}

	private void checkConnected()
	{
		// Both sides must be in the room, so joins can arrive in either order; the first one alone
		// never connects.
		if (localJoined && remoteJoined && currentState == CallState.CONNECTING)
		{
			connectedTime = SystemClock.elapsedRealtime();
			setState(CallState.CONNECTED);
		}
	}

	/** NERTC回调（主线程） */
	private final NERtcCallback rtcCallback = new NERtcCallback()
	{
		@Override
		public void onJoinChannel(int result, long channelId, long elapsed, long uid)
		{
			// Results arriving outside CONNECTING, for example after the call has ended, are
			// ignored.
			if (currentState != CallState.CONNECTING)
				return;
			if (result != 0)
			{
				Log.e(TAG, "加入房间失败: result=" + result);
				failConnection();
				return;
			}
			localJoined = true;
			checkConnected();
		}

		@Override
		public void onLeaveChannel(int result)
		{
			Log.d(TAG, "已离开房间: result=" + result);
		}

		@Override
		public void onUserJoined(long uid)
		{
			// The RTC uid is compared as text with the IM uid, so the peer's IM uid must be its
			// numeric RTC uid.
			if (String.valueOf(uid).equals(remoteUserId))
			{
				remoteJoined = true;
				checkConnected();
			}
		}

		@Override
		public void onUserLeave(long uid, int reason)
		{
			// 对方的结束信令随后经IM到达，由它结束通话
			if (String.valueOf(uid).equals(remoteUserId))
				remoteJoined = false;
		}

		@Override
		public void onUserVideoStart(long uid, int maxProfile)
		{
			// Remote video events reach the listener only while a call is under way.
			if (currentState != CallState.IDLE && eventListener != null)
				eventListener.onRemoteVideoStart(uid);
		}

		@Override
		public void onUserVideoStop(long uid)
		{
			if (currentState != CallState.IDLE && eventListener != null)
				eventListener.onRemoteVideoStop(uid);
		}
	};
}
