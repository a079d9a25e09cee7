/*
 * Runs the app against the stub server as alice, with bob and carol as her friends on both sides,
 * and checks the conversation list on the main screen. Messages reach the app through send, which
 * stores a friend chat message on the server and has its IM side deliver it to alice. Delivery and
 * redraws happen on the app's own schedule, so each step polls with runUntil, and row and text
 * return null while a row is not yet bound. The menu helper picks long-press items by position, so
 * the tests rely on the menu's order: pin, then the read and unread toggle, then delete.
 */
package com.renvovan.rbchat.logic.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.selsatec.android.widget.alert.AlertDialog;
import com.renvovan.rbchat.AppHarness;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.im.dto.MsgBody4Friend;
import com.renvovan.rbchat.logic.alarm.model.AlarmDto;
import com.renvovan.rbchat.logic.main.LoginActivity;
import com.renvovan.rbchat.logic.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

import stubserver.Store;
import stubserver.StubServer;

/**
 * The conversation list on the main screen: a friend's messages make one row with its unread
 * count; a row is pinned, marked read and unread, and deleted from its long-press menu.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest
{
	private final AppHarness app = new AppHarness();
	private StubServer server;
	private Store.User alice;
	private Store.User bob;
	private Store.User carol;

	@Before
	public void setUp() throws Exception
	{
		// Clears app state kept from an earlier test in the same process, so the list starts empty
		// and the item count checks below start from zero.
		AppHarness.resetAppState();
		// Granted before launch, so the app already holds the notification permission when
		// messages arrive.
		shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		server = AppHarness.startServer();
		alice = AppHarness.account(server, "alice", "secret1");
		bob = AppHarness.account(server, "bob", "secret2");
		carol = AppHarness.account(server, "carol", "secret3");
		// The server's threads use the same store; changes here are made holding its monitor, as
		// send does when it stores a message.
		synchronized (server.store)
		{
			for (Store.User friend : new Store.User[]{bob, carol})
			{
				// Friendship is recorded in both users' lists, so each side sees the other as a
				// friend.
				server.store.friendsOf(alice.uid).add(friend.uid);
				server.store.friendsOf(friend.uid).add(alice.uid);
			}
		}
		app.launch();
		LoginActivity login = app.pickNode("test");
		AppHarness.submitLogin(login, "alice", "secret1");
		app.runUntil("the main screen", () -> app.showing(MainActivity.class), 30_000);
		// Waits until bob is in alice's roster, so that his messages arrive as a friend's.
		app.runUntil("the roster", () -> MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().isUserInRoster2(bob.uid), 20_000);
	}

	@After
	public void tearDown()
	{
		AppHarness.release();
		server.stop();
	}

	@Test
	public void messagesOfAFriendMergeIntoOneRowWithItsUnreadCount() throws Exception
	{
		RecyclerView list = app.current().findViewById(R.id.main_alarms_list_listView);
		send(bob, "hello");
		// The count can be 1 before the row is bound, and row is null until then, so both are
		// checked before reading the row's views.
		app.runUntil("bob's row", () -> list.getAdapter().getItemCount() == 1 && row(list, 0) != null, 20_000);
		assertEquals("bob", text(row(list, 0), R.id.main_alarms_list_item_titleView));
		assertEquals("hello", text(row(list, 0), R.id.main_alarms_list_item_msgView));
		assertEquals("1", text(row(list, 0), R.id.main_alarms_list_item_flagNumView));

		send(bob, "are you there");
		// Waits on the row's text, not on the count: a second message of the same friend keeps a
		// single row and only replaces its text and count.
		app.runUntil("the merged row", () -> "are you there".equals(text(row(list, 0), R.id.main_alarms_list_item_msgView)), 20_000);
		assertEquals(1, list.getAdapter().getItemCount());
		assertEquals("2", text(row(list, 0), R.id.main_alarms_list_item_flagNumView));
		// the tab's badge counts the unread messages of every row
		TextView badge = app.current().findViewById(R.id.tv_main_navigation_msg_count);
		// One row with 2 unread gives a tab badge of 2.
		assertEquals("2", badge.getText().toString());
		// both badges are small marks by the row's avatar and on the tab, which stay seen
		View rowBadge = row(list, 0).findViewById(R.id.main_alarms_list_item_flagNumView);
		// The row badge is measured against the avatar, and the tab badge against its grandparent
		// view.
		small(rowBadge, row(list, 0).findViewById(R.id.main_alarms_list_item_iconView));
		small(badge, (View) badge.getParent().getParent());
	}

	private static void small(View badge, View by)
	{
		// Passes only if the badge is laid out with a positive width under half the reference
		// width; the message shows both widths when it fails.
		assertTrue(badge.getWidth() + " by " + by.getWidth(), badge.getWidth() > 0 && badge.getWidth() < by.getWidth() / 2);
	}

	@Test
	public void aRowIsPinnedMarkedReadAndUnreadAndDeleted() throws Exception
	{
		RecyclerView list = app.current().findViewById(R.id.main_alarms_list_listView);
		send(bob, "from bob");
		app.runUntil("bob's row", () -> list.getAdapter().getItemCount() == 1, 20_000);
		send(carol, "from carol");
		// Carol's newer message puts her row above bob's, so bob's row is now at index 1.
		app.runUntil("carol's row on top", () -> list.getAdapter().getItemCount() == 2 && "carol".equals(text(row(list, 0), R.id.main_alarms_list_item_titleView)), 20_000);
		AlarmsProvider alarms = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider();

		// pin bob's row: it goes on top, above the newer one
		menu(list, 1, 0);
		// The first menu item pins the row, which then moves to index 0 above carol's newer row.
		app.runUntil("bob's row pinned on top", () -> "bob".equals(text(row(list, 0), R.id.main_alarms_list_item_titleView)), 10_000);
		// Checks the provider's record as well as the view.
		assertTrue(alarms.isAlwaysTop(4, bob.uid));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.main_alarms_list_item_alwayTopIconView).getVisibility());

		// mark it read, then unread
		menu(list, 0, 1);
		// The second item marks the row read, and the count then reads "0".
		app.runUntil("bob's row read", () -> "0".equals(alarms.getAlarmDto(4, bob.uid).getFlagNum()), 10_000);
		// With no unread messages the row's badge is no longer visible.
		assertFalse(row(list, 0).findViewById(R.id.main_alarms_list_item_flagNumView).getVisibility() == View.VISIBLE);
		menu(list, 0, 1);
		// The same item tapped again marks the row unread, with a count of "1".
		app.runUntil("bob's row unread", () -> "1".equals(alarms.getAlarmDto(4, bob.uid).getFlagNum()), 10_000);

		// delete it, after confirming
		menu(list, 0, 2);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Deleting takes effect only after the dialog's positive button is tapped.
		confirm.findViewById(R.id.fw_alert_dialog_btnPositive).performClick();
		app.runUntil("bob's row gone", () -> list.getAdapter().getItemCount() == 1, 10_000);
		assertEquals("carol", text(row(list, 0), R.id.main_alarms_list_item_titleView));
		// Once the row is deleted, the provider holds nothing for bob.
		assertEquals(null, alarms.getAlarmDto(4, bob.uid));
	}

	/** A chat message of from to alice, over the IM server as a friend's client sends it. */
	private void send(Store.User from, String text)
	{
		// Each call gets a fingerprint of its own, since a fingerprint seen twice is kept only
		// once (ChatHistoryTest shows this).
		String fp = UUID.randomUUID().toString();
		String body = new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(from.uid, alice.uid, text, 0));
		synchronized (server.store)
		{
			// Stores the message, then delivers the stored packet to alice with the same
			// fingerprint and typeu 3.
			server.im.deliver(server.store.addMessage(fp, from.uid, alice.uid, 3, body), alice.uid, fp, 3);
		}
	}

	/** Long-presses the row at index and taps the item of its menu at position. */
	private void menu(RecyclerView list, int index, int position) throws InterruptedException
	{
		row(list, index).performLongClick();
		// Lets the long-press show its popup before the test reads it.
		app.run(200);
		PopupWindow menu = shadowOf(AppHarness.app()).getLatestPopupWindow();
		((ViewGroup) menu.getContentView()).getChildAt(position).performClick();
		app.run(200);
	}

	private static View row(RecyclerView list, int index)
	{
		// This is null while the row at index is not bound, and row passes that null on.
		RecyclerView.ViewHolder vh = list.findViewHolderForAdapterPosition(index);
		return vh == null ? null : vh.itemView;
	}

	private static String text(View row, int id)
	{
		// A null row gives null text, so the equals checks inside runUntil stay false instead of
		// throwing.
		return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
	}
}
