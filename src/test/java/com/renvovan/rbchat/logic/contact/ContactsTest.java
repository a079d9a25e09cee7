/*
 * Checks the contacts tab after a real login against a fresh stub server. Friends are made on the
 * server before login, the tab is opened, and rows are read from its RecyclerView by position. The
 * first HEADERS rows are fixed entries, friends follow, and one footer row comes last. Rows are
 * scrolled to and awaited before being read, because only bound rows exist as views. The letter
 * index bar is driven with synthetic touches.
 */
package com.renvovan.rbchat.logic.contact;

import static com.renvovan.rbchat.logic.sns_friend.FriendsTesting.row;
import static com.renvovan.rbchat.logic.sns_friend.FriendsTesting.text;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.widget.LetterIndexBar;
import com.renvovan.rbchat.AppHarness;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.alarm.model.AlarmDto;
import com.renvovan.rbchat.logic.sns_friend.FindFriendFormActivity;
import com.renvovan.rbchat.logic.sns_friend.FriendInfoActivity;
import com.renvovan.rbchat.logic.sns_friend.FriendsReqListActivity;
import com.renvovan.rbchat.logic.sns_friend.FriendsTesting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.Store;
import stubserver.StubServer;

/**
 * The contacts tab of the main screen: the friends by the first letter of their names' pinyin,
 * with the letter index; "no friends" for a user who has none; the friend requests made while
 * away counted at login; its header rows and friends open their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest
{
	/** The rows before the friends: new friends, add friend, groups. */
	private static final int HEADERS = 3;

	/**
	 * A new harness per test; tearDown releases it and stops the server so the next test starts
	 * clean.
	 */
	private final AppHarness app = new AppHarness();
	private StubServer server;
	private Store.User alice;

	@Before
	public void setUp() throws Exception
	{
		server = FriendsTesting.startServer();
		// Alice is created here for every test; the other users are created inside each test.
		alice = AppHarness.account(server, "alice", "secret1");
	}

	@After
	public void tearDown()
	{
		AppHarness.release();
		server.stop();
	}

	@Test
	public void friendsAreListedByTheirPinyinLetterWithTheLetterIndex() throws Exception
	{
		// Seventeen names: plain letters, one Chinese name and one starting with a digit.
		String[] names = {"oz", "张伟", "7eleven", "bob", "amy", "cat", "ben", "dan", "eve", "fay", "gus", "hal", "ivy", "jon", "kim", "leo", "max"};
		for (String name : names)
			FriendsTesting.makeFriends(server, alice, AppHarness.account(server, name, "secret"));
		RecyclerView list = FriendsTesting.usersOf(FriendsTesting.openContactsTab(app, FriendsTesting.login(app, "alice", "secret1")));
		// Headers, 17 friends and the footer give 3 + 17 + 1 = 21 items.
		app.runUntil("the friends", () -> list.getAdapter().getItemCount() == HEADERS + names.length + 1, 20_000);

		// sorted by pinyin ("张伟" is zhang wei), names not starting with a letter last under "#";
		// a letter shows on the first friend of each
		List<String> shown = new ArrayList<>(), letters = new ArrayList<>();
		for (int i = 0; i < names.length; i++)
		{
			// Scrolls first, since a row off screen has no view to read.
			list.scrollToPosition(HEADERS + i);
			int position = HEADERS + i;
			app.runUntil("row " + position, () -> row(list, position) != null, 5_000);
			shown.add(text(row(list, position), R.id.contact_item_nameView));
			View category = row(list, position).findViewById(R.id.contact_item_categoryTextView);
			if (category.getVisibility() == View.VISIBLE)
				letters.add(text(row(list, position), R.id.contact_item_categoryTextView));
		}
		assertEquals(Arrays.asList("amy", "ben", "bob", "cat", "dan", "eve", "fay", "gus", "hal", "ivy", "jon", "kim", "leo", "max", "oz", "张伟", "7eleven"), shown);
		// Only the first friend under each letter shows it, so there are 16 letters for 17
		// friends: B covers ben and bob, and N is absent.
		assertEquals(Arrays.asList("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "O", "Z", "#"), letters);
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		app.runUntil("the footer", () -> row(list, HEADERS + names.length) != null, 5_000);
		// The footer reads the friend count followed by its tip text, for example "17" and the
		// tip.
		assertEquals(names.length + AppHarness.app().getString(R.string.contact_list_footer_count_tips),
				text(row(list, HEADERS + names.length), R.id.countTextView));

		// touching "C" on the index shows the letter and brings the first C friend to the top
		View contacts = (View) list.getParent();
		LetterIndexBar bar = contacts.findViewById(R.id.quickIndexBar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Index 4 is "C" (0 "↑", 1 "☆", 2 "A", 3 "B"); touching down shows the big letter and
		// scrolls the list.
		touch(bar, MotionEvent.ACTION_DOWN, 4);
		assertEquals(View.VISIBLE, contacts.findViewById(R.id.indexLetterTextView).getVisibility());
		assertEquals("C", text(contacts, R.id.indexLetterTextView));
		app.run(300);
		LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
		// Cat is the fourth friend (amy, ben, bob, cat), so after the scroll the first visible
		// position is 3 + 3 = 6.
		assertEquals(HEADERS + 3, lm.findFirstVisibleItemPosition());
		assertEquals("cat", text(row(list, lm.findFirstVisibleItemPosition()), R.id.contact_item_nameView));
		// Lifting the finger hides the big letter again.
		touch(bar, MotionEvent.ACTION_UP, 4);
		assertEquals(View.GONE, contacts.findViewById(R.id.indexLetterTextView).getVisibility());
	}

	@Test
	public void aUserWithNoFriendsSeesNoFriends() throws Exception
	{
		RecyclerView list = FriendsTesting.usersOf(FriendsTesting.openContactsTab(app, FriendsTesting.login(app, "alice", "secret1")));
		// the list leaves its loading view and its footer says there are no friends
		app.runUntil("the empty list", () -> list.isShown() && row(list, HEADERS) != null, 20_000);
		// With no friends, only the three headers and the footer remain: 4 items.
		assertEquals(HEADERS + 1, list.getAdapter().getItemCount());
		assertEquals("暂无好友", text(row(list, HEADERS), R.id.countTextView));
	}

	@Test
	public void requestsMadeWhileAwayAreCountedAtLogin() throws Exception
	{
		Store.User bob = AppHarness.account(server, "bob", "secret2");
		// The request is added straight into the store, under its lock, before alice logs in, so
		// it counts as made while she was away.
		synchronized (server.store)
		{
			server.store.friendRequestsTo(alice.uid).add(new Store.FriendRequest(bob.uid, "hi alice"));
		}
		RecyclerView list = FriendsTesting.usersOf(FriendsTesting.openContactsTab(app, FriendsTesting.login(app, "alice", "secret1")));
		// Row 0 is "new friends", and its badge must read "1" after login.
		app.runUntil("the unread badge", () -> row(list, 0) != null && "1".equals(text(row(list, 0), R.id.unreadFriendRequestCountTextView)), 20_000);
		// The alarm of type 1 is titled with the requester's name.
		AlarmDto requests = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getAlarmDto(1, null);
		assertEquals("bob", requests.getTitle());
	}

	@Test
	public void theHeaderRowsAndAFriendOpenTheirScreens() throws Exception
	{
		Store.User bob = AppHarness.account(server, "bob", "secret2");
		FriendsTesting.makeFriends(server, alice, bob);
		RecyclerView list = FriendsTesting.usersOf(FriendsTesting.openContactsTab(app, FriendsTesting.login(app, "alice", "secret1")));
		app.runUntil("bob", () -> row(list, HEADERS) != null && "bob".equals(text(row(list, HEADERS), R.id.contact_item_nameView)), 20_000);

		// Each screen opened is finished before the next row is clicked, so showing sees only the
		// newest one.
		row(list, 0).performClick();
		app.runUntil("new friends", () -> app.showing(FriendsReqListActivity.class), 10_000);
		app.current().finish();
		row(list, 1).performClick();
		app.runUntil("find friends", () -> app.showing(FindFriendFormActivity.class), 10_000);
		app.current().finish();
		row(list, HEADERS).performClick();
		app.runUntil("bob's profile", () -> app.showing(FriendInfoActivity.class), 10_000);
		assertEquals("bob", text(app.current().getWindow().getDecorView(), R.id.sns_friend_info_form_nickNameView));
	}

	/** A touch on the letter at index (0 "↑", 1 "☆", 2 "A", ...) of the index bar. */
	private static void touch(LetterIndexBar bar, int action, int index)
	{
		// The bar's height is split into 29 equal slots, and the touch lands in the middle of slot
		// index; for a 290-pixel bar and index 4, y = 4.5 × 10 = 45.
		float y = (index + 0.5f) * bar.getHeight() / 29;
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, bar.getWidth() / 2f, y, 0);
		bar.dispatchTouchEvent(e);
		// The event is returned to the platform's pool once it has been dispatched.
		e.recycle();
	}
}
