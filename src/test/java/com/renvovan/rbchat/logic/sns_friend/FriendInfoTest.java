/*
 * Tests bob's profile as seen by alice, whose friend he is from beforeLogin. openProfile opens it
 * through QueryFriendInfo.gotoWatchUserInfo and waits until FriendInfoActivity shows. Each test
 * reads views off that screen, or drives screens started from it and hands their results back
 * through Robolectric shadows. The tests then check the alarms provider, the roster and the stub
 * server's store.
 */
package com.renvovan.rbchat.logic.sns_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.selsatec.android.widget.ActivityRoot;
import com.renvovan.rbchat.AppHarness;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.im.dto.MsgBody4Friend;
import com.renvovan.rbchat.logic.main.MainActivity;
import com.renvovan.rbchat.network.http.async.QueryFriendInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.UUID;

import stubserver.Store;

/**
 * A friend's profile: what it shows (photos and voice intros counted, photo previews), the
 * remark edited and seen in the contacts and conversation lists, and the friend deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendInfoTest extends FriendsTesting
{
	@Override
	protected void beforeLogin()
	{
		makeFriends(server, alice, bob);
	}

	@Before
	public void setUp() throws Exception
	{
		// Waiting for the roster means every test starts with bob already a friend.
		app.runUntil("the roster", () -> roster().isUserInRoster2(bob.uid), 20_000);
	}

	@Test
	public void theProfileShowsTheUserWithItsPhotosAndVoiceIntros() throws Exception
	{
		// The profile data is put in the store before the profile is opened, so the screen shows
		// it.
		synchronized (server.store)
		{
			bob.info.addProperty("whatsUp", "out fishing");
			bob.info.addProperty("userDesc", "likes boats");
			// Two photos and one voice intro: the counts below read "2" and "1", and of the
			// previews the second shows while the third stays hidden.
			server.store.profilePhotos.put(bob.uid, Arrays.asList("p1.jpg", "p2.jpg"));
			server.store.profileVoices.put(bob.uid, Arrays.asList("v1.amr"));
		}
		Activity profile = openProfile(bob);
		View v = profile.getWindow().getDecorView();
		assertEquals("bob", text(v, R.id.sns_friend_info_form_nickNameView));
		assertEquals("bob", text(v, R.id.sns_friend_info_form_uidView));
		// The original-nickname line is the label string, a full-width colon, then bob's nickname.
		assertEquals(AppHarness.app().getString(R.string.sns_friend_info_form_original_nickname) + "：bob"
				, text(v, R.id.sns_friend_list_form_item_originalNickNameView));
		assertEquals("out fishing", text(v, R.id.sns_friend_list_form_item_whatsupView));
		assertEquals("likes boats", text(v, R.id.sns_friend_list_form_item_othercaptionView));
		// The counts fill in after the screen appears, so they are waited for, and the voice count
		// is read once the photo count is in.
		app.runUntil("the counts", () -> "2".equals(text(v, R.id.sns_friend_list_form_item_photos_count)), 10_000);
		assertEquals("1", text(v, R.id.sns_friend_list_form_item_pvoices_count));
		app.runUntil("the previews", () -> v.findViewById(R.id.sns_friend_list_form_item_photos_previewLL).getVisibility() == View.VISIBLE, 10_000);
		assertEquals(View.VISIBLE, v.findViewById(R.id.sns_friend_list_form_item_photos_preview2View).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.sns_friend_list_form_item_photos_preview3View).getVisibility());
	}

	@Test
	public void aRemarkIsSeenInTheProfileTheContactsAndTheConversations() throws Exception
	{
		// a conversation with bob
		String fp = UUID.randomUUID().toString();
		// This message gives alice a conversation with bob, so the remark can also be checked in
		// that conversation's row.
		String body = new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(bob.uid, alice.uid, "hello", 0));
		synchronized (server.store)
		{
			server.im.deliver(server.store.addMessage(fp, bob.uid, alice.uid, 3, body), alice.uid, fp, 3);
		}
		app.runUntil("bob's conversation", () -> alarms().getAlarmDto(4, bob.uid) != null, 10_000);

		Activity profile = openProfile(bob);
		profile.findViewById(R.id.sns_friend_list_form_item_setRemarkBtn).performClick();
		app.runUntil("the remark form", () -> app.showing(FriendRemarkEditActivity.class), 10_000);
		ActivityRoot form = (ActivityRoot) app.current();
		View save = form.getCustomeTitleBar().getRightGeneralButton();
		// With nothing typed the save button is disabled; typing a remark and a mobile number
		// enables it.
		assertFalse(save.isEnabled());
		((EditText) form.findViewById(R.id.sns_friend_remark_edit_form_remarkView)).setText("Bobby");
		((EditText) form.findViewById(R.id.sns_friend_remark_edit_form_mobileNumView)).setText("555 0100");
		assertTrue(save.isEnabled());
		save.performClick();
		// The remark form finishing marks the save as done.
		app.runUntil("the remark saved", form::isFinishing, 10_000);
		assertEquals(AppHarness.app().getString(R.string.general_update_successfully), latestToast());
		// The remark form's result code and intent are passed to the profile through its shadow;
		// the name and number checked below depend on it.
		shadowOf(profile).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

		View v = profile.getWindow().getDecorView();
		assertEquals("Bobby", text(v, R.id.sns_friend_info_form_nickNameView));
		assertEquals(View.VISIBLE, v.findViewById(R.id.sns_friend_list_form_item_mobileNumLayout).getVisibility());
		assertEquals("555 0100", text(v, R.id.sns_friend_list_form_item_mobileNum_text));
		// The conversation row for bob takes the remark as its title.
		assertEquals("Bobby", alarms().getAlarmDto(4, bob.uid).getTitle());
		RecyclerView list = usersOf(openContactsTab(app, main));
		// bob is expected in row 3 of the contacts list, and the wait also covers the list being
		// built.
		app.runUntil("Bobby in the contacts", () -> row(list, 3) != null && "Bobby".equals(text(row(list, 3), R.id.contact_item_nameView)), 10_000);

		// the server keeps it: a new roster has it
		roster().getRosterData(main, true);
		// The remark is read from the reloaded roster, so it comes from the server and not from
		// local state.
		assertEquals("Bobby", roster().getFriendInfoByUid2(bob.uid).getFriendRemark());
	}

	@Test
	public void aFriendIsDeleted() throws Exception
	{
		ActivityRoot profile = (ActivityRoot) openProfile(bob);
		// The title bar's right button opens a popup menu, which is fetched as the app's latest
		// popup window.
		profile.getCustomeTitleBar().getRightGeneralButton().performClick();
		PopupWindow menu = shadowOf(AppHarness.app()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.sns_friend_info_popmenu_dialog_btn_delete).performClick();
		// Deleting asks for confirmation first.
		tapDialog(R.id.fw_alert_dialog_btnPositive);
		app.runUntil("bob deleted", () -> !roster().isUserInRoster2(bob.uid), 10_000);
		assertEquals(format(R.string.roster_list_delete_return_success, "bob"), latestToast());
		synchronized (server.store)
		{
			// The friendship is gone on both sides in the store.
			assertFalse(server.store.friendsOf(alice.uid).contains(bob.uid));
			assertFalse(server.store.friendsOf(bob.uid).contains(alice.uid));
		}
		// it goes back to the main screen by the action "<package>.main"
		ResolveInfo main = AppHarness.app().getPackageManager().resolveActivity(new Intent(AppHarness.app().getPackageName() + ".main"), 0);
		// The action resolves to MainActivity, so starting it leads back to the main screen.
		assertEquals(MainActivity.class.getName(), main.activityInfo.name);
	}

	private Activity openProfile(Store.User user) throws InterruptedException
	{
		QueryFriendInfo.gotoWatchUserInfo(main, user.uid, null);
		app.runUntil("the profile", () -> app.showing(FriendInfoActivity.class), 10_000);
		return app.current();
	}

	private static AlarmsProvider alarms()
	{
		return MyApplication.getInstance2().getIMClientManager().getAlarmsProvider();
	}
}
