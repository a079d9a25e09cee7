/*
 * Exercises the logged-in "me" tab and the profile screens in Robolectric against a StubServer.
 * The server's settings turn on the logout, safety, language and about entries and report a newer
 * app version. Each test gets there through logIn, which openMeTab and openProfile build on. It
 * then clicks views and dialogs and checks the result on screen or in server.store, the
 * StubServer's data. The tests read server.store only inside synchronized (server.store), because
 * the server's threads write it. setUp creates the server and one account for every test, and
 * tearDown releases the app and stops the server.
 */
package com.renvovan.rbchat.logic.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.renvovan.rbchat.AccountTesting.dialogShows;
import static com.renvovan.rbchat.AccountTesting.handBack;
import static com.renvovan.rbchat.AccountTesting.pickAvatarFromAlbum;
import static com.renvovan.rbchat.AccountTesting.picture;
import static com.renvovan.rbchat.AccountTesting.status;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.ContentResolver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.king.zxing.util.CodeUtils;
import com.renvovan.lan.activity.LanguageActivity;
import com.renvovan.lan.activity.SafeSettingActivity;
import com.renvovan.rbchat.AppHarness;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rbchat.logic.main.LoginActivity;
import com.renvovan.rbchat.logic.main.MainActivity;
import com.renvovan.rbchat.logic.main.loginimpl.LoginHelper;
import com.renvovan.rbchat.logic.profile.ProfileBinaryActivity;
import com.renvovan.rbchat.logic.qrcode.QRCodeGenerateActivity;
import com.renvovan.rbchat.logic.qrcode.QRCodeScanActivity;
import com.renvovan.rbchat.logic.sns_friend.FriendInfoActivity;
import com.renvovan.rbchat.logic.qrcode.utils.QRCodeScheme;
import com.renvovan.rbchat.logic.search.AbstractSearchActivity;
import com.renvovan.rbchat.logic.search.SearchMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.Store;
import stubserver.StubServer;

