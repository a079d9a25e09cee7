/*
 * Tests friend requests in both directions between alice, the logged-in app, and other users
 * played by OtherUserLink, which is built from the server and a user, sends commands by type
 * number and body, and awaits a command of a given type. A request sent from a profile goes
 * through the greeting dialog. A received request arrives as type 5 with a body from request and
 * shows in the contacts list's first row and in FriendsReqListActivity. It is then handled in
 * FriendReqProcessActivity, whose result returnResult hands back to the list. Each test ends by
 * checking the stub server's store under its lock.
 */
package com.renvovan.rbchat.logic.sns_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvovan.rbchat.AppHarness;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.OtherUserLink;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.http.logic.dto.UserEntity;
import com.renvovan.rbchat.logic.alarm.model.AlarmDto;
import com.renvovan.rbchat.logic.sns_friend.impl.SendFriendReqUIWrapper;
import com.renvovan.rbchat.network.http.async.QueryFriendInfo;
import com.renvovan.rbchat.utils.IntentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import stubserver.Store;

/**
 * Friend requests: sent from a profile with a greeting (and refused before sending for oneself
 * and for a friend); received, seen in "new friends" with the unread badge, agreed (both become
 * friends) or rejected (the requester is told).
 */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestTest extends FriendsTesting
{
	@Test
	public void aRequestWithAGreetingIsSentFromAProfile() throws Exception
	{
		// Bob's link is opened before the request, so its await below can receive what reaches
		// bob.
		try (OtherUserLink bobsApp = new OtherUserLink(server, bob))
		{
			QueryFriendInfo.gotoWatchUserInfo(main, bob.uid, null);
			app.runUntil("bob's profile", () -> app.showing(FriendInfoActivity.class), 10_000);
			Activity profile = app.current();
			// For a user who is not a friend, the add button opens a dialog for the greeting.
			profile.findViewById(R.id.sns_friend_info_form_addFriendBtn).performClick();
			((EditText) dialog().findViewById(R.id.sns_friend_request_send_form_editSaySomthing)).setText("hi bob, it's alice");
			tapDialog(R.id.fw_alert_dialog_btnPositive);
			// The profile finishing marks the request as accepted.
			app.runUntil("the request sent", profile::isFinishing, 10_000);
			assertEquals(AppHarness.app().getString(R.string.sns_friend_info_form_request_success), latestToast());

			// bob's app is told, with alice's greeting
			JsonObject request = JsonParser.parseString(bobsApp.await(7, 10_000)).getAsJsonObject();
			assertEquals(alice.uid, request.get("user_uid").getAsString());
			assertEquals("hi bob, it's alice", request.get("ex1").getAsString());
		}
		synchronized (server.store)
		{
			// The store holds exactly one request to bob, with the greeting as its desc.
			assertEquals(1, server.store.friendRequestsTo(bob.uid).size());
			assertEquals("hi bob, it's alice", server.store.friendRequestsTo(bob.uid).get(0).desc);
		}
	}

	@Test
	public void noRequestIsSentToOneselfNorToAFriend() throws Exception
	{
		Store.User carol = AppHarness.account(server, "carol", "secret3");
		FriendsTesting.makeFriends(server, alice, carol);
		// carol became a friend on the server after login, so the roster is reloaded before the
		// checks rely on it.
		roster().getRosterData(main, true);

		// oneself, from one's own profile
		UserEntity me = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
		Activity profile = app.start(IntentFactory.createFriendInfoIntent(main, me));
		// On one's own profile the add button gives only a tip toast.
		profile.findViewById(R.id.sns_friend_info_form_addFriendBtn).performClick();
		assertEquals(AppHarness.app().getString(R.string.sns_friend_info_form_tempchat_self_tip), latestToast());
		// Calling the wrapper directly with alice's own uid is refused with a different tip.
		SendFriendReqUIWrapper.sendAddFriendRequest(profile, alice.uid, "alice", 0, "hi");
		assertEquals(AppHarness.app().getString(R.string.sns_friend_info_form_add_self_tip), latestToast());

		// a friend already in the roster
		SendFriendReqUIWrapper.sendAddFriendRequest(profile, carol.uid, "carol", 0, "hi");
		// carol is already in the roster, so the tip names her.
		assertEquals(format(R.string.sns_friend_info_form_has_friend_tip, "carol"), latestToast());

		// Half a second is run so any request that had gone out would reach the store before the
		// emptiness checks.
		app.run(500);
		synchronized (server.store)
		{
			assertTrue(server.store.friendRequestsTo(alice.uid).isEmpty());
			assertTrue(server.store.friendRequestsTo(carol.uid).isEmpty());
		}
	}

	@Test
	public void aReceivedRequestShowsInNewFriendsAndIsAgreed() throws Exception
	{
		RecyclerView list = usersOf(openContactsTab(app, main));
		// The first row must exist before bob's request, since its badge is read.
		app.runUntil("the contacts list", () -> list.isShown() && row(list, 0) != null, 10_000);
		try (OtherUserLink bobsApp = new OtherUserLink(server, bob))
		{
			bobsApp.send(5, request(bob, alice, "hi alice, it's bob"));

			// the "new friends" row and the tab show the unread request
			app.runUntil("the unread badge", () -> "1".equals(text(row(list, 0), R.id.unreadFriendRequestCountTextView)), 10_000);
			assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.unreadFriendRequestCountTextView).getVisibility());
			// An alarm keyed by 1 with no uid appears as well.
			assertNotNull(alarms().getAlarmDto(1, null));

			row(list, 0).performClick();
			app.runUntil("new friends", () -> app.showing(FriendsReqListActivity.class), 10_000);
			FriendsReqListActivity requests = (FriendsReqListActivity) app.current();
			ListView rows = requests.findViewById(R.id.main_verification_reminders_list_listView);
			// Both one adapter item and one laid-out child are needed, since the item view is read
			// by index.
			app.runUntil("bob's request", () -> rows.getAdapter().getCount() == 1 && rows.getChildCount() == 1, 10_000);
			View item = rows.getChildAt(0);
			assertEquals("bob", text(item, R.id.main_verification_reminders_list_item_titleView));
			assertEquals("hi alice, it's bob", text(item, R.id.main_verification_reminders_list_item_msgView));
			assertEquals(View.VISIBLE, item.findViewById(R.id.multi_chatting_list_view_agreeBtn).getVisibility());
			// seen: the unread count is cleared
			app.runUntil("the badge cleared", () -> row(list, 0).findViewById(R.id.unreadFriendRequestCountTextView).getVisibility() == View.GONE, 10_000);

			Activity process = openRequest(rows);
			assertEquals("hi alice, it's bob", text(process.getWindow().getDecorView(), R.id.sns_friend_request_process_form_bzView));
			process.findViewById(R.id.sns_friend_request_process_form_agreeBtn).performClick();
			app.runUntil("the agreement sent", process::isFinishing, 10_000);
			// Handing the result back makes the list drop the handled request, so its count is 0
			// right after.
			returnResult(requests, process);
			assertEquals(0, rows.getAdapter().getCount());

			// both become friends: alice's roster and conversation list, bob's app told
			app.runUntil("bob in the roster", () -> roster().isUserInRoster2(bob.uid), 10_000);
			AlarmDto chat = alarms().getAlarmDto(4, bob.uid);
			assertNotNull(chat);
			// Agreeing creates a conversation with bob whose last message is the agreement text.
			assertEquals(AppHarness.app().getString(R.string.sns_friend_request_process_form_agree_request_complete), chat.getAlarmContent());
			// Bob's link gets a type 10 command naming alice.
			JsonObject newFriend = JsonParser.parseString(bobsApp.await(10, 10_000)).getAsJsonObject();
			assertEquals(alice.uid, newFriend.get("user_uid").getAsString());
		}
		// With bob added, the contacts list holds five rows.
		app.runUntil("bob in the contacts", () -> list.getAdapter().getItemCount() == 5, 10_000);
		synchronized (server.store)
		{
			assertTrue(server.store.friendsOf(bob.uid).contains(alice.uid));
			// The agreed request is gone from the store.
			assertTrue(server.store.friendRequestsTo(alice.uid).isEmpty());
		}

		// the next request counts as one unread again
		Store.User carol = AppHarness.account(server, "carol", "secret3");
		try (OtherUserLink carolsApp = new OtherUserLink(server, carol))
		{
			carolsApp.send(5, request(carol, alice, "hi"));
			// After the first request was seen and agreed, carol's request shows as one unread,
			// not two.
			app.runUntil("the unread badge", () -> "1".equals(text(row(list, 0), R.id.unreadFriendRequestCountTextView)), 10_000);
		}
	}

	@Test
	public void aRejectedRequestTellsTheRequester() throws Exception
	{
		try (OtherUserLink bobsApp = new OtherUserLink(server, bob))
		{
			// bob asks alice, alice rejects: bob's app is told
			bobsApp.send(5, request(bob, alice, "hi alice"));
			// The request's alarm is waited for before the list is opened straight from its
			// intent.
			app.runUntil("the request", () -> alarms().getAlarmDto(1, null) != null, 10_000);
			FriendsReqListActivity requests = (FriendsReqListActivity) app.start(IntentFactory.createVerificationRemindersActivityIntent(main));
			ListView rows = requests.findViewById(R.id.main_verification_reminders_list_listView);
			app.runUntil("bob's request", () -> rows.getAdapter().getCount() == 1 && rows.getChildCount() == 1, 10_000);
			Activity process = openRequest(rows);
			process.findViewById(R.id.sns_friend_request_process_form_rejectBtn).performClick();
			app.runUntil("the refusal sent", process::isFinishing, 10_000);
			// The refusal toast names bob by nickname and uid.
			assertEquals(format(R.string.sns_friend_request_process_form_refuse_friend_request, "bob", bob.uid), latestToast());
			returnResult(requests, process);
			// Bob's link gets a type 12 command naming alice as the one who refused.
			JsonObject rejecter = JsonParser.parseString(bobsApp.await(12, 10_000)).getAsJsonObject();
			assertEquals(alice.uid, rejecter.get("user_uid").getAsString());
			assertFalse(roster().isUserInRoster2(bob.uid));

			// alice asked bob, bob rejects: alice's conversation list tells her
			synchronized (server.store)
			{
				// A request from alice to bob is put in the store directly, so bob's refusal
				// answers a request that exists.
				server.store.friendRequestsTo(bob.uid).add(new Store.FriendRequest(alice.uid, "hi bob"));
			}
			Map<String, String> refusal = new HashMap<>();
			refusal.put("localUserUid", bob.uid);
			refusal.put("localUserNickName", "bob");
			refusal.put("srcUserUid", alice.uid);
			// Bob's refusal is sent as type 9, with bob as the local user and alice as the
			// requester.
			bobsApp.send(9, refusal);
			// The refusal shows as an alarm keyed by 2 and bob's uid, carrying the reject text.
			app.runUntil("the refusal", () -> alarms().getAlarmDto(2, bob.uid) != null, 10_000);
			assertEquals(AppHarness.app().getString(R.string.alarms_provider_friend_reject_content), alarms().getAlarmDto(2, bob.uid).getAlarmContent());
		}
		synchronized (server.store)
		{
			// Neither side is a friend and no request is left either way, including the one bob
			// refused.
			assertFalse(server.store.friendsOf(alice.uid).contains(bob.uid));
			assertTrue(server.store.friendRequestsTo(alice.uid).isEmpty());
			assertTrue(server.store.friendRequestsTo(bob.uid).isEmpty());
		}
	}

	/** The request of from to to (CMDBody4AddFriendRequest, IM typeu 5). */
	private static Map<String, String> request(Store.User from, Store.User to, String greeting)
	{
		Map<String, String> body = new HashMap<>();
		body.put("localUserUid", from.uid);
		body.put("friendUserUid", to.uid);
		// desc carries the greeting that the request list shows.
		body.put("desc", greeting);
		return body;
	}

	/** Taps the first request of the list: its processing screen. */
	private Activity openRequest(ListView rows) throws InterruptedException
	{
		// Clicking position 0 through the shadow runs the list's item click handler for the first
		// row.
		shadowOf(rows).performItemClick(0);
		app.runUntil("the request's screen", () -> app.showing(FriendReqProcessActivity.class), 10_000);
		return app.current();
	}

	/** Hands the result of the processing screen back to the list that started it. */
	private static void returnResult(FriendsReqListActivity requests, Activity process)
	{
		shadowOf(requests).receiveResult(process.getIntent(), shadowOf(process).getResultCode(), shadowOf(process).getResultIntent());
	}

	private static AlarmsProvider alarms()
	{
		return MyApplication.getInstance2().getIMClientManager().getAlarmsProvider();
	}
}
