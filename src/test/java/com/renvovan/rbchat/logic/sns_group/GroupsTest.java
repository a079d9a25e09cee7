package com.renvovan.rbchat.logic.sns_group;

import static com.renvovan.rbchat.logic.chat_friend.ChatTesting.historyTab;
import static com.renvovan.rbchat.logic.sns_friend.FriendsTesting.dialog;
import static com.renvovan.rbchat.logic.sns_friend.FriendsTesting.latestToast;
import static com.renvovan.rbchat.logic.sns_friend.FriendsTesting.row;
import static com.renvovan.rbchat.logic.sns_friend.FriendsTesting.tapDialog;
import static com.renvovan.rbchat.logic.sns_friend.FriendsTesting.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renvovan.lan.activity.HistoryActivity;
import com.renvovan.lan.activity.TeamMemberActivity;
import com.renvovan.rbchat.AccountTesting;
import com.renvovan.rbchat.AppHarness;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.OtherUserLink;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rbchat.logic.chat_group.GroupChattingActivity;
import com.renvovan.rbchat.logic.chat_root.model.FileMeta;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.qrcode.QRCodeGenerateActivity;
import com.renvovan.rbchat.utils.IntentFactory;
import com.renvovan.rbchat.utils.PreferencesToolkits;
import com.selsatec.android.widget.SearchInputView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import stubserver.Store;

