/*
 * Drives a temporary chat end to end against the stub server, with dave's side played through his
 * IM link. Alice's sent text is read as JSON off dave's link, and dave's answer is pushed back and
 * awaited in the app's message store. The friend request is confirmed in the app, dave's agreement
 * is pushed back, and the roster is polled. After that, sending from the same screen must hand
 * over to the friend chat. Each step waits on the previous one, so the order cannot change.
 */
package com.renvovan.rbchat.logic.chat_guest;

import static com.renvovan.rbchat.logic.sns_friend.FriendsTesting.dialog;
import static com.renvovan.rbchat.logic.sns_friend.FriendsTesting.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvovan.rbchat.AppHarness;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.OtherUserLink;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_friend.ChatTesting;
import com.renvovan.rbchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.sns_friend.FriendsTesting;
import com.renvovan.rbchat.logic.sns_group.GroupsTesting;
import com.renvovan.rbchat.utils.IntentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.Store;

/**
 * A temporary chat of alice (the app) with dave, a stranger (his IM link): messages both ways, a
 * friend request from the chat, and once they are friends the chat turns into a friend chat.
 */
@RunWith(RobolectricTestRunner.class)
public class TempChatTest extends GroupsTesting
{
	@Test
	public void aStrangerIsChattedWithAddedAndThenChattedWithAsAFriend() throws Exception
	{
		// Only the server account is created for dave; alice is already set up by the inherited
		// group fixtures, and dave is not her friend.
		Store.User dave = AppHarness.account(server, "dave", "secret4");
		OtherUserLink daveLink = link(dave);
		TempChattingActivity chat = open(IntentFactory.createTempChatIntent(AppHarness.app(), dave.uid, "dave"), TempChattingActivity.class);
		// Gives the chat screen time to load before checking that it is ready for typing.
		app.run(300);
		ChatTesting.assertRoomToType(chat, R.id.temp_chatting_list_view_listView, R.id.temp_chatting_list_view_msgEdit);

		EditText input = chat.findViewById(R.id.temp_chatting_list_view_msgEdit);
		input.setText("hello dave");
		chat.findViewById(R.id.temp_chatting_list_view_sendBtn).performClick();
		// Waits up to 10 s for a packet of type 43 on dave's link; "f" carries the sender's uid
		// and "m" contains the typed text.
		JsonObject got = JsonParser.parseString(daveLink.await(43, 10_000)).getAsJsonObject();
		assertEquals(alice.uid, got.get("f").getAsString());
		assertTrue(got.get("m").getAsString().contains("hello dave"));
		// The input clears only after the send has gone through, so the next step does not race
		// the send.
		app.runUntil("the input cleared", () -> input.getText().length() == 0, 10_000);

		// Dave's answer as a packet of type 42: sender, receiver, text, "ty" 0 and his nickname.
		JsonObject answer = new JsonObject();
		answer.addProperty("f", dave.uid);
		answer.addProperty("t", alice.uid);
		answer.addProperty("m", "hi alice");
		answer.addProperty("ty", 0);
		answer.addProperty("nickName", "dave");
		daveLink.send(42, answer);
		// Done only when the newest message stored for dave's uid is incoming and holds his text;
		// an outgoing message last, or an empty list, keeps it waiting.
		app.runUntil("dave's answer", () -> {
			List<Message> l = MyApplication.getInstance2().getIMClientManager().getMessagesProvider().getMessages(AppHarness.app(), dave.uid).getDataList();
			return !l.isEmpty() && !l.get(l.size() - 1).isOutgoing() && l.get(l.size() - 1).getText().contains("hi alice");
		}, 10_000);

		// the friend request from the chat reaches dave; he agrees
		chat.findViewById(R.id.temp_chatting_list_view_hint_addFriendBtn).performClick();
		// Once the form's positive button is tapped, a packet of type 7 must reach dave's link.
		awaitAlert("the request form");
		tapDialog(R.id.fw_alert_dialog_btnPositive);
		daveLink.await(7, 10_000);
		// Dave's agreement as a packet of type 8, naming him as the local user and alice as the
		// one who asked.
		JsonObject agree = new JsonObject();
		agree.addProperty("localUserUid", dave.uid);
		agree.addProperty("srcUserUid", alice.uid);
		agree.addProperty("localUserNickName", "dave");
		daveLink.send(8, agree);
		// Being in the roster is what later makes sending from the temporary chat ask to switch.
		app.runUntil("dave a friend", () -> FriendsTesting.roster().isUserInRoster2(dave.uid), 10_000);

		// now sending asks to go to the friend chat
		input.setText("again");
		// Sending now shows a question instead of sending; confirming it opens the friend chat and
		// finishes this screen.
		chat.findViewById(R.id.temp_chatting_list_view_sendBtn).performClick();
		awaitAlert("the question");
		tapDialog(R.id.fw_alert_dialog_btnPositive);
		app.runUntil("the friend chat", () -> app.showing(FriendChattingActivity.class), 10_000);
		assertTrue(chat.isFinishing());
	}
}
