/*
 * Tests the chat info screen of an existing friend chat in the Robolectric-run app, backed by the
 * stub server. beforeLogin makes alice and bob friends on the server before alice logs in. setUp
 * waits for bob in the roster and has the server deliver one message from bob, so the chat has a
 * conversation row and a non-empty history. The test then pins, mutes, clears and searches the
 * chat, checking the alarms provider, the messages provider and preferences after each step.
 */
package com.renvovan.rbchat.logic.sns_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.CheckBox;

import com.google.gson.Gson;
import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.im.dto.MsgBody4Friend;
import com.renvovan.rbchat.logic.search.SearchMsgsDetailActivity;
import com.renvovan.rbchat.utils.IntentFactory;
import com.renvovan.rbchat.utils.PreferencesToolkits;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/**
 * The chat info screen of a friend chat: pin the chat, mute it, clear its history, search it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatInfoTest extends FriendsTesting
{
	@Override
	protected void beforeLogin()
	{
		makeFriends(server, alice, bob);
	}

	@Before
	public void setUp() throws Exception
	{
		// The message below needs bob in the roster, so setUp first waits up to 20 seconds for the
		// roster loaded after login.
		app.runUntil("the roster", () -> roster().isUserInRoster2(bob.uid), 20_000);
		String fp = UUID.randomUUID().toString();
		String body = new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(bob.uid, alice.uid, "hello", 0));
		// Holding the store's lock keeps the stub server's other threads off the store while the
		// message is added and delivered.
		synchronized (server.store)
		{
			// The message is stored under fingerprint fp and delivered to alice, with the same
			// type number 3 given to both calls.
			server.im.deliver(server.store.addMessage(fp, bob.uid, alice.uid, 3, body), alice.uid, fp, 3);
		}
		// Both conditions are needed: the row keyed by 4 and bob's uid, which the test reads
		// later, and at least one local message, so that clearing has something to empty.
		app.runUntil("bob's message", () -> imc().getAlarmsProvider().getAlarmDto(4, bob.uid) != null
				&& !imc().getMessagesProvider().getMessages(main, bob.uid).getDataList().isEmpty(), 10_000);
	}

	@Test
	public void theChatIsPinnedMutedClearedAndSearched() throws Exception
	{
		Activity info = app.start(IntentFactory.createChatInfoIntent(main, bob.uid, "bob", 0));
		CheckBox pin = info.findViewById(R.id.sns_chat_info_activity_top_switch);
		CheckBox mute = info.findViewById(R.id.sns_chat_info_activity_msgNoPromt_switch);
		// Nothing has pinned or muted this chat yet, so both switches start unchecked.
		assertFalse(pin.isChecked());
		assertFalse(mute.isChecked());

		info.findViewById(R.id.sns_chat_info_activity_topBtn).performClick();
		// Pinning is waited for rather than asserted at once, since it may land after the click
		// returns.
		app.runUntil("the chat pinned", () -> imc().getAlarmsProvider().isAlwaysTop(4, bob.uid), 10_000);
		info.findViewById(R.id.sns_chat_info_activity_msgNoPromtBtn).performClick();
		// The preference is read right after the click with no wait, so the test relies on the
		// click writing it at once.
		assertFalse(PreferencesToolkits.isChatMsgToneOpen(main, bob.uid));

		// clearing the history, once confirmed, empties the chat and its row's last message
		info.findViewById(R.id.sns_chat_info_activity_clearMsgHistoryBtn).performClick();
		tapDialog(R.id.fw_alert_dialog_btnPositive);
		app.runUntil("the history cleared", () -> imc().getMessagesProvider().getMessages(main, bob.uid).getDataList().isEmpty(), 10_000);
		app.runUntil("its toast", () -> "聊天记录清空成功！".equals(latestToast()), 10_000);
		// emptyToNull lets the row's last message count as cleared whether it became null or an
		// empty string.
		assertEquals(null, emptyToNull(imc().getAlarmsProvider().getAlarmDto(4, bob.uid).getAlarmContent()));

		info.findViewById(R.id.sns_chat_info_activity_searhMsgHistoryBtn).performClick();
		// Only the search screen opening is checked; no search is run.
		app.runUntil("the history search", () -> app.showing(SearchMsgsDetailActivity.class), 10_000);
	}

	private static IMClientManager imc()
	{
		return MyApplication.getInstance2().getIMClientManager();
	}

	private static String emptyToNull(String s)
	{
		return s == null || s.isEmpty() ? null : s;
	}
}