/**
 * The group jobs through the app's screens, with alice (the app) and bob and carol (their IM links)
 * on one server stand-in: the groups list and creating a group, members with their marks,
 * inviting, removing, quitting, transferring, dismissing, renaming, the notice and one's nickname,
 * the local switches, the QR code and joining, managers and mutes.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest extends GroupsTesting
{
	@Test
	public void aGroupIsCreatedFromFriendsAndListed() throws Exception
	{
		// Bob's link exists before the group is made, so the notice sent to him on creation can be
		// read from it later.
		OtherUserLink bobLink = link(bob);
		GroupsActivity list = open(IntentFactory.createGroupsIntent(AppHarness.app(), false), GroupsActivity.class);
		View add = list.findViewById(R.id.groupchat_groups_list_view_addGroupLL);
		// The add row is waited for rather than clicked at once; it only counts as shown after the
		// screen has laid out its empty list.
		app.runUntil("the empty list", add::isShown, 10_000);
		GroupMemberActivity pickFriends = tapTo(add, GroupMemberActivity.class);
		// The picker offers alice's two friends, bob and carol. Both sides are sorted, so the row
		// order does not matter.
		assertEquals(sorted(uids(bob, carol)), sorted(uidsOf(listed(pickFriends, 2))));

		// OK with nobody picked is refused
		View ok = pickFriends.findViewById(com.white.sugar.im.R.id.btnOk);
		// Nothing is picked yet, so the tap must end in the select_friends toast and leave alice
		// owning no group on the server.
		ok.performClick();
		assertEquals(AppHarness.app().getString(R.string.select_friends), latestToast());
		assertTrue(serverGroupsOf(alice).isEmpty());

		pick(pickFriends, bob);
		// a search that hides bob leaves him picked
		((SearchInputView) pickFriends.findViewById(R.id.search_input_toolbar_search_input_view)).setKeyword("carol");
		// The keyword "carol" filters bob's row out of view. The group made on this tap must still
		// hold alice and bob, which shows the pick outlives the filter.
		ok.performClick();
		app.runUntil("the new group's chat", () -> app.showing(GroupChattingActivity.class), 10_000);
		// serverGroupsOf filters by owner uid, so exactly one hit means the single tap made
		// exactly one group.
		List<Store.Group> made = serverGroupsOf(alice);
		assertEquals(1, made.size());
		assertEquals(sorted(uids(alice, bob)), sorted(serverMembers(made.get(0).gid)));
		// bob is told he is in it; the group is in alice's list, shown in the groups screen
		assertEquals(made.get(0).gid, next(bobLink, 46).get("g_id").getAsString());
		// The server can be updated before the app's cache, so the test waits for the gid to show
		// up locally before it reads the list screen.
		app.runUntil("the group in the app", () -> groups().getGroupInfoByGid(made.get(0).gid) != null, 10_000);
		// The picker's result reaches the groups screen with request code 1016, the way the
		// framework would hand it back. The chat on top is then closed so the list is current
		// again.
		deliverResult(pickFriends, list, 1016);
		app.current().finish();
		RecyclerView rows = list.findViewById(R.id.groupchat_groups_list_listView);
		app.runUntil("the group's row", () -> row(rows, 0) != null, 10_000);
		// With no name given, the row shows the members' names joined, here "bob, alice".
		assertEquals("bob, alice", text(row(rows, 0), R.id.groupchat_groups_list_item_nameView));
		assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.groupchat_groups_list_item_ownerView).getVisibility());
		// The tap goes to the row's content layout, not the row itself, and leads back into the
		// group's chat.
		row(rows, 0).findViewById(R.id.groupchat_groups_list_item_contentLL).performClick();
		app.runUntil("the group's chat", () -> app.showing(GroupChattingActivity.class), 10_000);
	}

	@Test
	public void membersAreShownWithOwnerAndManagerMarks() throws Exception
	{
		// Bob owns this group, as the owner flag on his row shows; alice is a plain member.
		GroupEntity g = groupInApp(bob, alice, carol);
		// Carol's manager flag is written into the store before the info screen opens, so the
		// member list is loaded with it already set.
		setManager(g.getG_id(), carol);
		GroupInfoActivity info = openInfo(g);
		GroupMemberActivity members = tapTo(info.findViewById(R.id.groupchat_groupinfo_membersBtn), GroupMemberActivity.class);
		listed(members, 3);
		assertEquals(View.VISIBLE, rowOf(members, bob).findViewById(R.id.groupchat_groupmember_list_item_ownerFlagView).getVisibility());
		assertEquals(View.GONE, rowOf(members, bob).findViewById(R.id.tvManager).getVisibility());
		assertEquals(View.VISIBLE, rowOf(members, carol).findViewById(R.id.tvManager).getVisibility());
		// Alice's own row carries the myself flag but no owner flag, since she is not the owner
		// here.
		assertEquals(View.VISIBLE, rowOf(members, alice).findViewById(R.id.groupchat_groupmember_list_item_myselfFlagView).getVisibility());
		assertEquals(View.GONE, rowOf(members, alice).findViewById(R.id.groupchat_groupmember_list_item_ownerFlagView).getVisibility());
		// a plain member only looks: no check boxes
		assertEquals(View.GONE, rowOf(members, carol).findViewById(R.id.groupchat_groupmember_list_item_selectCb).getVisibility());
	}

	@Test
	public void friendsAreInvitedAndMembersRemoved() throws Exception
	{
		// Both links are opened first: carol's receives the invitation, and both receive notices
		// of the later removal.
		OtherUserLink bobLink = link(bob), carolLink = link(carol);
		GroupEntity g = groupInApp(alice, bob);
		GroupInfoActivity info = openInfo(g);

		// invite: the friends not yet in the group are offered
		GroupMemberActivity invite = tapTo(info.findViewById(R.id.groupchat_groupinfo_inviteBtn), GroupMemberActivity.class);
		// Bob is already a member, so carol is the only friend offered.
		assertEquals(uids(carol), uidsOf(listed(invite, 1)));
		pick(invite, carol);
		invite.findViewById(com.white.sugar.im.R.id.btnOk).performClick();
		app.runUntil("the invitation", () -> invite.isFinishing(), 10_000);
		// Request code 1009 hands the picker's result back to the info screen, which then shows
		// the new count.
		deliverResult(invite, info, 1009);
		assertEquals(sorted(uids(alice, bob, carol)), sorted(serverMembers(g.getG_id())));
		assertEquals(g.getG_id(), next(carolLink, 46).get("g_id").getAsString());
		// Every non-digit is stripped from the count label, so any wording around the number
		// leaves just "3".
		assertEquals("3", text(info.getWindow().getDecorView(), R.id.groupchat_groupinfo_members_count).replaceAll("\\D", ""));

		// remove: the owner picks members (not himself) and deletes them
		GroupMemberActivity manage = tapTo(info.findViewById(R.id.groupchat_groupinfo_membersBtn), GroupMemberActivity.class);
		listed(manage, 3);
		// The owner's own row has no check box, so he cannot pick himself for removal.
		assertEquals(View.GONE, rowOf(manage, alice).findViewById(R.id.groupchat_groupmember_list_item_selectCb).getVisibility());
		pick(manage, bob);
		manage.findViewById(com.white.sugar.im.R.id.btnOk).performClick();
		app.runUntil("the removal", () -> manage.isFinishing(), 10_000);
		assertEquals(sorted(uids(alice, carol)), sorted(serverMembers(g.getG_id())));
		// Bob, who was removed, gets a message of type 49 and carol, who stays, one of type 50.
		// Both carry the gid in t.
		assertEquals(g.getG_id(), next(bobLink, 49).get("t").getAsString());
		assertEquals(g.getG_id(), next(carolLink, 50).get("t").getAsString());
	}

	@Test
	public void aMemberQuits() throws Exception
	{
		GroupEntity g = groupInApp(bob, alice, carol);
		GroupInfoActivity info = openInfo(g);
		// a member sees quit, not transfer or dismiss
		assertEquals(View.GONE, info.findViewById(R.id.groupchat_groupinfo_ownerBtns_ll).getVisibility());
		info.findViewById(R.id.groupchat_groupinfo_invite_exitGroupBtn).performClick();
		tapDialog(R.id.fw_alert_dialog_btnPositive);
		app.runUntil("the quit", info::isFinishing, 10_000);
		// Quitting closes the info screen with result code 2002; the group is then also gone from
		// alice's local cache.
		assertEquals(2002, shadowOf(info).getResultCode());
		assertEquals(sorted(uids(bob, carol)), sorted(serverMembers(g.getG_id())));
		assertNull(groups().getGroupInfoByGid(g.getG_id()));
	}

	@Test
	public void theOwnerTransfersTheGroupThenCannotRenameIt() throws Exception
	{
		OtherUserLink bobLink = link(bob);
		GroupEntity g = groupInApp(alice, bob, carol);
		GroupInfoActivity info = openInfo(g);
		GroupMemberActivity transfer = tapTo(info.findViewById(R.id.groupchat_groupinfo_invite_transferBtn), GroupMemberActivity.class);
		// the owner is not offered; one member is picked
		assertEquals(sorted(uids(bob, carol)), sorted(uidsOf(listed(transfer, 2))));
		// Carol is picked and then bob, and the owner checks below find bob. The later pick is the
		// one that counts.
		pick(transfer, carol, bob);
		transfer.findViewById(com.white.sugar.im.R.id.btnOk).performClick();
		app.runUntil("the transfer", transfer::isFinishing, 10_000);
		// Request code 1010 returns the transfer's result to the info screen.
		deliverResult(transfer, info, 1010);
		assertEquals(bob.uid, serverInfo(g.getG_id(), "g_owner_user_uid"));
		assertEquals(bob.uid, groups().getGroupInfoByGid(g.getG_id()).getG_owner_user_uid());
		// Bob's message of type 47 is taken off his link; only its arrival matters here.
		next(bobLink, 47);

		// no longer the owner: renaming is refused
		info.findViewById(R.id.groupchat_groupinfo_groupNameBtn).performClick();
		// After the transfer the rename tap is refused with the name_permission_denied toast, and
		// no edit dialog opens.
		assertEquals(AppHarness.app().getString(R.string.name_permission_denied), latestToast());
		assertNull(dialog());
	}

	@Test
	public void theOwnerRenamesAndDismissesTheGroup() throws Exception
	{
		OtherUserLink bobLink = link(bob);
		GroupEntity g = groupInApp(alice, bob);
		GroupInfoActivity info = openInfo(g);

		info.findViewById(R.id.groupchat_groupinfo_groupNameBtn).performClick();
		// The new name is typed into the dialog's edit view and confirmed; the server is then
		// polled until g_name matches.
		answerDialog(R.id.groupchat_groupinfo_edit_gnameView, "Hikers");
		app.runUntil("the new name", () -> "Hikers".equals(serverInfo(g.getG_id(), "g_name")), 10_000);
		// Bob's link gets a message of type 51 whose nnewGroupName holds the new name.
		JsonObject renamed = next(bobLink, 51);
		assertEquals("Hikers", renamed.get("nnewGroupName").getAsString());
		app.runUntil("the name shown", () -> "Hikers".equals(text(info.getWindow().getDecorView(), R.id.groupchat_groupinfo_groupName_text)), 10_000);

		info.findViewById(R.id.groupchat_groupinfo_invite_dismissBtn).performClick();
		tapDialog(R.id.fw_alert_dialog_btnPositive);
		app.runUntil("the dismissal", info::isFinishing, 10_000);
		// Dismissing closes the screen with result code 2001. The group is then gone from the
		// store and the local cache, and bob gets type 48 with the gid in t.
		assertEquals(2001, shadowOf(info).getResultCode());
		assertNull(serverGroup(g.getG_id()));
		assertEquals(g.getG_id(), next(bobLink, 48).get("t").getAsString());
		assertNull(groups().getGroupInfoByGid(g.getG_id()));
	}

	@Test
	public void aFirstNoticeAndAFirstNicknameInTheGroupAreSaved() throws Exception
	{
		GroupEntity g = groupInApp(alice, bob);
		GroupInfoActivity info = openInfo(g);

		info.findViewById(R.id.groupchat_groupinfo_notice_LL).performClick();
		answerDialog(R.id.groupchat_groupinfo_edit_noticeView, "Meet at nine");
		app.runUntil("the notice", () -> "Meet at nine".equals(serverInfo(g.getG_id(), "g_notice")), 10_000);
		// g_notice_updateuid records who last saved the notice, here alice.
		assertEquals(alice.uid, serverInfo(g.getG_id(), "g_notice_updateuid"));
		// it may be sent to the group too: no
		awaitAlert("the offer to send it");
		// The alert offering to send the notice to the group is declined with its negative button.
		tapDialog(R.id.fw_alert_dialog_btnNegative);

		info.findViewById(R.id.groupchat_groupinfo_nickNameInGroupBtn).performClick();
		answerDialog(R.id.groupchat_groupinfo_edit_nickname_in_groupView, "Ali");
		app.runUntil("the nickname", () -> {
			JsonObject m = member(serverGroup(g.getG_id()), alice);
			// A member's JSON may lack nickname_ingroup until one is set, so has() is checked
			// before the value is read.
			return m.has("nickname_ingroup") && "Ali".equals(m.get("nickname_ingroup").getAsString());
		}, 10_000);
		app.runUntil("the nickname in the app", () -> "Ali".equals(groups().getGroupInfoByGid(g.getG_id()).getNickname_ingroup()), 10_000);

		// a member may read the notice but not edit it
		GroupEntity other = groupInApp(bob, alice);
		synchronized (server.store)
		{
			// The notice is written straight into the store under its lock, then pulled into the
			// app with refreshGroupsListSync so the member's info screen shows it.
			serverGroup(other.getG_id()).info.addProperty("g_notice", "Bring water");
		}
		groups().refreshGroupsListSync(AppHarness.app());
		GroupInfoActivity memberInfo = openInfo(other);
		memberInfo.findViewById(R.id.groupchat_groupinfo_notice_LL).performClick();
		// Bob owns this second group, so alice may open the notice but its edit view is disabled.
		assertFalse(dialog().findViewById(R.id.groupchat_groupinfo_edit_noticeView).isEnabled());
	}

	@Test
	public void theGroupIsPinnedAndItsToneTurnedOff() throws Exception
	{
		GroupEntity g = groupInApp(bob, alice);
		GroupInfoActivity info = openInfo(g);
		info.findViewById(R.id.groupchat_groupinfo_topBtn).performClick();
		info.findViewById(R.id.groupchat_groupinfo_msgNoPromtBtn).performClick();
		// The loop runs for a short spell so the work started by the two taps ends before the
		// checks.
		app.run(300);
		// isAlwaysTop takes a kind code, 9 here, together with the gid.
		assertTrue(MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().isAlwaysTop(9, g.getG_id()));
		assertFalse(PreferencesToolkits.isChatMsgToneOpen(AppHarness.app(), g.getG_id()));
		info.findViewById(R.id.groupchat_groupinfo_msgNoPromtBtn).performClick();
		// A second tap turns the tone back on, and the check follows with no run of the loop.
		assertTrue(PreferencesToolkits.isChatMsgToneOpen(AppHarness.app(), g.getG_id()));
	}

	@Test
	public void theChatFilesOfTheGroupInfoShowTheGroupsMediaAndFiles() throws Exception
	{
		OtherUserLink bobLink = link(bob);
		GroupEntity g = groupInApp(alice, bob);
		// Bob sends two messages of type 44: kind 1 with the text "team.jpg", and kind 5 whose
		// text is a FileMeta in JSON for "plan.pdf".
		bobLink.send(44, message(bob, g, 1, "team.jpg"));
		bobLink.send(44, message(bob, g, 5, new Gson().toJson(new FileMeta("plan.pdf", "d41d8cd98f00b204e9800998ecf8427e", 1024, null))));
		// The wait ends once the app's local store holds both messages, before the history screen
		// reads them.
		app.runUntil("bob's messages", () -> MyApplication.getInstance2().getIMClientManager().getGroupsMessagesProvider()
				.getMessages(AppHarness.app(), g.getG_id()).getDataList().size() == 2, 10_000);

		GroupInfoActivity info = openInfo(g);
		HistoryActivity history = tapTo(info.findViewById(R.id.groupchat_groupinfo_chatFilesBtn), HistoryActivity.class);
		// historyTab with true reads the media tab and with false the files tab; each must hold
		// just the one matching message.
		List<Message> media = historyTab(history, true);
		assertEquals(1, media.size());
		assertEquals("team.jpg", media.get(0).getText());
		List<Message> files = historyTab(history, false);
		assertEquals(1, files.size());
		assertEquals("plan.pdf", FileMeta.fromJSON(files.get(0).getText()).getFileName());
	}

	@Test
	public void theQrCodeIsShownAndTheGroupJoinedByScanningOrByItsCard() throws Exception
	{
		OtherUserLink carolLink = link(carol);
		GroupEntity mine = groupInApp(alice, bob);
		GroupInfoActivity info = openInfo(mine);
		// Here the test only checks that the QR code screen opens.
		tapTo(info.findViewById(R.id.groupchat_groupinfo_qrcodeBtn), QRCodeGenerateActivity.class);

		// joining bob's group from its QR code ("gid_sharer")
		Store.Group bobs = group(bob, carol);
		// The joining key is gid, "_", then the sharer's uid. The last argument is 0 here and 1
		// for the card case below.
		JoinGroupActivity join = open(IntentFactory.createJoinGroupIntent(AppHarness.app(), bobs.gid + "_" + bob.uid, 0), JoinGroupActivity.class);
		TextView name = join.findViewById(R.id.groupchat_join_group_nameView);
		// The join screen loads the group's name from the server; the wait ends when it equals
		// g_name in the store.
		app.runUntil("the group's name", () -> serverInfo(bobs.gid, "g_name").equals(name.getText().toString()), 10_000);
		join.findViewById(R.id.groupchat_join_group_okBtn).performClick();
		app.runUntil("the group's chat", () -> app.showing(GroupChattingActivity.class), 10_000);
		assertTrue(serverMembers(bobs.gid).contains(alice.uid));
		assertNotNull(groups().getGroupInfoByGid(bobs.gid));
		// A count of exactly one shows that joining did not add the group to alice's local list
		// twice.
		assertEquals(1, countInApp(bobs.gid));
		// Carol, a member of bob's group, gets a message of type 47 when alice joins.
		next(carolLink, 47);

		// by a group card the same; a group that is gone is told so
		Store.Group carols = group(carol, bob);
		JoinGroupActivity byCard = open(IntentFactory.createJoinGroupIntent(AppHarness.app(), carols.gid + "_" + carol.uid, 1), JoinGroupActivity.class);
		app.runUntil("the group's name", () -> serverInfo(carols.gid, "g_name").equals(((TextView) byCard.findViewById(R.id.groupchat_join_group_nameView)).getText().toString()), 10_000);
		byCard.findViewById(R.id.groupchat_join_group_okBtn).performClick();
		app.runUntil("the group's chat", () -> serverMembers(carols.gid).contains(alice.uid) && app.showing(GroupChattingActivity.class), 10_000);

		// No group in the store has gid 999999, so the screen shows an alert, and its positive
		// button closes the screen.
		JoinGroupActivity gone = open(IntentFactory.createJoinGroupIntent(AppHarness.app(), "999999_" + bob.uid, 0), JoinGroupActivity.class);
		awaitAlert("the prompt");
		tapDialog(R.id.fw_alert_dialog_btnPositive);
		app.runUntil("the screen closed", gone::isFinishing, 10_000);
	}

	/**
	 * Each test builds its own state through the shared setup, so none depends on another having
	 * run first.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn: the rows' widths as on a device
	public void theOwnerSetsManagersAndMutesMembersAndEveryone() throws Exception
	{
		OtherUserLink carolLink = link(carol);
		GroupEntity g = groupInApp(alice, bob, carol);
		GroupInfoActivity info = openInfo(g);

		TeamMemberActivity managers = tapTo(info.findViewById(R.id.flManager), TeamMemberActivity.class);
		RecyclerView rows = managers.findViewById(R.id.rvMemberList);
		app.runUntil("the members", () -> rows.getAdapter().getItemCount() == 3, 10_000);
		// each row shows the member's name beside its button
		app.runUntil("the rows", () -> row(rows, 2) != null, 5_000);
		for (int i = 0; i < 3; i++)
		{
			TextView name = row(rows, i).findViewById(R.id.tvUserName);
			// Each name view must be at least as wide as its text measured by its own paint, so no
			// name is cut off. The failure message gives the text and width.
			assertTrue(name.getText() + " " + name.getWidth(), name.getWidth() >= name.getPaint().measureText(name.getText().toString()));
		}
		tapRow(rows, bob);
		app.runUntil("bob a manager", () -> member(serverGroup(g.getG_id()), bob).get("is_manager").getAsInt() == 1, 10_000);
		// The adapter's item for bob must pick up the manager flag too, not only the server.
		app.runUntil("bob shown as one", () -> itemOf(rows, bob).getIs_manager() == 1, 10_000);
		managers.finish();

		TeamMemberActivity mutes = tapTo(info.findViewById(R.id.flMuteList), TeamMemberActivity.class);
		RecyclerView muteRows = mutes.findViewById(R.id.rvMemberList);
		app.runUntil("the members", () -> muteRows.getAdapter().getItemCount() == 3, 10_000);
		tapRow(muteRows, carol);
		app.runUntil("carol muted", () -> member(serverGroup(g.getG_id()), carol).get("is_muted").getAsInt() == 1, 10_000);
		app.runUntil("carol shown muted", () -> itemOf(muteRows, carol).getIs_muted() == 1, 10_000);
		// Carol's link gets a message of type 47 whose m contains the given text.
		assertTrue(next(carolLink, 47).get("m").getAsString().contains("禁言"));
		mutes.finish();

		CheckBox all = info.findViewById(R.id.cbMute);
		info.findViewById(R.id.flMute).performClick();
		// The check box is ticked at once on the tap, while the server's g_menus.is_silence and
		// the local copy are then polled.
		assertTrue(all.isChecked());
		app.runUntil("everyone muted", () -> serverGroup(g.getG_id()).info.getAsJsonObject("g_menus").get("is_silence").getAsInt() == 1, 10_000);
		app.runUntil("the local group", () -> groups().getGroupInfoByGid(g.getG_id()).getG_menus().is_silence() == 1, 10_000);
		next(carolLink, 47);
	}

	@Test
	public void theOwnerChangesTheGroupAvatarAndItIsShown() throws Exception
	{
		GroupEntity g = groupInApp(alice, bob);
		GroupInfoActivity info = openInfo(g);
		// A green image is picked from the album for the group avatar.
		AccountTesting.pickAvatarFromAlbum(info, info.findViewById(R.id.user_info_avatarRL), Color.GREEN);
		String url = GroupsFragment.getGroupAvatarDownloadURL(g.getG_id());
		// The upload is awaited first, through the avatar URL's HTTP status, and only then the
		// avatarFileName set on the group; both get up to 20 seconds.
		app.runUntil("the avatar in the object store", () -> AccountTesting.status(url) == 200, 20_000);
		app.runUntil("the avatar made known", () -> serverInfo(g.getG_id(), "avatarFileName") != null, 20_000);

		// tapping it shows the group's avatar
		info.findViewById(R.id.main_more_settings_avatarView).performClick();
		Intent shown = shadowOf(AppHarness.app()).getNextStartedActivity();
		// The image viewer's intent is parsed; its second element must be the same download URL.
		assertEquals(url, com.selsatec.android.IntentFactory.parseImageViewActivityIntent(shown).get(1));
	}

	/**
	 * Clicks the row of the member with u's uid, or throws AssertionError if no adapter item has
	 * it.
	 */
	private void tapRow(RecyclerView rows, Store.User u) throws InterruptedException
	{
		for (int i = 0; i < rows.getAdapter().getItemCount(); i++)
		{
			int position = i;
			// RecyclerView only has a view for a laid-out position, so row() stays null until
			// then. position is an effectively final copy that the lambda can capture.
			app.runUntil("row " + i, () -> row(rows, position) != null, 5_000);
			View r = row(rows, i);
			// The adapter is cast to BaseAdapter to read the member at i, whose uid decides the
			// row to click.
			GroupMemberEntity m = ((com.renvovan.lan.adapter.BaseAdapter<GroupMemberEntity>) rows.getAdapter()).getItem(i);
			if (u.uid.equals(m.getUser_uid()))
			{
				r.performClick();
				return;
			}
		}
		throw new AssertionError(u.uid + " is not listed");
	}

	/**
	 * Reads the adapter's data list, not its views, so it needs no layout. Each poll calls it
	 * again and sees the flags as they are then.
	 */
	@SuppressWarnings("unchecked")
	private static GroupMemberEntity itemOf(RecyclerView rows, Store.User u)
	{
		for (GroupMemberEntity m : ((com.renvovan.lan.adapter.BaseAdapter<GroupMemberEntity>) rows.getAdapter()).getData())
		{
			if (u.uid.equals(m.getUser_uid()))
				return m;
		}
		throw new AssertionError(u.uid + " is not listed");
	}

	/**
	 * Marks u as a manager in the stored member JSON under the store's lock. u must already be a
	 * member of gid, because members.get must find him.
	 */
	private void setManager(String gid, Store.User u)
	{
		synchronized (server.store)
		{
			serverGroup(gid).members.get(u.uid).addProperty("is_manager", 1);
		}
	}

	/**
	 * Counts the app's local list entries whose gid matches. 0 means the group is absent, and
	 * above 1 means it is listed twice.
	 */
	private int countInApp(String gid)
	{
		int n = 0;
		for (GroupEntity e : groups().getGroupsListData(null, false).getDataList())
			n += gid.equals(e.getG_id()) ? 1 : 0;
		return n;
	}

	/**
	 * Collects the server's groups whose g_owner_user_uid is owner's uid into a new list, in map
	 * order. The store's lock is held for the whole walk over its map.
	 */
	private List<Store.Group> serverGroupsOf(Store.User owner)
	{
		synchronized (server.store)
		{
			List<Store.Group> l = new java.util.ArrayList<>();
			for (Store.Group g : server.store.groups.values())
			{
				if (owner.uid.equals(g.info.get("g_owner_user_uid").getAsString()))
					l.add(g);
			}
			return l;
		}
	}

	/**
	 * Keeps the rows' order; callers sort both sides when order should not matter.
	 */
	private static List<String> uidsOf(List<GroupMemberEntity> rows)
	{
		List<String> l = new java.util.ArrayList<>();
		for (GroupMemberEntity m : rows)
			l.add(m.getUser_uid());
		return l;
	}
}
