/*
 * Tests voice and video calls between alice, who logs in through the app's own screens, and bob,
 * played by a CallPeer. bob sends call signals over his IM link and joins the RTC room over HTTP.
 * Each test either places a call from the chat's plus panel or receives one through a signal, then
 * steps the call through NertcCallService states. It checks the signal types bob receives and the
 * type-9 call record that both sides end up holding. setUp builds a new server, accounts and
 * friendship before logging in; tearDown hangs up any call the service still holds before closing
 * the peer and stopping the server.
 */
package com.renvovan.rbchat.logic.chat_friend.nertc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renvovan.rbchat.AppHarness;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rbchat.logic.chat_friend.nertc.NertcCallService.CallState;
import com.renvovan.rbchat.logic.chat_friend.nertc.ui.AudioCallActivity;
import com.renvovan.rbchat.logic.chat_friend.nertc.ui.IncomingCallFullScreenActivity;
import com.renvovan.rbchat.logic.chat_friend.nertc.ui.VideoCallActivity;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.main.LoginActivity;
import com.renvovan.rbchat.logic.main.MainActivity;
import com.renvovan.rbchat.utils.IntentFactory;
import com.selsatec.android.widget.SimpleGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

import stubserver.Store;
import stubserver.StubServer;

/**
 * Voice and video calls between the app's user and a friend (CallPeer) over the server stand-in:
 * the app places and takes calls through its own screens, the friend answers with the signals and
 * the room membership the app's stand-ins use.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest
{
	/**
	 * The room used when bob calls alice. Calls that alice places use the roomId taken from her
	 * own request instead.
	 */
	private static final long ROOM = 4242L;

	private StubServer server;
	private AppHarness host;
	private CallPeer friend;
	private Store.User me;

	@Before
	public void setUp() throws Exception
	{
		AppHarness.resetAppState();
		// the singletons that hold the application of an earlier test
		ReflectionHelpers.setStaticField(VoipNotificationManager.class, "instance", null);
		server = AppHarness.startServer("setting.talk_state=1");
		me = AppHarness.account(server, "alice", "psw");
		Store.User bob = AppHarness.account(server, "bob", "psw");
		// The friendship is added in both directions under the store's lock before login, so the
		// friend list alice loads includes bob.
		synchronized (server.store)
		{
			server.store.friendsOf(me.uid).add(bob.uid);
			server.store.friendsOf(bob.uid).add(me.uid);
		}
		// Notification, camera and microphone permissions are granted to the application before it
		// is launched.
		shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
				Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		host = new AppHarness();
		host.launch();
		LoginActivity login = host.pickNode("test");
		AppHarness.submitLogin(login, "alice", "psw");
		host.runUntil("the main screen", () -> host.showing(MainActivity.class), 30_000);
		// Waits until bob is in the app's friend list, because placeCall opens his chat by uid.
		host.runUntil("the friend list", () -> MyApplication.getInstance2().getIMClientManager()
				.getFriendsListProvider().getFriendInfoByUid2(bob.uid) != null, 20_000);
		friend = new CallPeer(server, bob);
	}

	@After
	public void tearDown() throws Exception
	{
		// A call still open when a test ends is hung up here, so the next test starts with the
		// service at IDLE.
		if (service().getCurrentState() != CallState.IDLE)
			service().hangupCall();
		if (friend != null)
			friend.close();
		AppHarness.release();
		if (server != null)
			server.stop();
	}

	@Test
	public void voiceCall() throws Exception
	{
		AudioCallActivity call = placeCall(R.string.sns_friend_info_form_info_friend_voice_chat, AudioCallActivity.class);
		// offer waits for alice's request, which bob receives as type 31 for a voice call, and
		// returns its room. bob accepts with 33 and enters the room.
		long room = offer(31);
		friend.signal(33, me.uid, room);
		friend.join(room, false);
		host.runUntil("the call connected", () -> service().getCurrentState() == CallState.CONNECTED, 10_000);
		assertTrue(friend.members(room).has(me.uid));
		assertEquals(text(R.string.call_status_connected), ((TextView) call.findViewById(R.id.tv_status)).getText().toString());
		TextView duration = call.findViewById(R.id.tv_duration);
		// Advancing the main looper by 3.5 seconds must move the mm:ss timer by exactly 3 seconds:
		// for example 00:05, read as 5, becomes 00:08, read as 8.
		int shown = seconds(duration);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals(shown + 3, seconds(duration));

		// Mute and speaker are toggles: each click flips the service's flag and the button's
		// selected state, and a second mute click unmutes.
		call.findViewById(R.id.btn_mute).performClick();
		assertTrue(service().isMuted());
		assertTrue(call.findViewById(R.id.btn_mute).isSelected());
		call.findViewById(R.id.btn_speaker).performClick();
		assertTrue(service().isSpeakerOn());
		assertTrue(call.findViewById(R.id.btn_speaker).isSelected());
		call.findViewById(R.id.btn_mute).performClick();
		assertFalse(service().isMuted());

		// Hanging up a connected voice call sends bob type 35 and a record with voipType 0,
		// recordType 3 and a duration of at least the 3 seconds waited.
		call.findViewById(R.id.btn_hangup).performClick();
		host.runUntil("the hang-up signal", () -> friend.received(35) != null, 10_000);
		JsonObject record = awaitRecords();
		assertEquals(0, record.get("voipType").getAsInt());
		assertEquals(3, record.get("recordType").getAsInt());
		assertTrue(record.get("duration").getAsInt() >= 3);
		assertTrue(call.isFinishing());
		// members(room) is fetched again on every check, until alice's uid is gone from the room.
		host.runUntil("the room left", () -> !members(room).has(me.uid), 10_000);
	}

	@Test
	public void incomingVoiceCall() throws Exception
	{
		// bob calls in ROOM with type 31, and the app posts the incoming-call notification with
		// his nickname as its title.
		friend.signal(31, me.uid, ROOM);
		Notification n = awaitNotification();
		assertEquals("bob", n.extras.getString(Notification.EXTRA_TITLE));
		ActivityController<IncomingCallFullScreenActivity> incoming = fullScreen(n);
		assertEquals("bob", ((TextView) incoming.get().findViewById(R.id.tv_caller_name)).getText().toString());

		incoming.get().findViewById(R.id.btn_accept).performClick();
		host.runUntil("the call screen", () -> host.showing(AudioCallActivity.class), 10_000);
		// the system destroys the finished incoming-call screen after the call screen is created
		incoming.destroy();
		AudioCallActivity call = (AudioCallActivity) host.current();
		// Accepting sends bob type 33 and removes the incoming-call notification.
		host.runUntil("the accept signal", () -> friend.received(33) != null, 10_000);
		assertNull(notification());
		friend.join(ROOM, false);
		host.runUntil("the call connected", () -> service().getCurrentState() == CallState.CONNECTED, 10_000);
		assertEquals(text(R.string.call_status_connected), ((TextView) call.findViewById(R.id.tv_status)).getText().toString());

		// bob ends the call with type 35 and then leaves the room. The call screen finishes, the
		// service returns to IDLE and the status shows the ended text.
		friend.signal(35, me.uid, ROOM);
		friend.leave(ROOM);
		host.runUntil("the call screen closed", call::isFinishing, 10_000);
		assertEquals(CallState.IDLE, service().getCurrentState());
		assertEquals(text(R.string.call_status_ended), ((TextView) call.findViewById(R.id.tv_status)).getText().toString());
	}

	@Test
	public void answerFromTheNotification() throws Exception
	{
		friend.signal(31, me.uid, ROOM);
		Notification n = awaitNotification();
		// actions[0] of the incoming-call notification answers the call, just as the accept button
		// does.
		n.actions[0].actionIntent.send();
		host.runUntil("the call screen", () -> host.showing(AudioCallActivity.class), 10_000);
		host.runUntil("the accept signal", () -> friend.received(33) != null, 10_000);
		assertNull(notification());
	}

	// --- calls that end before an answer: rejected, cancelled, not answered in time

	@Test
	public void calleeRejects() throws Exception
	{
		friend.signal(31, me.uid, ROOM);
		ActivityController<IncomingCallFullScreenActivity> incoming = fullScreen(awaitNotification());
		// Rejecting sends bob type 34 and a record with recordType 1, closes the screen, removes
		// the notification and leaves the service at IDLE.
		incoming.get().findViewById(R.id.btn_reject).performClick();
		host.runUntil("the reject signal", () -> friend.received(34) != null, 10_000);
		assertEquals(1, awaitRecords().get("recordType").getAsInt());
		assertTrue(incoming.get().isFinishing());
		assertNull(notification());
		assertEquals(CallState.IDLE, service().getCurrentState());
	}

	@Test
	public void rejectFromTheNotificationClosesTheIncomingScreen() throws Exception
	{
		friend.signal(31, me.uid, ROOM);
		Notification n = awaitNotification();
		ActivityController<IncomingCallFullScreenActivity> incoming = fullScreen(n);
		// actions[1] rejects the call, and the full-screen activity already open must close as
		// well.
		n.actions[1].actionIntent.send();
		host.runUntil("the reject signal", () -> friend.received(34) != null, 10_000);
		host.runUntil("the incoming screen closed", incoming.get()::isFinishing, 10_000);
		assertEquals(CallState.IDLE, service().getCurrentState());
	}

	@Test
	public void callerCancels() throws Exception
	{
		AudioCallActivity call = placeCall(R.string.sns_friend_info_form_info_friend_voice_chat, AudioCallActivity.class);
		offer(31);
		// Hanging up while the call is still being requested sends bob type 32 and a record with
		// recordType 0.
		call.findViewById(R.id.btn_hangup).performClick();
		host.runUntil("the cancel signal", () -> friend.received(32) != null, 10_000);
		assertEquals(0, awaitRecords().get("recordType").getAsInt());
		assertTrue(call.isFinishing());
	}

	@Test
	public void noAnswerInTime() throws Exception
	{
		AudioCallActivity call = placeCall(R.string.sns_friend_info_form_info_friend_voice_chat, AudioCallActivity.class);
		offer(31);
		// Idling the main looper for NertcConfig.CALL_TIMEOUT lets the unanswered call expire. bob
		// gets the same type 32 as for a cancel, but the record's recordType is 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NertcConfig.CALL_TIMEOUT));
		host.runUntil("the cancel signal", () -> friend.received(32) != null, 10_000);
		assertEquals(2, awaitRecords().get("recordType").getAsInt());
		host.runUntil("the call screen closed", call::isFinishing, 10_000);
		assertEquals(CallState.IDLE, service().getCurrentState());
	}

	@Test
	public void videoCall() throws Exception
	{
		VideoCallActivity call = placeCall(R.string.sns_friend_info_form_info_friend_video_chat, VideoCallActivity.class);
		// The video entry sends type 17 instead of 31. bob accepts with 19 and joins with his
		// camera on, and later receives 14 as the hang-up.
		long room = offer(17);
		friend.signal(19, me.uid, room);
		friend.join(room, true);
		host.runUntil("the call connected", () -> service().getCurrentState() == CallState.CONNECTED, 10_000);
		host.runUntil("the friend's video", () -> ShadowToast.showedToast(text(R.string.call_toast_remote_video_start)), 10_000);
		// The room reports each member's camera state, so alice's camera button shows up there as
		// true or false.
		host.runUntil("my camera in the room", () -> members(room).get(me.uid).getAsBoolean(), 10_000);

		call.findViewById(R.id.btn_camera).performClick();
		host.runUntil("my camera off in the room", () -> !members(room).get(me.uid).getAsBoolean(), 10_000);
		// With the camera off the screen shows rl_audio_mode; turning it back on shows
		// rl_video_container again.
		assertEquals(View.VISIBLE, call.findViewById(R.id.rl_audio_mode).getVisibility());
		call.findViewById(R.id.btn_camera).performClick();
		host.runUntil("my camera on again", () -> members(room).get(me.uid).getAsBoolean(), 10_000);
		assertEquals(View.VISIBLE, call.findViewById(R.id.rl_video_container).getVisibility());
		call.findViewById(R.id.btn_switch_camera).performClick();
		assertTrue(ShadowToast.showedToast(text(R.string.call_toast_camera_switched)));

		call.findViewById(R.id.btn_hangup).performClick();
		host.runUntil("the hang-up signal", () -> friend.received(14) != null, 10_000);
		assertEquals(1, awaitRecords().get("voipType").getAsInt());
	}

	@Test
	public void voiceCallSwitchedToVideo() throws Exception
	{
		AudioCallActivity audio = placeCall(R.string.sns_friend_info_form_info_friend_voice_chat, AudioCallActivity.class);
		long room = offer(31);
		friend.signal(33, me.uid, room);
		friend.join(room, false);
		host.runUntil("the call connected", () -> service().getCurrentState() == CallState.CONNECTED, 10_000);

		// Type 16 from bob during a connected voice call moves the app to the video screen and
		// sets the call type to VIDEO.
		friend.signal(16, me.uid, room);
		host.runUntil("the video screen", () -> host.showing(VideoCallActivity.class), 10_000);
		assertTrue(audio.isFinishing());
		// the system destroys the finished voice screen after the video screen is created
		ReflectionHelpers.callInstanceMethod(Activity.class, audio, "performDestroy");
		VideoCallActivity video = (VideoCallActivity) host.current();
		assertEquals(NertcCallService.CallType.VIDEO, service().getCurrentCallType());
		host.runUntil("my camera in the room", () -> members(room).get(me.uid).getAsBoolean(), 10_000);
		// bob turning his camera on in the room is what the app reports with the remote-video
		// toast.
		friend.video(room, true);
		host.runUntil("the friend's video", () -> ShadowToast.showedToast(text(R.string.call_toast_remote_video_start)), 10_000);

		friend.signal(35, me.uid, room);
		friend.leave(room);
		host.runUntil("the video screen closed", video::isFinishing, 10_000);
	}

	// --- helpers

	private static NertcCallService service()
	{
		return NertcCallService.getInstance();
	}

	private static String text(int id)
	{
		return AppHarness.app().getString(id);
	}

	/** The seconds a mm:ss timer shows. */
	private static int seconds(TextView timer)
	{
		// Reads "mm:ss" as total seconds: for example "01:07" gives 1 * 60 + 7 = 67.
		String[] mmss = timer.getText().toString().split(":");
		return Integer.parseInt(mmss[0]) * 60 + Integer.parseInt(mmss[1]);
	}

	/** Opens the chat with the friend and picks a call entry of its plus panel. */
	private <T extends Activity> T placeCall(int entry, Class<T> screen) throws InterruptedException
	{
		// Opens the friend chat and its plus panel, then clicks the grid item with the entry's
		// text. The grid is searched for again until it shows up in the window.
		Activity chat = host.start(IntentFactory.createChatIntent(AppHarness.app(), friend.uid));
		host.runUntil("the chat", () -> host.showing(FriendChattingActivity.class), 10_000);
		chat.findViewById(R.id.chatting_list_view_plusBtn).performClick();
		View panel = chat.getWindow().getDecorView();
		host.runUntil("the plus panel", () -> gridWith(panel, text(entry)) != null, 10_000);
		GridView grid = gridWith(panel, text(entry));
		// performItemClick with a null view and the entry's adapter position calls the grid's item
		// click listener.
		grid.performItemClick(null, position(grid, text(entry)), 0);
		host.runUntil("the call screen", () -> host.showing(screen), 10_000);
		return screen.cast(host.current());
	}

	/** Waits for the app's call request of typeu at the friend; its room. */
	private long offer(int typeu) throws InterruptedException
	{
		host.runUntil("the call request", () -> friend.received(typeu) != null, 10_000);
		// The request must go from alice to bob while the service is REQUESTING. Its m.roomId is
		// the room that both sides join.
		JsonObject body = friend.received(typeu);
		assertEquals(me.uid, body.get("f").getAsString());
		assertEquals(friend.uid, body.get("t").getAsString());
		assertEquals(CallState.REQUESTING, service().getCurrentState());
		return body.getAsJsonObject("m").get("roomId").getAsLong();
	}

	/** Both sides hold the call record: the friend got it and the app's chat shows it; the friend's copy. */
	private JsonObject awaitRecords() throws InterruptedException
	{
		// Waits until both copies of the record exist, then returns bob's copy, whose m JSON holds
		// the record fields.
		host.runUntil("the call record at the friend", () -> friend.record() != null, 10_000);
		host.runUntil("the call record in the chat", () -> {
			ArrayList<Message> messages = MyApplication.getInstance2().getIMClientManager().getMessagesProvider()
					.getMessages(AppHarness.app(), friend.uid).getDataList();
			return messages.stream().anyMatch(m -> m.getMsgType() == 9);
		}, 10_000);
		return friend.record();
	}

	private Notification awaitNotification() throws InterruptedException
	{
		host.runUntil("the incoming-call notification", () -> notification() != null, 10_000);
		return notification();
	}

	private static Notification notification()
	{
		NotificationManager nm = (NotificationManager) AppHarness.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The incoming-call notification is looked up by the id 1000 among the notifications that
		// were posted.
		return shadowOf(nm).getNotification(1000);
	}

	/** The notification's full-screen screen, started as the system starts it. */
	private static ActivityController<IncomingCallFullScreenActivity> fullScreen(Notification n)
	{
		// Builds the activity from the intent saved in the notification's full-screen
		// PendingIntent, the way the system would start it.
		Intent intent = shadowOf(n.fullScreenIntent).getSavedIntent();
		return Robolectric.buildActivity(IncomingCallFullScreenActivity.class, intent).setup();
	}

	private JsonObject members(long room)
	{
		try
		{
			return friend.members(room);
		}
		catch (Exception e)
		{
			// A failed HTTP call is rethrown as an AssertionError, so this helper can be used
			// inside runUntil lambdas without checked exceptions.
			throw new AssertionError(e);
		}
	}

	/** The grid (of a SimpleGridView, as in the plus panel) that has an entry of this name, or null. */
	private static GridView gridWith(View v, String name)
	{
		// Searches the view tree depth-first and returns the first GridView whose adapter has an
		// entry named name.
		if (v instanceof GridView && position((GridView) v, name) >= 0)
			return (GridView) v;
		if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				GridView g = gridWith(((ViewGroup) v).getChildAt(i), name);
				if (g != null)
					return g;
			}
		}
		return null;
	}

	private static int position(GridView g, String name)
	{
		// Returns the position of the first DefaultElementDTO item whose name matches, or -1;
		// items of other types are skipped.
		for (int i = 0; i < g.getAdapter().getCount(); i++)
		{
			Object item = g.getAdapter().getItem(i);
			if (item instanceof SimpleGridView.DefaultElementDTO && name.equals(((SimpleGridView.DefaultElementDTO) item).getName()))
				return i;
		}
		return -1;
	}
}
