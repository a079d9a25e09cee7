/*
 * Drives FriendChattingActivity end to end under Robolectric, with alice logged in to the app and
 * bob acting through his IM link. Each test opens a chat through the ChatTesting helpers
 * (openChat, send, menu, confirm). bob's side is played either over bobLink or by having the
 * server store a message and deliver it straight to alice. The test then checks both the packets
 * bob received and the chat's message list kept by the messages provider. Delivery and receipts
 * arrive asynchronously, so every wait goes through app.runUntil with a label and a time limit.
 */
package com.renvovan.rbchat.logic.chat_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renvovan.rbchat.AppHarness;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.im.dto.RevokedMeta;
import com.renvovan.rbchat.logic.alarm.model.AlarmDto;
import com.renvovan.rbchat.logic.chat_root.AbstractChattingActivity;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.sns_friend.FriendInfoActivity;
import com.renvovan.rbchat.logic.sns_friend.FriendsTesting;
import com.renvovan.rbchat.utils.IntentFactory;
import com.selsatec.android.ArrayListObservable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The one-to-one chat jobs through FriendChattingActivity, with alice (the app) and bob (his IM
 * link) as friends on the server stand-in: text and emoji, the private chat, quotes, copy, revoke,
 * delete, resend, read receipts, the notification and the unread balloon, the jump to a message.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendChatTest extends ChatTesting
{
	/**
	 * The server settings for every test in this class; here translate_state is set to 1.
	 */
	@Override
	protected String[] serverSettings()
	{
		return new String[]{"setting.translate_state=1"};
	}

	@Test
	public void textAndEmojiAreSentAndReceivedOnceStoredAndTranslated() throws Exception
	{
		// The second argument of openChat is the chat type. It comes back as the packet's cy field
		// and selects the history that messages(bob, type) reads: 0 is the friend chat here, and 3
		// is the private chat used below.
		FriendChattingActivity chat = openChat(bob, 0);
		assertRoomToType(chat, R.id.chatting_list_view_listView, R.id.chatting_list_view_msgEdit);
		send(chat, "Hello bob [/smile]");
		// next(bobLink) takes the next chat packet bob's link received. Its f and t fields carry
		// the sender's and the receiver's uid.
		JsonObject body = next(bobLink);
		assertEquals(alice.uid, body.get("f").getAsString());
		assertEquals(bob.uid, body.get("t").getAsString());
		assertEquals(0, body.get("cy").getAsInt());
		// friend chat text is encrypted for the transport and the server decrypts it (refusing one
		// it can't), so bob gets it plain; only the private chat's stays encrypted
		assertEquals("Hello bob [/smile]", shownText(body.get("m").getAsString()));
		// alice's outgoing copy reaches her list asynchronously, so the test waits for it before
		// checking that the input box was emptied.
		app.runUntil("alice's message in the list", () -> last(bob, 0) != null && last(bob, 0).isOutgoing(), 10_000);
		assertEquals("", ((EditText) chat.findViewById(R.id.chatting_list_view_msgEdit)).getText().toString());

		// the same message delivered twice shows once
		String fp = UUID.randomUUID().toString();
		// Both deliveries share the fingerprint fp, so the second must be dropped. The count below
		// is 2 because alice's own message is already in the list.
		for (int i = 0; i < 2; i++)
			deliverToAlice(fp, 0, jsonText("Hi alice"));
		app.runUntil("bob's message", () -> "Hi alice".equals(shownText(last(bob, 0).getText())), 10_000);
		// This extra second after the first copy shows gives a second copy time to appear, if it
		// were going to.
		app.run(1000);
		assertEquals(2, messages(bob, 0).size());
		assertEquals(bob.uid, last(bob, 0).getSenderId());
		// the first message of the chat carries the time mark
		assertTrue(messages(bob, 0).get(0).isShowTopTime());

		// a text in another language is translated (the translation stand-in answers the same words)
		Message before = last(bob, 0);
		// This content is a JSON object with a language field instead of the jsonText form.
		// getOldText keeps that original, while getText holds what is shown.
		deliverToAlice(UUID.randomUUID().toString(), 0, "{\"language\":\"fr\",\"text\":\"Bonjour\"}");
		app.runUntil("the translated message", () -> last(bob, 0) != before, 10_000);
		Message translated = last(bob, 0);
		assertTrue(translated.getOldText().contains("fr"));
		assertFalse(translated.getText().contains("\"fr\""));
		assertEquals("Bonjour", shownText(translated.getText()));

		// stored: the chat reads back from the database after the memory is cleared
		reloadFromDatabase();
		// Three messages: alice's text, the single copy of bob's repeated message, and the
		// translated one.
		assertEquals(3, messages(bob, 0).size());
		assertEquals("Hello bob [/smile]", shownText(messages(bob, 0).get(0).getText()));
	}

	@Test
	public void aChatLeftBeforeItsMessagesLoadLeavesNoObserver() throws Exception
	{
		// This is the observer count of bob's message list before any chat screen exists. After
		// the screen is destroyed and its late load has run, the count must be back to this
		// number.
		ArrayListObservable<Message> list = MyApplication.getInstance2().getIMClientManager().getMessagesProvider().getMessages(AppHarness.app(), bob.uid);
		int observers = list.countObservers();
		List<Runnable> held = new ArrayList<>();
		// AsyncTask work is collected in held instead of being run, so the activity is set up and
		// destroyed before its message load executes.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<FriendChattingActivity> chat = Robolectric.buildActivity(FriendChattingActivity.class
				, IntentFactory.createChatIntent(AppHarness.app(), bob.uid, false, 0, 0)).setup();
		chat.pause().stop().destroy();
		// Restoring the executor first and then running the held tasks reproduces a load that
		// finishes after the screen is gone.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(Runnable::run);
		app.run(300);
		assertEquals(observers, list.countObservers());
	}

	@Test
	public void anEmptyOrBlankTextIsNotSent() throws Exception
	{
		FriendChattingActivity chat = openChat(bob, 0);
		send(chat, "");
		send(chat, "   ");
		// Waits 1.5 seconds so that any packet caused by the two sends would have reached bob's
		// link by the checks below.
		app.run(1500);
		assertTrue(received(bobLink, 0).isEmpty());
		assertTrue(messages(bob, 0).isEmpty());
	}

	@Test
	public void theChatOpensFromTheConversationListAndFromTheContacts() throws Exception
	{
		// bobSends goes over bob's link, so the message shows up as a row in alice's conversation
		// list on the main screen.
		bobSends("Are you there?");
		RecyclerView alarms = main.findViewById(R.id.main_alarms_list_listView);
		// FriendsTesting.row can return null for a row that is not laid out yet, so the wait needs
		// both the count and a real row.
		app.runUntil("bob's row", () -> alarms.getAdapter().getItemCount() == 1 && FriendsTesting.row(alarms, 0) != null, 20_000);
		FriendsTesting.row(alarms, 0).performClick();
		app.runUntil("the chat", () -> app.showing(FriendChattingActivity.class), 10_000);
		FriendChattingActivity chat = (FriendChattingActivity) app.current();
		assertEquals("bob", ((TextView) chat.findViewById(R.id.chatting_list_view_nickNameView)).getText().toString());
		app.runUntil("the message listed", () -> listOf(chat).getAdapter().getCount() == 1, 10_000);
		// The chat is finished so that the second path, through the contacts tab, starts from the
		// main screen.
		chat.finish();

		RecyclerView users = FriendsTesting.usersOf(FriendsTesting.openContactsTab(app, main));
		app.runUntil("the friends listed", () -> rowWithText(users, "bob") != null, 10_000);
		rowWithText(users, "bob").performClick();
		app.runUntil("bob's profile", () -> app.showing(FriendInfoActivity.class), 10_000);
		FriendInfoActivity info = (FriendInfoActivity) app.current();
		// a friend's profile: its left button opens the friend chat
		info.findViewById(R.id.sns_friend_info_form_temporay_chat_ex_btn).performClick();
		app.runUntil("the chat from the profile", () -> app.showing(FriendChattingActivity.class), 10_000);
		// The IM manager's front chat uid being bob's shows that the profile button opened the
		// chat with the right friend.
		assertEquals(bob.uid, MyApplication.getInstance2().getIMClientManager().getCurrentFrontChattingUserUID());
	}

	@Test
	public void thePrivateChatIsEncryptedAndHasItsOwnHistory() throws Exception
	{
		// Chat type 3 opens the private chat, whose screen shows the simi view.
		FriendChattingActivity chat = openChat(bob, 3);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.simi).getVisibility());
		send(chat, "a secret");
		JsonObject body = next(bobLink);
		assertEquals(3, body.get("cy").getAsInt());
		// The wire text must not contain the plain words. decrypt recovers them to the same JSON
		// text that shownText reads.
		assertFalse(body.get("m").getAsString().contains("a secret"));
		assertEquals("a secret", shownText(decrypt(body.get("m").getAsString())));

		// bob sends message type 0 on chat type 3, with the content encrypted by
		// AWSS3Helper.aesEncrypt; alice's list must show it decrypted.
		bobSends(0, com.renvovan.rbchat.network.http.AWSS3Helper.aesEncrypt(jsonText("my secret too")), 3);
		app.runUntil("bob's private message", () -> messages(bob, 3).size() == 2, 10_000);
		assertEquals("my secret too", shownText(last(bob, 3).getText()));
		// not in the friend chat
		assertTrue(messages(bob, 0).isEmpty());

		// a private message is revoked in the private chat's own history too
		Message secret = messages(bob, 3).get(0);
		// The revoke entry is used only after the server's receipt, seen as send status 1, the
		// same precondition as in the next test.
		app.runUntil("the server's receipt", () -> secret.getSendStatus() == 1, 10_000);
		menu(chat, secret, R.string.abstract_chat_message_popmenu_revoke);
		JsonObject revoke = next(bobLink);
		// The revoke goes out as a ty 91 packet that keeps the private chat's cy of 3.
		assertEquals(91, revoke.get("ty").getAsInt());
		assertEquals(3, revoke.get("cy").getAsInt());
		app.runUntil("the secret revoked", () -> secret.getMsgType() == 91, 10_000);

		reloadFromDatabase();
		// After the reload, the private history still holds both messages, the first one now of
		// type 91, and the friend chat's history is still empty.
		assertEquals(2, messages(bob, 3).size());
		assertEquals(91, messages(bob, 3).get(0).getMsgType());
		assertEquals("my secret too", shownText(messages(bob, 3).get(1).getText()));
		assertTrue(messages(bob, 0).isEmpty());
	}

	@Test
	public void aReplyQuotesTheMessageAndCopyTakesItsText() throws Exception
	{
		FriendChattingActivity chat = openChat(bob, 0);
		bobSends("What time is it?");
		app.runUntil("bob's message", () -> last(bob, 0) != null, 10_000);
		Message question = last(bob, 0);

		// The copy entry puts the message's shown text on the system clipboard, not its stored
		// JSON.
		menu(chat, question, R.string.abstract_chat_message_popmenu_copy);
		ClipboardManager clipboard = (ClipboardManager) AppHarness.app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("What time is it?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// The reply entry shows the quote bar above the input, with its text starting with the
		// sender's nickname.
		menu(chat, question, R.string.sns_friend_strange_message_form_reply);
		TextView quoteBar = chat.findViewById(R.id.chatting_quote4input_bar_contentView);
		assertEquals(View.VISIBLE, ((View) quoteBar.getParent()).getVisibility());
		assertTrue(quoteBar.getText().toString().startsWith("bob: "));
		send(chat, "Noon");
		JsonObject body = next(bobLink);
		// The reply carries the quoted message's fingerprint, its sender's uid and its stored text
		// (getText, the JSON form), not the shown text.
		assertEquals(question.getFingerPrintOfProtocal(), body.get("quote_fp").getAsString());
		assertEquals(bob.uid, body.get("quote_sender_uid").getAsString());
		assertEquals(question.getText(), body.get("quote_content").getAsString());
		// the quote is used once
		assertEquals(View.GONE, ((View) quoteBar.getParent()).getVisibility());
		// After one reply the next send has no quote: quote_fp is either missing or a JSON null.
		send(chat, "Any more?");
		JsonObject unquoted = next(bobLink);
		assertTrue(!unquoted.has("quote_fp") || unquoted.get("quote_fp").isJsonNull());
	}

	@Test
	public void aMessageIsRevokedWithinTwoMinutesOnBothSidesAndAfterAReload() throws Exception
	{
		FriendChattingActivity chat = openChat(bob, 0);
		send(chat, "oops");
		next(bobLink);
		app.runUntil("alice's message", () -> last(bob, 0) != null, 10_000);
		Message mine = last(bob, 0);
		// a message can be revoked once the server has it
		app.runUntil("the server's receipt", () -> mine.getSendStatus() == 1, 10_000);

		menu(chat, mine, R.string.abstract_chat_message_popmenu_revoke);
		JsonObject revoke = next(bobLink);
		assertEquals(91, revoke.get("ty").getAsInt());
		// The ty 91 packet's m is a RevokedMeta JSON, and its fingerprint names the message being
		// revoked.
		assertEquals(mine.getFingerPrintOfProtocal(), RevokedMeta.fromJSON(revoke.get("m").getAsString()).getFpForMessage());
		app.runUntil("alice's message revoked", () -> mine.getMsgType() == 91, 10_000);
		reloadFromDatabase();
		// A revoked message keeps the RevokedMeta as its text after the reload, with the uid of
		// the user who revoked it.
		Message reloaded = last(bob, 0);
		assertEquals(91, reloaded.getMsgType());
		assertEquals(alice.uid, RevokedMeta.fromJSON(reloaded.getText()).getUid());

		// bob revokes his own message
		bobSends("typo");
		app.runUntil("bob's message", () -> messages(bob, 0).size() == 2, 10_000);
		Message bobs = last(bob, 0);
		// bob revokes with a type 91 message on chat type 0. It carries a RevokedMeta with his
		// uid, his nickname and the fingerprint of the message to revoke.
		bobSends(91, new Gson().toJson(new RevokedMeta(bob.uid, "bob", bobs.getFingerPrintOfProtocal())), 0);
		app.runUntil("bob's message revoked", () -> bobs.getMsgType() == 91, 10_000);
		reloadFromDatabase();
		assertEquals(91, last(bob, 0).getMsgType());
		assertEquals(bob.uid, RevokedMeta.fromJSON(last(bob, 0).getText()).getUid());
	}

	@Test
	public void aMessageOlderThanTwoMinutesCannotBeRevoked() throws Exception
	{
		FriendChattingActivity chat = openChat(bob, 0);
		send(chat, "old news");
		app.runUntil("alice's message", () -> last(bob, 0) != null && last(bob, 0).getSendStatus() == 1, 10_000);
		Message mine = last(bob, 0);
		// menuItems opens the message's pop-up and lists its entries. The pop-up is dismissed
		// before the menu is opened again below.
		String revoke = AppHarness.app().getString(R.string.abstract_chat_message_popmenu_revoke);
		assertTrue(menuItems(chat, mine).contains(revoke));
		latestPopup().dismiss();

		// Backdating by 120000 ms, two minutes, makes messageIsNotTimeoutForRevoke return false,
		// and the menu then leaves out the revoke entry.
		mine.setDate(System.currentTimeMillis() - 120_000);
		assertFalse(AbstractChattingActivity.messageIsNotTimeoutForRevoke(mine));
		assertFalse(menuItems(chat, mine).contains(revoke));
	}

	@Test
	public void aMessageIsDeletedLocallyAfterConfirming() throws Exception
	{
		FriendChattingActivity chat = openChat(bob, 0);
		bobSends("first");
		app.runUntil("bob's message", () -> messages(bob, 0).size() == 1, 10_000);
		bobSends("second");
		app.runUntil("bob's second message", () -> messages(bob, 0).size() == 2, 10_000);
		Message second = last(bob, 0);

		// Delete waits for a confirmation. Once confirm() accepts it, both the list and the
		// database keep only the first message.
		menu(chat, second, R.string.abstract_chat_message_popmenu_delete);
		confirm();
		assertEquals(1, messages(bob, 0).size());
		assertEquals("first", shownText(last(bob, 0).getText()));
		reloadFromDatabase();
		assertEquals(1, messages(bob, 0).size());
		// the conversation list shows the message left
		AlarmDto row = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getAlarmDto(4, bob.uid);
		assertEquals("first", row.getAlarmContent());
	}

	@Test
	public void aFailedMessageIsResentAfterConfirming() throws Exception
	{
		FriendChattingActivity chat = openChat(bob, 0);
		// a plain text (not the JSON form that the chat screens send) is resent too
		Message failed = com.renvovan.rbchat.logic.chat_root.model.MessageExt.createChatMsgEntity_OUTGO_TEXT("lost on the way", UUID.randomUUID().toString());
		// Send status 2 marks the message as failed, which makes its row show the
		// mv_chat_send_faild view.
		failed.setSendStatus(2);
		// putMessage adds the message to bob's list without sending it, and the 300 ms run lets
		// the list bind its row.
		MyApplication.getInstance2().getIMClientManager().getMessagesProvider().putMessage(chat, bob.uid, failed);
		app.run(300);

		View faild = rowOf(chat, failed).findViewById(R.id.mv_chat_send_faild);
		assertEquals(View.VISIBLE, faild.getVisibility());
		// Clicking the failed mark and then confirming sends the message again, and bob receives
		// the same words.
		faild.performClick();
		confirm();
		JsonObject body = next(bobLink);
		assertEquals("lost on the way", shownText(body.get("m").getAsString()));
	}

	@Test
	public void openingAChatSendsAReadReceiptAndOneReceivedIsNoMessage() throws Exception
	{
		openChat(bob, 0);
		// The receipt is a ty 92 packet whose m is a time in milliseconds; the check allows up to
		// a minute from the test's clock.
		JsonObject receipt = next(bobLink, 3);
		assertEquals(92, receipt.get("ty").getAsInt());
		assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(receipt.get("m").getAsString())) < 60_000);

		// bob's own ty 92 receipt must not become a message: after his next text the list holds
		// that text alone.
		bobSends(92, String.valueOf(System.currentTimeMillis()), 0);
		bobSends("after the receipt");
		app.runUntil("bob's message", () -> !messages(bob, 0).isEmpty(), 10_000);
		assertEquals(1, messages(bob, 0).size());
	}

	@Test
	public void aMessageOfAChatNotOnScreenRaisesANotificationAndTheBalloonCountsWhileScrolledUp() throws Exception
	{
		// With carol's chat on screen, bob's message belongs to a chat that is not shown. It
		// raises one notification and a count of "1" on bob's conversation row.
		openChat(carol, 0);
		bobSends("ping");
		app.runUntil("bob's message", () -> messages(bob, 0).size() == 1, 10_000);
		NotificationManager nm = (NotificationManager) AppHarness.app().getSystemService(Context.NOTIFICATION_SERVICE);
		app.runUntil("the notification", () -> shadowOf(nm).getAllNotifications().size() == 1, 10_000);
		assertEquals("1", MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getAlarmDto(4, bob.uid).getFlagNum());

		FriendChattingActivity chat = openChat(bob, 0);
		for (int i = 0; i < 30; i++)
			deliverToAlice(UUID.randomUUID().toString(), 0, jsonText("line " + i));
		// The thirty lines plus the earlier ping make 31 messages. setSelection(0) then scrolls to
		// the top of the list.
		app.runUntil("bob's lines", () -> messages(bob, 0).size() == 31, 20_000);
		TextView balloon = chat.findViewById(R.id.chatting_list_view_unreadBallonBtn);
		listOf(chat).setSelection(0);
		app.run(500);
		assertEquals(View.GONE, balloon.getVisibility());
		// A message arriving while the list is scrolled up shows the balloon with a count of 1.
		// Clicking the balloon hides it again.
		deliverToAlice(UUID.randomUUID().toString(), 0, jsonText("new one"));
		app.runUntil("the balloon", () -> balloon.getVisibility() == View.VISIBLE, 10_000);
		assertEquals(AppHarness.app().getString(R.string.chat_unread_ballon, 1), balloon.getText().toString());
		balloon.performClick();
		app.run(300);
		assertEquals(View.GONE, balloon.getVisibility());
	}

	@Test
	public void aSearchedMessageIsJumpedToAndHighlighted() throws Exception
	{
		for (int i = 0; i < 20; i++)
			deliverToAlice(UUID.randomUUID().toString(), 0, jsonText("line " + i));
		app.runUntil("bob's lines", () -> messages(bob, 0).size() == 20, 20_000);
		Message wanted = messages(bob, 0).get(3);

		android.content.Intent intent = IntentFactory.createChatIntent(AppHarness.app(), bob.uid, false, 0, 0);
		// The intent carries the fourth message's fingerprint under
		// INTENT_KEY_HIGHLIGHT_ONECE_MSG$FINGERPRINT. The chat must flag exactly that one message
		// for a single highlight.
		intent.putExtra(AbstractChattingActivity.INTENT_KEY_HIGHLIGHT_ONECE_MSG$FINGERPRINT, wanted.getFingerPrintOfProtocal());
		FriendChattingActivity chat = open(intent, FriendChattingActivity.class);
		app.runUntil("the highlight", wanted::isHighlightOnce, 10_000);
		assertEquals(1, messages(bob, 0).stream().filter(Message::isHighlightOnce).count());
	}

	/** A chat message of bob to alice, delivered by the server with the fingerprint fp. */
	private void deliverToAlice(String fp, int ty, String content)
	{
		// Builds bob's friend chat body to alice with the given content and message type ty.
		String body = new Gson().toJson(com.renvovan.rbchat.im.dto.MsgBody4Friend.constructFriendChatMsgBody(bob.uid, alice.uid, content, ty));
		// The message is added to the store under fp and handed to delivery while the store's lock
		// is held, so the two steps are not interleaved with other store users.
		synchronized (server.store)
		{
			server.im.deliver(server.store.addMessage(fp, bob.uid, alice.uid, 3, body), alice.uid, fp, 3);
		}
	}

	/**
	 * Returns the first row of list whose collected texts include text exactly, or null if no row
	 * does. Rows that FriendsTesting.row returns as null are skipped.
	 */
	private static View rowWithText(RecyclerView list, String text)
	{
		for (int i = 0; i < list.getAdapter().getItemCount(); i++)
		{
			View row = FriendsTesting.row(list, i);
			if (row != null)
			{
				java.util.List<String> texts = new java.util.ArrayList<>();
				AppHarness.collectTexts(row, texts);
				if (texts.contains(text))
					return row;
			}
		}
		return null;
	}
}