/**
 * The "me" tab, the profile (edits, avatar, photos, voice intros, my QR code), the version check,
 * logout and search, over the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest
{
	private final AppHarness app = new AppHarness();
	private StubServer server;
	/**
	 * The account made in setUp; its password and info fields are the server's own record, so
	 * reads take the store's lock.
	 */
	private Store.User alice;

	@Before
	public void setUp() throws Exception
	{
		AppHarness.resetAppState();
		// Camera and media permissions are granted up front for the album-pick and scan tests.
		shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA
				, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO
				, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
		// update.versionCode=999999 is what makes the version check in the first test find a newer
		// version.
		server = AppHarness.startServer("setting.logout_state=1", "setting.safe_state=1", "setting.language_state=1"
				, "setting.about_state=1", "update.versionCode=999999", "update.url=http://127.0.0.1:8080/app.apk");
		alice = AppHarness.account(server, "alice1", "secret1");
	}

	@After
	public void tearDown()
	{
		AppHarness.release();
		server.stop();
	}

	@Test
	public void theMeTabShowsTheUserOpensItsEntriesChecksTheVersionAndLogsOut() throws Exception
	{
		MyFragment me = openMeTab();
		View root = me.getView();
		// The current-user view shows the login name, and the id view ends with it.
		assertEquals("alice1", text(root, R.id.main_more_settings_currentUserInfoView));
		assertTrue(text(root, R.id.main_more_settings_kchatIdView).endsWith("alice1"));
		assertEquals(LoginHelper.getAPKVersionName(), text(root, R.id.main_more_settings_currentVersionInfoView));

		// Each entry opens its screen, which is then finished so the next click starts from the me
		// tab again.
		root.findViewById(R.id.btnSetting).performClick();
		app.runUntil("the safety menu", () -> app.showing(SafeSettingActivity.class), 10_000);
		app.current().finish();
		root.findViewById(R.id.btnLanguage).performClick();
		app.runUntil("the language screen", () -> app.showing(LanguageActivity.class), 10_000);
		app.current().finish();
		root.findViewById(R.id.main_more_settings_aboutBtn).performClick();
		app.runUntil("the about screen", () -> app.showing(AboutActivity.class), 10_000);
		app.current().finish();
		// With this server's settings the wallet entry stays hidden.
		assertEquals(View.GONE, root.findViewById(R.id.flWallet).getVisibility());

		// the server knows a newer version
		root.findViewById(R.id.main_more_settings_currentVersionBtn).performClick();
		app.runUntil("the update offer", () -> dialogShows(me.getString(R.string.login_form_have_latest_version_descrption)), 20_000);
		// The offer is dismissed because the logout confirmation is read next as the latest
		// dialog.
		ShadowDialog.getLatestDialog().dismiss();

		root.findViewById(R.id.main_more_settings_exitSystemBtn).performClick();
		// Logging out needs the confirm dialog's positive button, and it ends on the login screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.fw_alert_dialog_btnPositive).performClick();
		app.runUntil("the login screen", () -> app.showing(LoginActivity.class), 20_000);
	}

	@Test
	public void editTheProfileAndRefuseAWrongOldPassword() throws Exception
	{
		UserActivity user = openProfile();

		user.findViewById(R.id.user_info_nick_nameBtn).performClick();
		saveInDialog(R.id.user_info_update_user_nicknameView, "Alice A.");
		// The store changes before the screen refreshes, hence the 300 ms run before the name on
		// screen is read.
		app.runUntil("the new nickname", () -> "Alice A.".equals(info("nickname")), 10_000);
		app.run(300);
		assertEquals("Alice A.", text(user.getWindow().getDecorView(), R.id.user_info_name_text));

		// she has none yet: the first what's-up and description are saved too
		user.findViewById(R.id.user_info_what_s_up_btn).performClick();
		saveInDialog(R.id.user_info_update_whatsupView, "Hello there");
		app.runUntil("the what's-up", () -> "Hello there".equals(info("whatsUp")), 10_000);
		user.findViewById(R.id.user_info_other_captionBtn).performClick();
		saveInDialog(R.id.user_info_update_othercaptionView, "About me");
		app.runUntil("the description", () -> "About me".equals(info("userDesc")), 10_000);

		user.findViewById(R.id.user_info_sexBtn).performClick();
		Dialog sex = ShadowDialog.getLatestDialog();
		// Picking female is stored as user_sex "0", the same value sign-up stores for the woman
		// choice.
		sex.findViewById(R.id.user_info_update_gender_female).performClick();
		sex.findViewById(R.id.fw_alert_dialog_btnPositive).performClick();
		app.runUntil("the sex", () -> "0".equals(info("user_sex")), 10_000);

		user.findViewById(R.id.user_info_update_psw_btn).performClick();
		Dialog psw = ShadowDialog.getLatestDialog();
		((EditText) psw.findViewById(R.id.user_info_update_user_psw_old_psw)).setText("wrong1");
		((EditText) psw.findViewById(R.id.user_info_update_user_psw_new_psw)).setText("secret2");
		((EditText) psw.findViewById(R.id.user_info_update_user_psw_repeat_new_psw)).setText("secret2");
		// A wrong old password gets a toast and leaves the stored password as it was, checked
		// under the lock.
		psw.findViewById(R.id.fw_alert_dialog_btnPositive).performClick();
		app.runUntil("the refusal", () -> toastShown(user.getString(R.string.user_info_update_user_psw_old_psw_false)), 10_000);
		synchronized (server.store)
		{
			assertEquals("secret1", alice.password);
		}

		user.findViewById(R.id.user_info_update_psw_btn).performClick();
		psw = ShadowDialog.getLatestDialog();
		((EditText) psw.findViewById(R.id.user_info_update_user_psw_old_psw)).setText("secret1");
		((EditText) psw.findViewById(R.id.user_info_update_user_psw_new_psw)).setText("secret2");
		((EditText) psw.findViewById(R.id.user_info_update_user_psw_repeat_new_psw)).setText("secret2");
		psw.findViewById(R.id.fw_alert_dialog_btnPositive).performClick();
		// The condition takes the store's lock on each poll, because the server thread writes the
		// password.
		app.runUntil("the new password", () -> {
			synchronized (server.store)
			{
				return "secret2".equals(alice.password);
			}
		}, 10_000);
	}

	@Test
	public void changeTheAvatarFromTheAlbum() throws Exception
	{
		UserActivity user = openProfile();
		// The helper is given the avatar row to click and a solid red picture to pick.
		pickAvatarFromAlbum(user, user.findViewById(R.id.user_info_avatarRL), Color.RED);

		// the other side loads it from the object store by the user's id
		String url = "http://127.0.0.1:9300/rbchat/user_avatar/" + alice.uid + ".jpg";
		// The upload is checked by HTTP status alone: 200 means the object store serves a file at
		// the uid-based path.
		app.runUntil("the avatar in the object store", () -> status(url) == 200, 20_000);
	}

	@Test
	public void addAndViewPhotosAndViewVoiceIntros() throws Exception
	{
		synchronized (server.store)
		{
			// The voice intro is seeded before the profile opens, so its count reads 1 on first
			// load; computeIfAbsent makes the list for a uid that has none.
			server.store.profileVoices.computeIfAbsent(alice.uid, k -> new ArrayList<>()).add("3000_abc.amr");
		}
		UserActivity user = openProfile();
		app.runUntil("the counts", () -> "1".equals(text(user.getWindow().getDecorView(), R.id.user_info_voices_count)), 10_000);

		user.findViewById(R.id.user_info_photosBtn).performClick();
		app.runUntil("the photos", () -> app.showing(ProfileBinaryActivity.class), 10_000);
		ProfileBinaryActivity photos = (ProfileBinaryActivity) app.current();
		// The account has no photos yet, so the empty view shows before one is added.
		app.runUntil("the empty photo list", () -> photos.findViewById(R.id.profile_binary_emptyView).getVisibility() == View.VISIBLE, 10_000);
		photos.getCustomeTitleBar().getRightGeneralButton().performClick();
		// The add button starts a GET_CONTENT chooser for result, which the test answers with a
		// file URI to a green picture.
		Intent choose = shadowOf(photos).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, choose.getAction());
		shadowOf(photos).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(Color.GREEN))));
		ViewGroup list = photos.findViewById(R.id.profile_binary_listLL);
		app.runUntil("the new photo", () -> list.getChildCount() == 1, 20_000);
		String name;
		synchronized (server.store)
		{
			// The server names the stored photo; its thumbnail is served on port 8080 under the
			// name with a th_ prefix.
			name = server.store.profilePhotos.get(alice.uid).get(0);
		}
		assertEquals(200, status("http://127.0.0.1:8080/user_photo/th_" + name));
		list.getChildAt(0).performClick();
		// 300 ms lets the click start the image viewer.
		app.run(300);
		assertTrue(app.started(com.selsatec.android.widget.ImageViewActivity.class));
		app.current().finish();
		photos.finish();
		// Both screens are closed and the photo screen's result is handed back to the profile,
		// whose photo count then reads 1.
		handBack(photos, user);
		assertEquals("1", text(user.getWindow().getDecorView(), R.id.user_info_photos_count));

		user.findViewById(R.id.user_info_profilevoicesBtn).performClick();
		app.runUntil("the voice intros", () -> app.showing(ProfileBinaryActivity.class), 10_000);
		ProfileBinaryActivity voices = (ProfileBinaryActivity) app.current();
		ViewGroup voiceList = voices.findViewById(R.id.profile_binary_listLL);
		app.runUntil("the voice intro", () -> voiceList.getChildCount() == 1, 10_000);
		// The single row is a Button whose text is the voice item string formatted with 3 for the
		// seeded entry.
		assertEquals(voices.getString(R.string.profile_binary_pvoice_item, 3), ((Button) voiceList.getChildAt(0)).getText().toString());
	}

	@Test
	public void myQrCodeHoldsMyAddMeCode() throws Exception
	{
		UserActivity user = openProfile();
		user.findViewById(R.id.user_info_other_qrcodeBtn).performClick();
		app.runUntil("the QR code", () -> app.showing(QRCodeGenerateActivity.class), 10_000);
		assertTrue(((TextView) app.current().findViewById(R.id.qrcode_generate_activity_descView)).getText().toString().endsWith(alice.uid));
		ImageView qr = app.current().findViewById(R.id.qrcode_generate_activity_qrIv);
		Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
		// Decoding the shown bitmap with the same library must give exactly the add-user code
		// built from the uid.
		assertEquals(QRCodeScheme.constructAddUserCodeStr(alice.uid), CodeUtils.parseQRCode(bitmap));
	}

	@Test
	@Config(shadows = PickedPictureShadow.class)
	public void aQrCodePickedFromTheAlbumOpensTheUserAndAPictureWithNoCodeIsToldSo() throws Exception
	{
		Store.User bob = AppHarness.account(server, "bob123", "secret1");
		logIn();
		MainActivity main = (MainActivity) app.current();

		// A 300 px QR picture of the second account's add-user code.
		Intent scanIntent = scanFromAlbum(main, CodeUtils.createQRCode(QRCodeScheme.constructAddUserCodeStr(bob.uid), 300));
		QRCodeScanActivity scan = (QRCodeScanActivity) app.current();
		// The scan screen finishes after reading a code; its result code and intent are then
		// delivered to main by hand, matched by the intent main started it with.
		app.runUntil("the code read", scan::isFinishing, 10_000);
		shadowOf(main).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		app.runUntil("bob's profile", () -> app.started(FriendInfoActivity.class), 10_000);

		// A plain gray bitmap decodes but holds no code, so the failure dialog shows and the scan
		// screen stays open.
		Bitmap plain = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		plain.eraseColor(Color.GRAY);
		scanFromAlbum(main, plain);
		QRCodeScanActivity noCode = (QRCodeScanActivity) app.current();
		app.runUntil("the failure", () -> dialogShows(noCode.getString(R.string.qrcode_scan_activity_distinguish_fail)), 10_000);
		assertFalse(noCode.isFinishing());
	}

	/** Opens the scan screen from main and picks the picture from the album; gives the scan screen's intent. */
	private Intent scanFromAlbum(MainActivity main, Bitmap picture) throws Exception
	{
		QRCodeScanActivity.gotoQrCodeScan(main);
		app.runUntil("the scan screen", () -> app.showing(QRCodeScanActivity.class), 10_000);
		QRCodeScanActivity scan = (QRCodeScanActivity) app.current();
		scan.onFromPhoto(null);
		Intent choose = shadowOf(scan).getNextStartedActivityForResult().intent;
		// nanoTime in the name gives each call its own file in the cache directory.
		File f = new File(AppHarness.app().getCacheDir(), "scanned" + System.nanoTime() + ".png");
		try (FileOutputStream out = new FileOutputStream(f))
		{
			// PNG is lossless and ignores the quality argument, so the QR modules reach the
			// decoder unchanged.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(scan).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		// The returned intent is the one main started the scan with; the caller needs it for
		// main's receiveResult.
		return scan.getIntent();
	}

	@Test
	public void searchFindsAFriendAndOpensTheChat() throws Exception
	{
		Store.User bob = AppHarness.account(server, "bob123", "secret1");
		synchronized (server.store)
		{
			bob.info.addProperty("nickname", "Bobby");
			// Friendship is added both ways in the store, so each side lists the other.
			server.store.friendsOf(alice.uid).add(bob.uid);
			server.store.friendsOf(bob.uid).add(alice.uid);
		}
		logIn();
		// The app runs 1.5 s on the main screen before the search screen is started.
		app.run(1500);
		Intent search = new Intent(AppHarness.app(), SearchMainActivity.class);
		// The keyword "bobb" is lowercase and partial, yet it must find the nickname "Bobby".
		search.putExtra(AbstractSearchActivity.INTENT_KEY_KEYWORD, "bobb");
		SearchMainActivity s = (SearchMainActivity) app.start(search);
		RecyclerView results = s.findViewById(R.id.search_result_fragment_recyclerView);
		app.runUntil("a result", () -> results.getAdapter() != null && results.getAdapter().getItemCount() > 0, 10_000);
		// Robolectric lays nothing out by itself; measuring and laying out at 1000x2000 creates
		// the view holders that collectTexts and findViewHolderForAdapterPosition depend on.
		results.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		results.layout(0, 0, 1000, 2000);
		List<String> texts = new ArrayList<>();
		AppHarness.collectTexts(results, texts);
		assertTrue(texts.toString(), texts.contains("Bobby"));

		// Clicking the first result opens the chat with that friend.
		results.findViewHolderForAdapterPosition(0).itemView.performClick();
		app.runUntil("the chat", () -> app.started(FriendChattingActivity.class), 10_000);
	}

	/**
	 * MediaStore's getBitmap, which the scan screen reads a picked picture with, decoding it with
	 * its pixels: Robolectric's ImageDecoder (behind getBitmap since Android 9) gives a blank
	 * 100x100 bitmap for a stream, while its BitmapFactory decodes the picture.
	 */
	@Implements(MediaStore.Images.Media.class)
	public static class PickedPictureShadow
	{
		@Implementation
		protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException
		{
			// try-with-resources closes the stream after decoding; decodeStream returns null when
			// the data isn't an image.
			try (InputStream in = cr.openInputStream(url))
			{
				return BitmapFactory.decodeStream(in);
			}
		}
	}

	// ------------------------------------------------------------------------------------------

	private void logIn() throws InterruptedException
	{
		// Launches, picks the node "test" and submits the account from setUp, then waits up to 30
		// s for the main screen.
		app.launch();
		AppHarness.submitLogin(app.pickNode("test"), "alice1", "secret1");
		app.runUntil("the main screen", () -> app.showing(MainActivity.class), 30_000);
	}

	private MyFragment openMeTab() throws InterruptedException
	{
		logIn();
		MainActivity main = (MainActivity) app.current();
		((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.main_navigation_more);
		app.run(500);
		for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
		{
			if (f instanceof MyFragment)
				return (MyFragment) f;
		}
		// Fails the test when no MyFragment is attached.
		throw new AssertionError("no \"me\" tab");
	}

	private UserActivity openProfile() throws InterruptedException
	{
		MyFragment me = openMeTab();
		me.getView().findViewById(R.id.main_more_settings_currentUserBtn).performClick();
		app.runUntil("the profile", () -> app.showing(UserActivity.class), 10_000);
		// The extra 500 ms lets the profile load its data before it is returned.
		app.run(500);
		return (UserActivity) app.current();
	}

	private static void saveInDialog(int editId, String text)
	{
		// Acts on the most recent dialog, so the button that opens the dialog must be clicked
		// first.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(editId)).setText(text);
		d.findViewById(R.id.fw_alert_dialog_btnPositive).performClick();
	}

	private String info(String field)
	{
		synchronized (server.store)
		{
			// Returns null for a missing or JSON-null field, otherwise its string, read under the
			// same lock the server writes with.
			return alice.info.has(field) && !alice.info.get(field).isJsonNull() ? alice.info.get(field).getAsString() : null;
		}
	}

	/** Whether a toast with the text was shown (other toasts, as a late "saved", may follow it). */
	private static boolean toastShown(String text)
	{
		// showedToast covers plain toasts; custom toasts are matched by the common_toast_text view
		// inside their own view.
		if (ShadowToast.showedToast(text))
			return true;
		for (Toast t : shadowOf(AppHarness.app()).getShownToasts())
		{
			TextView v = t.getView() == null ? null : t.getView().findViewById(R.id.common_toast_text);
			if (v != null && text.equals(v.getText().toString()))
				return true;
		}
		return false;
	}

	private static String text(View root, int id)
	{
		// Casts without checking, so the id must name a TextView in root's tree.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

}
