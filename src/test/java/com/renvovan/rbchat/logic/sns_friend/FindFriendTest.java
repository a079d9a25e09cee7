/*
 * Tests the find-friend form in its two modes: exact search by account and random search with
 * filters. exactSearch checks the strict radio, types an account and taps search; each test then
 * waits for whatever screen or dialog the answer brings up. randomSearch opens a fresh form for
 * each query, picks an online filter and a sex filter, and returns the nicknames shown in the
 * results list, finishing both screens before it returns. Users' sex is set on the stub server's
 * store under its lock, and the invitation mails the server received are read back from that
 * store.
 */
package com.renvovan.rbchat.logic.sns_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.renvovan.rbchat.AppHarness;
import com.renvovan.rbchat.OtherUserLink;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.more.UserActivity;
import com.renvovan.rbchat.utils.IntentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import stubserver.Store;

/**
 * Finding users: by account, at random with the online and sex filters, and inviting by mail
 * someone who has no account; what the form refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class FindFriendTest extends FriendsTesting
{
	@Test
	public void aUserIsFoundByAccount() throws Exception
	{
		Activity form = openForm();
		exactSearch(form, "bob");
		app.runUntil("bob's profile", () -> app.showing(FriendInfoActivity.class), 10_000);
		View v = app.current().getWindow().getDecorView();
		// bob is not alice's friend in this test, so his profile offers the add-friend button.
		assertEquals("bob", text(v, R.id.sns_friend_info_form_nickNameView));
		assertEquals(View.VISIBLE, v.findViewById(R.id.sns_friend_info_form_addFriendBtn).getVisibility());
	}

	@Test
	public void aRandomSearchKeepsToItsFilters() throws Exception
	{
		Store.User carol = AppHarness.account(server, "carol", "secret3");
		Store.User dave = AppHarness.account(server, "dave", "secret4");
		synchronized (server.store)
		{
			// bob and dave get user_sex "1" and carol gets "0". The male radio then matches bob
			// and dave and the female radio matches carol, as the assertions below show.
			bob.info.addProperty("user_sex", "1");
			carol.info.addProperty("user_sex", "0");
			dave.info.addProperty("user_sex", "1");
		}
		// Only bob has a link open while these searches run, so the online filter finds only bob,
		// and the offline filter finds carol and dave.
		try (OtherUserLink bobOnline = new OtherUserLink(server, bob))
		{
			// Online and male: bob is the only user who is both.
			assertEquals(set("bob"), randomSearch(R.id.sns_add_friend_form_random_search_online_radio, R.id.sns_add_friend_form_random_search_male_radio));
			// Offline and male: of carol and dave, only dave is male.
			assertEquals(set("dave"), randomSearch(R.id.sns_add_friend_form_random_search_offline_radio, R.id.sns_add_friend_form_random_search_male_radio));
			// Any status and female: carol is the only match.
			assertEquals(set("carol"), randomSearch(R.id.sns_add_friend_form_random_search_isonline_all_radio, R.id.sns_add_friend_form_random_search_female_radio));
			// With no filter all three come back; alice, who runs the search, is not among the
			// results.
			assertEquals(set("bob", "carol", "dave"), randomSearch(R.id.sns_add_friend_form_random_search_isonline_all_radio, R.id.sns_add_friend_form_random_search_gender_all_radio));
		}
	}

	@Test
	public void someoneWithNoAccountIsInvitedByMail() throws Exception
	{
		Activity form = openForm();
		// An address with no account makes the app offer an invitation instead of opening a
		// profile.
		exactSearch(form, "carol@example.com");
		app.runUntil("the invitation offer", () -> dialog() != null, 10_000);
		tapDialog(R.id.fw_alert_dialog_btnPositive);
		app.runUntil("the invitation form", () -> app.showing(InviteFriendActivity.class), 10_000);
		Activity invite = app.current();
		EditText mail = invite.findViewById(R.id.invite_friend_form_sendToMailEdit);
		// The invitation form is prefilled with the searched address.
		assertEquals("carol@example.com", mail.getText().toString());

		// not a mail address: refused
		mail.setText("carol");
		invite.findViewById(R.id.invite_friend_form_sendBtn).performClick();
		// String.valueOf turns a missing error into "null", so the assertion fails if no error was
		// set.
		assertEquals(invite.getString(R.string.sns_invite_friend_form_validate_mail_not_format), String.valueOf(mail.getError()));

		mail.setText("carol@example.com");
		invite.findViewById(R.id.invite_friend_form_sendBtn).performClick();
		// The dialog is looked up again on each poll, and the send counts as done once its message
		// is the success string.
		app.runUntil("the invitation sent", () -> dialog() != null
				&& invite.getString(R.string.sns_invite_friend_form_send_invite_success_message).equals(text(dialog().getWindow().getDecorView(), R.id.fw_alert_dialog_message)), 10_000);
		synchronized (server.store)
		{
			// Exactly one mail is stored, addressed to the typed address and with alice as the
			// sender.
			assertEquals(1, server.store.invitationMails.size());
			JsonObject sent = server.store.invitationMails.get(0);
			assertEquals("carol@example.com", sent.get("receiver_mail").getAsString());
			assertEquals(alice.uid, sent.get("local_uid").getAsString());
		}
	}

	@Test
	public void theFormRefusesAnEmptyOrUnknownAccountAndOpensOnesOwnProfile() throws Exception
	{
		Activity form = openForm();
		EditText account = form.findViewById(R.id.sns_add_friend_form_strict_uidEdit);
		// Two spaces are treated as empty, and the error is set at once, so nothing is awaited.
		exactSearch(form, "  ");
		assertEquals(form.getString(R.string.sns_find_firend_form_check_text_empty), String.valueOf(account.getError()));

		// An unknown account is answered by a dialog, and its negative button leaves the user on
		// the form.
		exactSearch(form, "nobody");
		app.runUntil("the answer", () -> dialog() != null, 10_000);
		assertEquals(form.getString(R.string.sns_find_firend_form_uid_not_exist_tip), text(dialog().getWindow().getDecorView(), R.id.fw_alert_dialog_message));
		tapDialog(R.id.fw_alert_dialog_btnNegative);
		assertTrue(app.showing(FindFriendFormActivity.class));

		// Searching one's own account opens one's own profile screen, not the friend profile.
		exactSearch(form, alice.uid);
		app.runUntil("one's own profile", () -> app.showing(UserActivity.class), 10_000);
	}

	private Activity openForm() throws InterruptedException
	{
		Activity form = app.start(IntentFactory.createFindFriendIntent(main));
		// Running the looper for 100 ms lets the new form finish starting before its views are
		// used.
		app.run(100);
		return form;
	}

	private static void exactSearch(Activity form, String account)
	{
		((RadioButton) form.findViewById(R.id.sns_add_friend_form_strict_search_radio)).setChecked(true);
		((EditText) form.findViewById(R.id.sns_add_friend_form_strict_uidEdit)).setText(account);
		form.findViewById(R.id.sns_add_friend_form_search_btn).performClick();
	}

	/** The nicknames a random search with the two radio buttons checked shows. */
	private Set<String> randomSearch(int onlineRadio, int sexRadio) throws InterruptedException
	{
		// A fresh form for each query means no filter from an earlier query carries over.
		Activity form = openForm();
		((RadioButton) form.findViewById(R.id.sns_add_friend_form_random_search_radio)).setChecked(true);
		((RadioButton) form.findViewById(onlineRadio)).setChecked(true);
		((RadioButton) form.findViewById(sexRadio)).setChecked(true);
		form.findViewById(R.id.sns_add_friend_form_search_btn).performClick();
		app.runUntil("the results", () -> app.showing(FindFriendResultActivity2.class), 10_000);
		Activity results = app.current();
		RecyclerView list = results.findViewById(R.id.sns_friend_list_form_listView);
		// Waits until the adapter has items and the last row can be got, so every row read in the
		// loop below exists.
		app.runUntil("the results shown", () -> list.getAdapter().getItemCount() > 0 && row(list, list.getAdapter().getItemCount() - 1) != null, 10_000);
		Set<String> names = new HashSet<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++)
			names.add(text(row(list, i), R.id.sns_friend_list_form_item_nickname));
		// Both screens are finished so that the next call's wait for the results screen cannot
		// match this stale one.
		results.finish();
		form.finish();
		return names;
	}

	private static Set<String> set(String... names)
	{
		return new HashSet<>(Arrays.asList(names));
	}
}
