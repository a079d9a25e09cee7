package com.renvovan.rbchat.logic.sns_group;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvovan.rbchat.AppHarness;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.OtherUserLink;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.GroupsProvider;
import com.renvovan.rbchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rbchat.logic.main.MainActivity;
import com.renvovan.rbchat.logic.sns_friend.FriendsTesting;
import com.renvovan.rbchat.utils.IntentFactory;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.GroupCalls;
import stubserver.Store;
import stubserver.StubServer;

/**
 * What the tests of the group and group-chat screens share: the server stand-in with alice (the
 * app's user), bob and carol, all friends of alice, the app logged in as alice on its main screen,
 * groups made on the server, the IM links of the other users, and what the screens show.
 */
public abstract class GroupsTesting
{
	protected final AppHarness app = new AppHarness();
	protected final List<OtherUserLink> links = new ArrayList<>();
	protected StubServer server;
	protected Store.User alice, bob, carol;
	protected MainActivity main;

	@Before
	public void startAndLogin() throws Exception
	{
		AppHarness.resetAppState();
		// FileProvider keeps the roots it resolved (in an earlier test's folders) in a static cache
		java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((java.util.Map<?, ?>) roots.get(null)).clear();
		// and the provider the app has resolves by those: a new one is put in its place
		org.robolectric.Robolectric.buildContentProvider(androidx.core.content.FileProvider.class).create(AppHarness.app().getPackageManager()
				.resolveContentProvider(AppHarness.app().getPackageName() + ".fileprovider", android.content.pm.PackageManager.GET_META_DATA));
		shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		server = AppHarness.startServer(serverSettings());
		alice = AppHarness.account(server, "alice", "secret1");
		bob = AppHarness.account(server, "bob", "secret2");
		carol = AppHarness.account(server, "carol", "secret3");
		FriendsTesting.makeFriends(server, alice, bob);
		FriendsTesting.makeFriends(server, alice, carol);
		beforeLogin();
		main = FriendsTesting.login(app, "alice", "secret1");
	}

	/** The server's settings ("key=value") of a test class. */
	protected String[] serverSettings()
	{
		return new String[0];
	}

	/** What a test class sets up on the server before alice logs in. */
	protected void beforeLogin() throws Exception
	{
	}

	@After
	public void stop() throws Exception
	{
		for (OtherUserLink l : links)
			l.close();
		AppHarness.release();
		server.stop();
	}

	/** The IM link of another user, closed after the test. */
	protected OtherUserLink link(Store.User u) throws Exception
	{
		OtherUserLink l = new OtherUserLink(server, u);
		links.add(l);
		return l;
	}

	/** Makes the group of owner and members on the server. */
	protected Store.Group group(Store.User owner, Store.User... members)
	{
		synchronized (server.store)
		{
			List<String> uids = new ArrayList<>();
			for (Store.User m : members)
				uids.add(m.uid);
			return GroupCalls.create(server.store, owner.uid, uids);
		}
	}

	/** Makes the group on the server and waits until the app has it (as after a login, from the server's list). */
	protected GroupEntity groupInApp(Store.User owner, Store.User... members) throws Exception
	{
		Store.Group g = group(owner, members);
		groups().refreshGroupsListSync(AppHarness.app());
		return groups().getGroupInfoByGid(g.gid);
	}

	/** The member uid of group g on the server (null if it is not one), for reading its fields. */
	protected JsonObject member(Store.Group g, Store.User u)
	{
		synchronized (server.store)
		{
			JsonObject m = g.members.get(u.uid);
			return m == null ? null : m.deepCopy();
		}
	}

	protected Store.Group serverGroup(String gid)
	{
		synchronized (server.store)
		{
			return server.store.groups.get(gid);
		}
	}

	protected String serverInfo(String gid, String field)
	{
		synchronized (server.store)
		{
			Store.Group g = server.store.groups.get(gid);
			return g == null || !g.info.has(field) || g.info.get(field).isJsonNull() ? null : g.info.get(field).getAsString();
		}
	}

	public static GroupsProvider groups()
	{
		return MyApplication.getInstance2().getIMClientManager().getGroupsProvider();
	}

