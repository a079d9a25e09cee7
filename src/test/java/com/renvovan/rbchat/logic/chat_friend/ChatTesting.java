package com.renvovan.rbchat.logic.chat_friend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvovan.lan.activity.HistoryActivity;
import com.renvovan.rbchat.AppHarness;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.OtherUserLink;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.im.dto.MsgBody4Friend;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.main.MainActivity;
import com.renvovan.rbchat.logic.sns_friend.FriendsTesting;
import com.renvovan.rbchat.network.http.AWSS3Helper;
import com.renvovan.rbchat.utils.IntentFactory;

import com.renvovan.rbchat.sqlite.ChatHistoryTable;
import com.renvovan.rbchat.sqlite.GroupChatHistoryTable;
import com.renvovan.rbchat.sqlite.MyDataBase;
import com.renvovan.rbchat.sqlite.PrivateChatHistoryTable;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.Store;
import stubserver.StubServer;

/**
 * What the tests of the one-to-one chat share: the server stand-in with alice (the app's user) and
 * her friends bob and carol, the app logged in as alice on its main screen, bob's IM link (his app),
 * and what the chat screens show and store.
 */
public abstract class ChatTesting
{
	protected final AppHarness app = new AppHarness();
	protected StubServer server;
	protected Store.User alice, bob, carol;
	protected MainActivity main;
	protected OtherUserLink bobLink;

	@Before
	public void startAndLogin() throws Exception
	{
		AppHarness.resetAppState();
		forgetDatabases();
		shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO
				, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO
				, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
		server = AppHarness.startServer(serverSettings());
		alice = AppHarness.account(server, "alice", "secret1");
		bob = AppHarness.account(server, "bob", "secret2");
		carol = AppHarness.account(server, "carol", "secret3");
		FriendsTesting.makeFriends(server, alice, bob);
		FriendsTesting.makeFriends(server, alice, carol);
		bobLink = new OtherUserLink(server, bob);
		main = FriendsTesting.login(app, "alice", "secret1");
		app.runUntil("the roster", () -> FriendsTesting.roster().isUserInRoster2(bob.uid), 20_000);
	}

