/*
 * Robolectric tests that drive the app's group chat screens as alice against a local stub server,
 * while bob and carol act through OtherUserLink connections. A member's message reaches the app
 * through link.send with code 44, and what alice sends is read back with next(link, 45). Inherited
 * helpers from GroupsTesting set up groups, open chats, run the looper and pass activity results.
 * The private helpers below type and send, read the group's message list and conversation rows,
 * and post HTTP calls to the stub server. Every post idles the main looper so the app handles what
 * the server pushed before the test polls.
 */
package com.renvovan.rbchat.logic.chat_group;

import static com.renvovan.rbchat.logic.sns_friend.FriendsTesting.latestToast;
import static com.renvovan.rbchat.logic.sns_friend.FriendsTesting.row;
import static com.renvovan.rbchat.logic.sns_friend.FriendsTesting.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renvovan.rbchat.AppHarness;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.OtherUserLink;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.GroupsProvider;
import com.renvovan.rbchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.logic.alarm.model.AlarmDto;
import com.renvovan.rbchat.logic.chat_friend.ChatTesting;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetChooseActivity;
import com.renvovan.rbchat.logic.sns_group.GroupInfoActivity;
import com.renvovan.rbchat.logic.sns_group.GroupsTesting;
import com.renvovan.rbchat.utils.IntentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubserver.Store;