	/** Opens an activity of the app and waits until it shows. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T open(Intent intent, Class<T> cls) throws InterruptedException
	{
		app.start(intent);
		app.runUntil(cls.getSimpleName(), () -> app.showing(cls), 10_000);
		return (T) app.current();
	}

	protected GroupInfoActivity openInfo(GroupEntity g) throws InterruptedException
	{
		return open(IntentFactory.createGroupInfoIntent(AppHarness.app(), groups().getGroupInfoByGid(g.getG_id())), GroupInfoActivity.class);
	}

	/** Taps a view and waits until an activity of cls shows. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T tapTo(View v, Class<T> cls) throws InterruptedException
	{
		v.performClick();
		app.runUntil(cls.getSimpleName(), () -> app.showing(cls), 10_000);
		return (T) app.current();
	}

	/**
	 * Hands the result that child finished with to parent's onActivityResult (Robolectric does
	 * not route results between the activities that the harness starts).
	 */
	public static void deliverResult(Activity child, Activity parent, int requestCode) throws Exception
	{
		Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		m.setAccessible(true);
		m.invoke(parent, requestCode, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** The chat of group g, open. */
	protected com.renvovan.rbchat.logic.chat_group.GroupChattingActivity openChat(GroupEntity g) throws InterruptedException
	{
		com.renvovan.rbchat.logic.chat_group.GroupChattingActivity chat = open(IntentFactory.createGroupChatIntent(AppHarness.app(), g.getG_id(), g.getG_name())
				, com.renvovan.rbchat.logic.chat_group.GroupChattingActivity.class);
		app.run(500);
		return chat;
	}

	/** A group message (typeu 44) of from's app to group g, of message type type. */
	protected static JsonObject message(Store.User from, GroupEntity g, int type, String content)
	{
		JsonObject b = new JsonObject();
		b.addProperty("f", from.uid);
		b.addProperty("t", g.getG_id());
		b.addProperty("m", content);
		b.addProperty("ty", type);
		b.addProperty("nickName", from.loginName());
		return b;
	}

	/** Opens the chat's "+" panel and taps the function named by the string nameId. */
	protected void plus(Activity chat, int nameId, int plusButtonId) throws InterruptedException
	{
		chat.findViewById(plusButtonId).performClick();
		app.run(300);
		String name = AppHarness.app().getString(nameId);
		List<android.widget.GridView> grids = new ArrayList<>();
		collect(chat.getWindow().getDecorView(), android.widget.GridView.class, grids);
		for (android.widget.GridView grid : grids)
		{
			for (int i = 0; i < grid.getAdapter().getCount(); i++)
			{
				Object item = grid.getAdapter().getItem(i);
				if (item instanceof com.selsatec.android.widget.SimpleGridView.DefaultElementDTO
						&& name.equals(((com.selsatec.android.widget.SimpleGridView.DefaultElementDTO) item).getName()))
				{
					grid.performItemClick(null, i, i);
					return;
				}
			}
		}
		fail("no \"" + name + "\" in the + panel");
	}

	private static <T extends View> void collect(View v, Class<T> cls, List<T> found)
	{
		if (cls.isInstance(v))
			found.add(cls.cast(v));
		if (v instanceof android.view.ViewGroup)
		{
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				collect(g.getChildAt(i), cls, found);
		}
	}

	/** Taps the content of the chat list's item at position (as a tap on the message). */
	protected static void tapMessage(ListView list, int position)
	{
		list.getAdapter().getView(position, null, list).findViewById(R.id.mv_chatcontent_main_layout).performClick();
	}

	/** The members listed in GroupMemberActivity, once loaded. */
	protected List<GroupMemberEntity> listed(GroupMemberActivity a, int count) throws InterruptedException
	{
		ListView list = a.findViewById(R.id.groupchat_groupmember_list_listView);
		app.runUntil(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count, 10_000);
		List<GroupMemberEntity> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add((GroupMemberEntity) list.getAdapter().getItem(i));
		return rows;
	}

	/** The row of user u in GroupMemberActivity's list, as the list shows it. */
	protected View rowOf(GroupMemberActivity a, Store.User u)
	{
		ListView list = a.findViewById(R.id.groupchat_groupmember_list_listView);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			if (u.uid.equals(((GroupMemberEntity) list.getAdapter().getItem(i)).getUser_uid()))
				return list.getAdapter().getView(i, null, list);
		}
		fail(u.uid + " is not listed");
		return null;
	}

	/** Taps the rows of users in GroupMemberActivity (picking them). */
	protected void pick(GroupMemberActivity a, Store.User... users)
	{
		for (Store.User u : users)
			rowOf(a, u).findViewById(R.id.groupchat_groupmember_list_item_contentLL).performClick();
	}

	/** The uids of the members of group g on the server. */
	protected List<String> serverMembers(String gid)
	{
		synchronized (server.store)
		{
			Store.Group g = server.store.groups.get(gid);
			return g == null ? null : new ArrayList<>(g.members.keySet());
		}
	}

	/** Runs the app until the latest dialog is one of the app's alerts (not a progress dialog). */
	protected void awaitAlert(String what) throws InterruptedException
	{
		app.runUntil(what, () -> FriendsTesting.dialog() != null && FriendsTesting.dialog().findViewById(R.id.fw_alert_dialog_btnPositive) != null, 10_000);
	}

	/** Types text into the EditText of the latest dialog and taps its positive button. */
	protected void answerDialog(int editId, String text)
	{
		((EditText) FriendsTesting.dialog().findViewById(editId)).setText(text);
		FriendsTesting.tapDialog(R.id.fw_alert_dialog_btnPositive);
	}

	/** The next IM packet of typeu that l gets, as JSON, running the app meanwhile (its uploads end on the main thread). */
	protected JsonObject receive(OtherUserLink l, int typeu) throws InterruptedException
	{
		app.runUntil("a packet of typeu " + typeu, () -> !l.received(typeu).isEmpty(), 30_000);
		return next(l, typeu);
	}

	/** The next IM packet of typeu that u's link got, as JSON. */
	protected static JsonObject next(OtherUserLink l, int typeu) throws InterruptedException
	{
		return JsonParser.parseString(l.await(typeu, 10_000)).getAsJsonObject();
	}

	protected static List<String> uids(Store.User... users)
	{
		List<String> l = new ArrayList<>();
		for (Store.User u : users)
			l.add(u.uid);
		return l;
	}

	protected static List<String> sorted(List<String> l)
	{
		String[] a = l.toArray(new String[0]);
		Arrays.sort(a);
		return Arrays.asList(a);
	}
}