	/**
	 * Drops the app's database singletons, as a new process starts without them (Robolectric keeps
	 * static fields between tests, and each test has a new app data folder).
	 */
	protected static void forgetDatabases() throws Exception
	{
		for (Class<?> c : new Class<?>[]{ChatHistoryTable.class, PrivateChatHistoryTable.class, GroupChatHistoryTable.class, MyDataBase.class})
		{
			for (Field f : c.getDeclaredFields())
			{
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == c)
				{
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	/** The server stand-in's settings of a test class. */
	protected String[] serverSettings()
	{
		return new String[0];
	}

	@After
	public void stop() throws Exception
	{
		if (bobLink != null)
			bobLink.close();
		AppHarness.release();
		if (server != null)
			server.stop();
	}

	/** Opens the chat with a friend (chatType 0, or 3 for the private chat) and waits for its messages. */
	protected FriendChattingActivity openChat(Store.User friend, int chatType) throws InterruptedException
	{
		return open(IntentFactory.createChatIntent(AppHarness.app(), friend.uid, false, 0, chatType), FriendChattingActivity.class);
	}

	@SuppressWarnings("unchecked")
	protected <T extends Activity> T open(Intent intent, Class<T> cls) throws InterruptedException
	{
		app.start(intent);
		app.runUntil(cls.getSimpleName(), () -> app.showing(cls), 10_000);
		app.run(300);
		return (T) app.current();
	}

	/**
	 * A chat freshly opened: its message list has the room above the input bar, and the input keeps
	 * room to type in.
	 */
	public static void assertRoomToType(Activity chat, int listId, int inputId)
	{
		View list = chat.findViewById(listId), input = chat.findViewById(inputId);
		int screen = chat.getWindow().getDecorView().getHeight();
		assertTrue("message list " + list.getHeight() + " of " + screen, list.getHeight() > screen / 3);
		assertTrue("input " + input.getWidth(), input.getWidth() > chat.getWindow().getDecorView().getWidth() / 4);
	}

	/** Types text in the chat's input and taps send. */
	protected void send(Activity chat, String text) throws InterruptedException
	{
		((EditText) chat.findViewById(R.id.chatting_list_view_msgEdit)).setText(text);
		chat.findViewById(R.id.chatting_list_view_sendBtn).performClick();
		app.run(300);
	}

	/** The next chat message (typeu 3) bob's app receives, read receipts (92) left out; its body as JSON. */
	protected JsonObject next(OtherUserLink link) throws InterruptedException
	{
		app.runUntil("a chat message to another user", () -> link.received(3).stream()
				.anyMatch(d -> JsonParser.parseString(d).getAsJsonObject().get("ty").getAsInt() != 92), 20_000);
		while (true)
		{
			JsonObject body = JsonParser.parseString(link.await(3, 1000)).getAsJsonObject();
			if (body.get("ty").getAsInt() != 92)
				return body;
		}
	}

	/** The next packet of typeu another user's app receives (the app runs meanwhile), its data as JSON. */
	protected JsonObject next(OtherUserLink link, int typeu) throws InterruptedException
	{
		app.runUntil("a packet of typeu " + typeu, () -> !link.received(typeu).isEmpty(), 20_000);
		return JsonParser.parseString(link.await(typeu, 1000)).getAsJsonObject();
	}

	/** The chat messages (typeu 3) of type ty that bob's app has received and not taken yet. */
	protected List<JsonObject> received(OtherUserLink link, int ty)
	{
		List<JsonObject> found = new ArrayList<>();
		for (String data : link.received(3))
		{
			JsonObject body = JsonParser.parseString(data).getAsJsonObject();
			if (body.get("ty").getAsInt() == ty)
				found.add(body);
		}
		return found;
	}

	/** A chat message of bob's app to alice (typeu 3), text as the app wraps and encrypts it. */
	protected void bobSends(String text) throws Exception
	{
		bobSends(0, AWSS3Helper.aesEncrypt(jsonText(text)), 0);
	}

	protected void bobSends(int msgType, String content, int cy) throws Exception
	{
		MsgBody4Friend body = MsgBody4Friend.constructFriendChatMsgBody(bob.uid, alice.uid, content, msgType);
		body.setCy(cy);
		bobLink.send(3, alice.uid, body);
	}

	/** A text as the chat screens send it: JSON of its language and text. */
	protected static String jsonText(String text)
	{
		Map<String, String> m = new HashMap<>();
		m.put("language", "en");
		m.put("text", text);
		return new Gson().toJson(m);
	}

	/** The text of a message as shown: the "text" of its JSON. */
	protected static String shownText(String content)
	{
		try
		{
			Map<?, ?> m = new Gson().fromJson(content, Map.class);
			if (m != null && m.get("text") != null)
				return (String) m.get("text");
		}
		catch (Exception e)
		{
			// plain text
		}
		return content;
	}

	/** The messages of the chat with friend, as the chat screen holds them. */
	protected static List<Message> messages(Store.User friend, int chatType)
	{
		return new ArrayList<>((chatType == 3
				? MyApplication.getInstance2().getIMClientManager().getPrivateMessagesProvider()
				: MyApplication.getInstance2().getIMClientManager().getMessagesProvider())
				.getMessages(AppHarness.app(), friend.uid).getDataList());
	}

	protected static Message last(Store.User friend, int chatType)
	{
		List<Message> m = messages(friend, chatType);
		return m.isEmpty() ? null : m.get(m.size() - 1);
	}

	protected static ListView listOf(Activity chat)
	{
		return chat.findViewById(R.id.chatting_list_view_listView);
	}

	/** Long-presses a message of the chat's list and taps the item of its menu labelled with stringId. */
	protected void menu(Activity chat, Message m, int stringId) throws InterruptedException
	{
		assertTrue("no menu item " + AppHarness.app().getString(stringId), menuItems(chat, m).contains(AppHarness.app().getString(stringId)));
		LinearLayout items = (LinearLayout) latestPopup().getContentView();
		for (int i = 0; i < items.getChildCount(); i++)
		{
			if (((TextView) items.getChildAt(i)).getText().toString().equals(AppHarness.app().getString(stringId)))
			{
				items.getChildAt(i).performClick();
				break;
			}
		}
		app.run(300);
	}

	/** Long-presses a message of the chat's list; the items of the menu it shows. */
	protected List<String> menuItems(Activity chat, Message m) throws InterruptedException
	{
		ListView list = listOf(chat);
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			if (list.getAdapter().getItem(i) == m)
				position = i;
		}
		assertTrue("the message is not listed", position >= 0);
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		app.run(200);
		List<String> labels = new ArrayList<>();
		LinearLayout items = (LinearLayout) latestPopup().getContentView();
		for (int i = 0; i < items.getChildCount(); i++)
			labels.add(((TextView) items.getChildAt(i)).getText().toString());
		return labels;
	}

	protected static PopupWindow latestPopup()
	{
		return shadowOf(AppHarness.app()).getLatestPopupWindow();
	}

	/** The row view of a message in the chat's list. */
	protected static View rowOf(Activity chat, Message m)
	{
		ListView list = listOf(chat);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			if (list.getAdapter().getItem(i) == m)
				return list.getAdapter().getView(i, null, list);
		}
		throw new AssertionError("the message is not listed");
	}

	/** Taps the positive button of the latest dialog of the app's AlertDialog. */
	protected void confirm() throws InterruptedException
	{
		FriendsTesting.tapDialog(R.id.fw_alert_dialog_btnPositive);
		app.run(300);
	}

	/** Forgets the chats held in memory, so that the next read loads them from the database. */
	protected static void reloadFromDatabase()
	{
		MyApplication.getInstance2().getIMClientManager().getMessagesProvider().removeAllMessage();
		MyApplication.getInstance2().getIMClientManager().getPrivateMessagesProvider().removeAllMessage();
	}

	/** The messages listed on the chat files screen's media tab (media) or file tab, in their order. */
	@SuppressWarnings("unchecked")
	public static List<Message> historyTab(HistoryActivity history, boolean media)
	{
		ViewPager pages = history.findViewById(R.id.vpMain);
		for (int i = 0; i < pages.getChildCount(); i++)
		{
			RecyclerView page = (RecyclerView) pages.getChildAt(i);
			if (page.getLayoutManager() instanceof GridLayoutManager == media)
				return ((BaseQuickAdapter<Message, ?>) page.getAdapter()).getData();
		}
		throw new AssertionError("no such tab");
	}

	/** The text that AES-encrypted private chat text decrypts to. */
	protected static String decrypt(String cipher) throws Exception
	{
		return AWSS3Helper.aesDecrypt(cipher);
	}
}