/**
 * The group chat jobs through GroupChattingActivity, with alice (the app) and bob and carol (their
 * IM links) in one group on the server stand-in: messages to every other member once, @ one member
 * and everyone, the lock of too many sends at once, revoking, mutes of a member and of everyone,
 * the notice banner, leaving the group, the group info button, and the world channel.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest extends GroupsTesting
{
	@Test
	public void textAndEmojiReachEveryOtherMemberOnceAndTheirAnswersShow() throws Exception
	{
		// Each member who should get alice's message needs an open link; carol's is checked
		// alongside bob's.
		OtherUserLink bobLink = link(bob), carolLink = link(carol);
		GroupEntity g = groupInApp(alice, bob, carol);
		GroupChattingActivity chat = openChat(g);
		ChatTesting.assertRoomToType(chat, R.id.multi_chatting_list_view_listView, R.id.multi_chatting_list_view_msgEdit);

		send(chat, "Hi all \uD83D\uDE00");
		for (OtherUserLink l : new OtherUserLink[]{bobLink, carolLink})
		{
			// next takes the first code-45 body on that link; f is the sender uid, t the group id
			// and m holds the text, emoji included.
			JsonObject body = next(l, 45);
			assertEquals(alice.uid, body.get("f").getAsString());
			assertEquals(g.getG_id(), body.get("t").getAsString());
			assertTrue(body.get("m").getAsString().contains("Hi all \uD83D\uDE00"));
		}
		// next consumed the one expected body, so empty received(45) lists after a further 500 ms
		// show no second copy reached either member.
		app.run(500);
		assertTrue(bobLink.received(45).isEmpty());
		assertTrue(carolLink.received(45).isEmpty());
		// The input is emptied once the message has gone.
		assertEquals("", ((EditText) chat.findViewById(R.id.multi_chatting_list_view_msgEdit)).getText().toString());

		bobLink.send(44, groupMessage(bob, g, "Hello alice", null));
		// runUntil polls the app's message list for up to 10 seconds; the sender id then shows the
		// row is attributed to bob and not alice.
		app.runUntil("bob's message", () -> lastText(g).contains("Hello alice"), 10_000);
		assertEquals(bob.uid, last(g).getSenderId());
	}

	@Test
	public void aWorldChannelMessageShowsInTheBarWhichOpensTheWorldChatForAReply() throws Exception
	{
		OtherUserLink bobLink = link(bob);
		// The world channel is a group entity the app provides, not one made with groupInApp.
		GroupEntity world = GroupsProvider.getDefaultWordChatEntity();
		bobLink.send(44, groupMessage(bob, world, "Hello world channel", null));
		View bar = main.findViewById(R.id.main_alarms_bbsLL);
		TextView msg = main.findViewById(R.id.main_alarms_bbs_msgView), unread = main.findViewById(R.id.main_alarms_bbs_flagNumView);
		// The message shows in the main screen's bar rather than in a conversation row; the unread
		// count is 1 for the single message.
		app.runUntil("the world chat's bar", () -> bar.getVisibility() == View.VISIBLE && msg.getText().toString().contains("Hello world channel"), 10_000);
		assertEquals("1", unread.getText().toString());

		// Tapping the bar opens the group chat on the world channel.
		GroupChattingActivity chat = tapTo(bar, GroupChattingActivity.class);
		app.run(500);
		assertTrue(lastText(world).contains("Hello world channel"));
		send(chat, "Hi bob");
		JsonObject reply = next(bobLink, 45);
		// The reply is addressed to "-1", the world channel's group id as this assertion fixes it.
		assertEquals("-1", reply.get("t").getAsString());
		assertTrue(reply.get("m").getAsString().contains("Hi bob"));

		chat.finish();
		app.runUntil("the main screen", () -> app.showing(com.renvovan.rbchat.logic.main.MainActivity.class), 10_000);
		// Once the chat is closed and the main screen shows again, the unread badge is hidden
		// because the message was read.
		assertEquals(View.GONE, unread.getVisibility());
	}

	@Test
	public void aThirdMessageWithinSixSecondsShowsAThirtySecondCountdown() throws Exception
	{
		GroupEntity g = groupInApp(alice, bob);
		GroupChattingActivity chat = openChat(g);
		TextView countdown = chat.findViewById(R.id.multi_chatting_list_view_prohibitText);
		List<String> shown = new ArrayList<>();
		// The watcher records every text the countdown shows, so the exact sequence can be
		// compared at the end.
		countdown.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				shown.add(s.toString());
			}
		});
		EditText input = chat.findViewById(R.id.multi_chatting_list_view_msgEdit);
		for (int i = 1; i <= 3; i++)
		{
			// The countdown must be hidden before each of the three sends, so the lock only begins
			// after the third.
			assertEquals(View.GONE, countdown.getVisibility());
			send(chat, "message " + i);
			// the input is emptied when the message has gone, and the send is counted then
			app.runUntil("message " + i + " sent", () -> input.getText().length() == 0, 10_000);
		}
		assertEquals(View.VISIBLE, countdown.getVisibility());

		// the countdown runs on the main looper's clock, a second a step
		int seconds = 0;
		// Steps of one second with a cap of 40 make a countdown that never ends fail the test
		// instead of looping forever.
		while (countdown.getVisibility() == View.VISIBLE && seconds < 40)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			seconds++;
		}
		assertEquals(View.GONE, countdown.getVisibility());
		assertTrue(seconds >= 30);
		List<String> expected = new ArrayList<>();
		// The expected list is 30, 29, down to 0, 31 entries; matching it proves every value was
		// shown once, in order, with no other text.
		for (int left = 30; left >= 0; left--)
			expected.add(String.valueOf(left));
		assertEquals(expected, shown);
		// The toast comes when the lock lifts.
		assertEquals(chat.getString(R.string.bbs_send_message_prohibit_cancel), latestToast());
	}

	@Test
	public void oneMemberAndEveryoneAreMentioned() throws Exception
	{
		OtherUserLink bobLink = link(bob);
		GroupEntity g = groupInApp(alice, bob, carol);
		GroupChattingActivity chat = openChat(g);
		EditText input = chat.findViewById(R.id.multi_chatting_list_view_msgEdit);

		// typing "@" opens the members (the owner may also mention everyone)
		input.append("@");
		// Picking bob puts "@bob " in the input, trailing space included, so the typed text
		// follows it.
		mention(chat, bob.uid);
		assertEquals("@bob ", input.getText().toString());
		input.append("see you");
		chat.findViewById(R.id.multi_chatting_list_view_sendBtn).performClick();
		JsonObject body = next(bobLink, 45);
		// The at field carries bob's uid alone.
		assertEquals(array(bob.uid), body.get("at"));

		input.append("@");
		// "0" picks the chooser's first row, everyone, and the sent body's at becomes ["0"].
		mention(chat, "0");
		input.append("meeting");
		chat.findViewById(R.id.multi_chatting_list_view_sendBtn).performClick();
		assertEquals(array("0"), next(bobLink, 45).get("at"));

		// a message that mentions alice marks the conversation row of a group whose chat is not open
		GroupEntity other = groupInApp(bob, alice);
		bobLink.send(44, groupMessage(bob, other, "no one", null));
		app.runUntil("the row", () -> alarmRow(other) != null, 10_000);
		// A message with no at field leaves the row unmarked.
		assertFalse(alarmRow(other).isAtMe());
		JsonObject mention = groupMessage(bob, other, "@alice look", null);
		// Adding alice's uid to at is what sets the mark on that row.
		mention.add("at", array(alice.uid));
		bobLink.send(44, mention);
		app.runUntil("the @ on the row", () -> alarmRow(other).isAtMe(), 10_000);
	}

	@Test
	public void anImageAndAVoiceMessageOfAMemberShowAndTheImageOpens() throws Exception
	{
		OtherUserLink bobLink = link(bob);
		GroupEntity g = groupInApp(alice, bob, carol);
		GroupChattingActivity chat = openChat(g);
		JsonObject image = groupMessage(bob, g, "a1b2c3.jpg", null);
		// ty 1 makes the member's message an image; m then holds a file name.
		image.addProperty("ty", 1);
		bobLink.send(44, image);
		app.runUntil("the image", () -> last(g) != null && last(g).getMsgType() == 1, 10_000);
		JsonObject voice = groupMessage(bob, g, "3000_d4e5f6.amr", null);
		// ty 2 makes it a voice message; the row below shows the prefix 3000 as 3''.
		voice.addProperty("ty", 2);
		bobLink.send(44, voice);
		app.runUntil("the voice message", () -> last(g).getMsgType() == 2, 10_000);
		android.widget.ListView list = chat.findViewById(R.id.multi_chatting_list_view_listView);
		// The voice row is the last adapter item and the image row the one before it.
		app.runUntil("both rows", () -> list.getAdapter().getCount() >= 2, 10_000);
		// the voice row shows its length; the image opens from the object store
		TextView length = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.mv_chatcontent);
		assertEquals("3''", length.getText().toString());
		tapMessage(list, list.getAdapter().getCount() - 2);
		// Tapping the image row starts an activity; the second value parsed from its intent must
		// be the object-store download URL built for that file name.
		android.content.Intent shown = shadowOf(AppHarness.app()).getNextStartedActivity();
		assertEquals(com.renvovan.rbchat.network.http.AWSS3Helper.getDownloadFileUrl(com.renvovan.rbchat.network.http.AWSS3Helper.MediaType.IMAGE_MESSAGE, "a1b2c3.jpg")
				, com.selsatec.android.IntentFactory.parseImageViewActivityIntent(shown).get(1));
	}

	@Test
	public void theOwnerRevokesAnyMessageAndOthersOnlyTheirOwnWithinTwoMinutes() throws Exception
	{
		OtherUserLink bobLink = link(bob);
		// alice is listed first and is the owner in this part of the test.
		GroupEntity mine = groupInApp(alice, bob);
		GroupChattingActivity chat = openChat(mine);
		bobLink.send(44, groupMessage(bob, mine, "from bob", null));
		app.runUntil("bob's message", () -> lastText(mine).contains("from bob"), 10_000);
		// As owner, alice may revoke bob's message.
		assertTrue(canRevoke(chat, last(mine)));
		send(chat, "mine");
		app.runUntil("sent", () -> last(mine).isOutgoing() && last(mine).getSendStatus() == 1, 10_000);
		Message sent = last(mine);
		// Dated ten minutes back, alice's own message is still revocable, so the time limit does
		// not bind the owner.
		sent.setDate(System.currentTimeMillis() - 10 * 60 * 1000);
		assertTrue(canRevoke(chat, sent));
		// Takes alice's message off bob's link so later next calls do not pick it up.
		next(bobLink, 45);

		// Here bob is listed first and owns the group; alice is a plain member.
		GroupEntity bobs = groupInApp(bob, alice);
		GroupChattingActivity memberChat = openChat(bobs);
		bobLink.send(44, groupMessage(bob, bobs, "owner's", null));
		app.runUntil("bob's message", () -> lastText(bobs).contains("owner's"), 10_000);
		// A member cannot revoke the owner's message.
		assertFalse(canRevoke(memberChat, last(bobs)));
		send(memberChat, "new");
		app.runUntil("sent", () -> last(bobs).isOutgoing() && last(bobs).getSendStatus() == 1, 10_000);
		Message fresh = last(bobs);
		// A fresh message of her own is revocable, but once dated three minutes back it is not.
		assertTrue(canRevoke(memberChat, fresh));
		fresh.setDate(System.currentTimeMillis() - 3 * 60 * 1000);
		assertFalse(canRevoke(memberChat, fresh));
	}

	@Test
	public void aMutedMemberCannotSendUntilUnmuted() throws Exception
	{
		// bob owns this group; the mute and unmute calls below are made as bob.
		GroupEntity g = groupInApp(bob, alice, carol);
		GroupChattingActivity chat = openChat(g);
		EditText input = chat.findViewById(R.id.multi_chatting_list_view_msgEdit);
		assertTrue(input.isEnabled());

		// The call goes to the server as bob's app would make it; the app learns of the mute from
		// the server and disables the input with the muted hint.
		api("group/setEstoppel", estoppel(bob, alice, g));
		app.runUntil("the input locked", () -> !input.isEnabled(), 10_000);
		assertEquals(AppHarness.app().getString(R.string.muted), input.getHint().toString());

		// delEstoppel lifts the mute, and the input returns with the normal hint.
		api("group/delEstoppel", estoppel(bob, alice, g));
		app.runUntil("the input open", input::isEnabled, 10_000);
		assertEquals(AppHarness.app().getString(R.string.chat_message_input_hint), input.getHint().toString());
	}

	@Test
	public void muteEveryoneBlocksMembersButNotManagers() throws Exception
	{
		GroupEntity g = groupInApp(bob, alice, carol);
		GroupChattingActivity chat = openChat(g);
		EditText input = chat.findViewById(R.id.multi_chatting_list_view_msgEdit);

		JsonObject silence = new JsonObject();
		// tokenOf maps a fresh token to bob in the stub store, so the setting is made in his name.
		silence.addProperty("token", tokenOf(bob));
		silence.addProperty("g_id", g.getG_id());
		silence.addProperty("is_silence", 1);
		api("group/setGroupSetting", silence);
		app.runUntil("the input locked", () -> !input.isEnabled(), 10_000);

		// alice made a manager may speak
		api("group/setAdministrator", estoppel(bob, alice, g));
		// addProperty replaces the value with the same 1, and posting the setting again brings a
		// fresh update; with alice now a manager, her input opens.
		silence.addProperty("is_silence", 1);
		api("group/setGroupSetting", silence);
		app.runUntil("the input open", input::isEnabled, 10_000);
	}

	@Test
	public void aNoticeSetInGroupInfoShowsInTheBannerOfEveryMember() throws Exception
	{
		OtherUserLink bobLink = link(bob);
		GroupEntity g = groupInApp(alice, bob);
		GroupChattingActivity chat = openChat(g);
		TextView banner = chat.findViewById(R.id.tvNotify);

		// The title's right button opens group info for this group.
		GroupInfoActivity info = tapTo(chat.findViewById(R.id.widget_title_right_viewGroupInfoBtn), GroupInfoActivity.class);
		info.findViewById(R.id.groupchat_groupinfo_notice_LL).performClick();
		((EditText) com.renvovan.rbchat.logic.sns_friend.FriendsTesting.dialog().findViewById(R.id.groupchat_groupinfo_edit_noticeView)).setText("Meet at nine");
		// The first positive button saves the notice; an alert then offers to send it, and the
		// second positive button sends it.
		tapDialog(R.id.fw_alert_dialog_btnPositive);
		awaitAlert("the offer to send it");
		tapDialog(R.id.fw_alert_dialog_btnPositive);

		// bob gets it for everyone; alice's own banner shows it
		JsonObject body = next(bobLink, 45);
		// The notice goes out as a mention of everyone, with the notice text at the end of m.
		assertEquals(array("0"), body.get("at"));
		assertTrue(body.get("m").getAsString().endsWith("Meet at nine"));
		app.runUntil("the banner", () -> banner.isShown() && banner.getText().toString().contains("Meet at nine"), 10_000);

		// a notice that bob sends shows in alice's banner
		bobLink.send(44, groupMessage(bob, g, "@所有人\n【群公告】Bring water", array("0")));
		app.runUntil("bob's notice in the banner", () -> banner.getText().toString().contains("Bring water"), 10_000);
	}

	@Test
	public void leavingTheGroupClosesItsChatAndRowAndBeingRemovedTheRow() throws Exception
	{
		OtherUserLink bobLink = link(bob);
		GroupEntity g = groupInApp(bob, alice, carol);
		GroupChattingActivity chat = openChat(g);
		bobLink.send(44, groupMessage(bob, g, "hi", null));
		// The chat is closed after bob's message so that the message leaves a conversation row for
		// the group.
		chat.finish();
		app.runUntil("the group's row", () -> alarmRow(g) != null, 10_000);
		chat = openChat(g);

		GroupInfoActivity info = tapTo(chat.findViewById(R.id.widget_title_right_viewGroupInfoBtn), GroupInfoActivity.class);
		// The exit button asks for confirmation; the positive button makes the quit call and info
		// finishes.
		info.findViewById(R.id.groupchat_groupinfo_invite_exitGroupBtn).performClick();
		tapDialog(R.id.fw_alert_dialog_btnPositive);
		app.runUntil("the quit", info::isFinishing, 10_000);
		// Passing info's result with request code 1007 makes the chat finish too; the group's row
		// and its cached entry are then gone.
		deliverResult(info, chat, 1007);
		assertTrue(chat.isFinishing());
		assertNull(alarmRow(g));
		assertNull(groups().getGroupInfoByGid(g.getG_id()));

		// removed by the owner: the group and its row go
		GroupEntity other = groupInApp(bob, alice);
		bobLink.send(44, groupMessage(bob, other, "hello", null));
		app.runUntil("the group's row", () -> alarmRow(other) != null, 10_000);
		// The removal notice names the operator, the group and a members field holding a JSON
		// string of rows of group id, uid and nickname.
		JsonObject remove = new JsonObject();
		remove.addProperty("del_opr_uid", bob.uid);
		remove.addProperty("del_opr_nickname", "bob");
		remove.addProperty("gid", other.getG_id());
		JsonArray rows = new JsonArray();
		rows.add(array(other.getG_id(), alice.uid, "alice"));
		remove.addProperty("members", rows.toString());
		// Sent through the envelope call with ids 1016, 24 and 23; the app must drop both the
		// cached group and its row.
		rest(1016, 24, 23, remove.toString());
		app.runUntil("the group gone", () -> groups().getGroupInfoByGid(other.getG_id()) == null && alarmRow(other) == null, 10_000);
	}

	private void send(GroupChattingActivity chat, String text)
	{
		((EditText) chat.findViewById(R.id.multi_chatting_list_view_msgEdit)).setText(text);
		chat.findViewById(R.id.multi_chatting_list_view_sendBtn).performClick();
	}

	/** In the member chooser that "@" opened, picks the member uid ("0": everyone) and returns to the chat. */
	private void mention(GroupChattingActivity chat, String uid) throws Exception
	{
		app.runUntil("the member chooser", () -> app.showing(TargetChooseActivity.class), 10_000);
		TargetChooseActivity chooser = (TargetChooseActivity) app.current();
		RecyclerView list = chooser.findViewById(R.id.target_choose_list_listView);
		// The helper expects exactly three items before it scans them.
		app.runUntil("the members", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3, 10_000);
		boolean found = false;
		for (int i = 0; i < list.getAdapter().getItemCount(); i++)
		{
			int position = i;
			// Rows may not be bound yet, so each is waited on for up to five seconds before its id
			// is read.
			app.runUntil("row " + i, () -> row(list, position) != null, 5_000);
			TextView id = row(list, i).findViewById(R.id.target_choose_list_item_idView);
			// "0" matches the first row only; any other uid matches the row whose id text ends
			// with it.
			if (("0".equals(uid) && i == 0) || id.getText().toString().endsWith(uid))
			{
				row(list, i).findViewById(R.id.target_choose_list_item_contentLL).performClick();
				found = true;
				break;
			}
		}
		assertTrue(found);
		// The title bar's right button confirms and finishes the chooser; passing its result with
		// code 1013 puts the mention into the chat's input.
		chooser.getCustomeTitleBar().getRightGeneralButton().performClick();
		assertTrue(chooser.isFinishing());
		deliverResult(chooser, chat, 1013);
	}

	private List<Message> messages(GroupEntity g)
	{
		// Reads the group's message list from the app's groups message provider by group id.
		return MyApplication.getInstance2().getIMClientManager().getGroupsMessagesProvider().getMessages(AppHarness.app(), g.getG_id()).getDataList();
	}

	private Message last(GroupEntity g)
	{
		List<Message> l = messages(g);
		// Null when the group has no messages yet, which the runUntil conditions above test before
		// reading a message.
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}

	private String lastText(GroupEntity g)
	{
		Message m = last(g);
		// Maps a missing message or text to "", so contains checks never meet null.
		return m == null || m.getText() == null ? "" : m.getText();
	}

	private static AlarmDto alarmRow(GroupEntity g)
	{
		for (AlarmDto a : MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getAlarmsData().getDataList())
		{
			// A group's row is the alarm of type 9 whose data id equals the group id; null when
			// there is none.
			if (a.getAlarmType() == 9 && g.getG_id().equals(a.getDataId()))
				return a;
		}
		return null;
	}

	private static boolean canRevoke(GroupChattingActivity chat, Message m) throws Exception
	{
		// messageCanBeRevoke is private, so it is called by reflection with access opened.
		Method method = GroupChattingActivity.class.getDeclaredMethod("messageCanBeRevoke", Message.class);
		method.setAccessible(true);
		return (Boolean) method.invoke(chat, m);
	}

	/** A group message body (MsgBody4Group) as the app sends it. */
	private static JsonObject groupMessage(Store.User from, GroupEntity g, String text, JsonArray at)
	{
		JsonObject b = new JsonObject();
		b.addProperty("f", from.uid);
		b.addProperty("t", g.getG_id());
		b.addProperty("m", text);
		b.addProperty("ty", 0);
		b.addProperty("nickName", from.loginName());
		// at is left out when null, giving a message with no mention.
		if (at != null)
			b.add("at", at);
		return b;
	}

	private static JsonArray array(String... values)
	{
		JsonArray a = new JsonArray();
		for (String v : values)
			a.add(v);
		return a;
	}

	private static JsonObject estoppel(Store.User owner, Store.User u, GroupEntity g)
	{
		JsonObject o = new JsonObject();
		o.addProperty("owner_uid", owner.uid);
		o.addProperty("user_uid", u.uid);
		o.addProperty("g_id", g.getG_id());
		return o;
	}

	private String tokenOf(Store.User u)
	{
		// A random token is added to the stub store for the user, and the store is locked while it
		// is changed.
		String token = UUID.randomUUID().toString();
		synchronized (server.store)
		{
			server.store.tokens.put(token, u.uid);
		}
		return token;
	}

	/** A lan API call to the server, as another user's app makes it. */
	private void api(String path, JsonObject body) throws Exception
	{
		post("api/" + path, body.toString());
	}

	/** An envelope call to the server, as another user's app makes it. */
	private void rest(int processor, int job, int action, String newData) throws Exception
	{
		JsonObject o = new JsonObject();
		o.addProperty("processorId", processor);
		o.addProperty("jobDispatchId", job);
		o.addProperty("actionId", action);
		o.addProperty("newData", newData);
		// The envelope's fields go in as given; newData carries the call's own JSON as a string.
		o.addProperty("doInput", true);
		post("rest_post", o.toString());
	}

	private void post(String path, String body) throws Exception
	{
		// Posts to the stub server on localhost at its HTTP port.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.httpPort() + "/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		try (OutputStream out = c.getOutputStream())
		{
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The reply must contain "code":0; on failure the assertion message is the whole reply.
		assertTrue(answer, answer.contains("\"code\":0"));
		// Idling the main looper runs what the app posted in reaction before the caller starts
		// polling.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
