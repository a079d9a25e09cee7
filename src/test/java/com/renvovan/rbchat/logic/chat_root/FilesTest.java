/*
 * Exercises files, short videos and cards in alice's group chat with bob. Alice's outgoing
 * messages are read as JSON off bob's link, and uploaded bytes are fetched back from the object
 * store over HTTP. Bob's incoming messages are staged by putting bytes into the store and pushing
 * a message on his link. Picker, recorder and chooser results are handed to the chat with
 * deliverResult and a request code. The private helpers share the harness: they open the "+" panel
 * entry, wait for the next screen, act there, and return its result to the chat.
 */
package com.renvovan.rbchat.logic.chat_root;

import static com.renvovan.rbchat.logic.sns_friend.FriendsTesting.dialog;
import static com.renvovan.rbchat.logic.sns_friend.FriendsTesting.row;
import static com.renvovan.rbchat.logic.sns_friend.FriendsTesting.tapDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;
import com.renvovan.rbchat.AppHarness;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.OtherUserLink;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.logic.chat_group.GroupChattingActivity;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.sendfile.BigFileViewerActivity;
import com.renvovan.rbchat.logic.chat_root.sendfile.ReceivedFileHelper;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetChooseActivity;
import com.renvovan.rbchat.logic.sns_friend.FriendInfoActivity;
import com.renvovan.rbchat.logic.sns_group.GroupsTesting;
import com.renvovan.rbchat.logic.sns_group.JoinGroupActivity;
import com.renvovan.rbchat.network.http.AWSS3Helper;
import com.selsatec.android.shortvideo.ShortVideoPlayerActivity;
import com.selsatec.android.shortvideo.ShortVideoRecordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import stubserver.Store;

/**
 * Files, short videos and cards in a chat (the group chat of alice, the app, and bob, his IM
 * link): a file picked and sent, a received one downloaded and opened, too big and empty files
 * refused; a short video recorded and sent, a received one played; user and group cards sent and
 * opened.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest extends GroupsTesting
{
	/**
	 * The stub server is started with setting.big_file_state=1 for every test here.
	 */
	@Override
	protected String[] serverSettings()
	{
		// One setting, in the key=value form the server start takes.
		return new String[]{"setting.big_file_state=1"};
	}

	/**
	 * The file is written into the picker's start folder first, so the picker lists it by name.
	 */
	@Test
	public void aPickedFileIsSentAndAReceivedOneDownloadedAndOpened() throws Exception
	{
		OtherUserLink bobLink = link(bob);
		GroupEntity g = groupInApp(alice, bob);
		GroupChattingActivity chat = openChat(g);
		byte[] notes = "the notes of the meeting".getBytes(StandardCharsets.UTF_8);
		File file = new File(pickerDir(), "notes.txt");
		Files.write(file.toPath(), notes);

		pickFile(chat, "notes.txt");
		// Waits for the packet of type 45 on bob's link; its "m" is itself a JSON string with the
		// file's metadata.
		JsonObject body = receive(bobLink, 45);
		assertEquals(5, body.get("ty").getAsInt());
		JsonObject meta = JsonParser.parseString(body.get("m").getAsString()).getAsJsonObject();
		assertEquals("notes.txt", meta.get("fileName").getAsString());
		assertEquals(notes.length, meta.get("fileLength").getAsLong());
		// The upload is stored under md5 + "_" + file name; for an md5 of "ab12…" that is
		// "ab12…_notes.txt" in the large-file area.
		assertArrayEquals(notes, get(AWSS3Helper.getDownloadFileUrl(AWSS3Helper.MediaType.LARGE_FILE, meta.get("fileMd5").getAsString() + "_notes.txt")));

		// bob sends a file: alice sees it, downloads it and opens it
		byte[] report = "the report".getBytes(StandardCharsets.UTF_8);
		// Bob's file is placed in the store under the same md5_name key, so alice's download finds
		// it.
		String md5 = md5(report);
		put(AWSS3Helper.getDownloadFileUrl(AWSS3Helper.MediaType.LARGE_FILE, md5 + "_report.txt"), report);
		JsonObject fileMeta = new JsonObject();
		fileMeta.addProperty("fileName", "report.txt");
		fileMeta.addProperty("fileMd5", md5);
		fileMeta.addProperty("fileLength", report.length);
		bobLink.send(44, message(bob, g, 5, fileMeta.toString()));
		ListView list = chat.findViewById(R.id.multi_chatting_list_view_listView);
		// Polls the group's newest message until it is an incoming type 5 (file), so the tap below
		// hits bob's row.
		app.runUntil("bob's file", () -> last(g) != null && last(g).getMsgType() == 5 && !last(g).isOutgoing(), 10_000);
		tapMessage(list, list.getAdapter().getCount() - 1);
		app.runUntil("the file viewer", () -> app.showing(BigFileViewerActivity.class), 10_000);
		BigFileViewerActivity viewer = (BigFileViewerActivity) app.current();
		assertEquals("report.txt", ((TextView) viewer.findViewById(R.id.big_file_viewer_activity_filenameView)).getText().toString());
		Button opr = viewer.findViewById(R.id.big_file_viewer_activity_oprBtn);
		// Before the download the button offers to download; it changes to "open" only when the
		// file is saved.
		assertEquals(AppHarness.app().getString(R.string.downloadFile), opr.getText().toString());
		opr.performClick();
		File saved = new File(ReceivedFileHelper.getReceivedFileSavedDir(), "report.txt");
		// Up to 20 s, since the download goes over real HTTP to the stub store.
		app.runUntil("the download", () -> AppHarness.app().getString(R.string.openFile).equals(opr.getText().toString()), 20_000);
		assertArrayEquals(report, Files.readAllBytes(saved.toPath()));
		// A second click on the same button now opens the saved file: the app starts an
		// ACTION_VIEW intent typed text/plain for the .txt name.
		opr.performClick();
		Intent view = shadowOf(AppHarness.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
	}

	/**
	 * Two files are made in the picker folder: one byte past 25 MiB (26,214,401 bytes) and one of
	 * zero bytes.
	 */
	@Test
	public void aTooBigOrEmptyFileIsRefused() throws Exception
	{
		OtherUserLink bobLink = link(bob);
		GroupEntity g = groupInApp(alice, bob);
		GroupChattingActivity chat = openChat(g);
		try (RandomAccessFile big = new RandomAccessFile(new File(pickerDir(), "big.bin"), "rw"))
		{
			// setLength makes a sparse file, so no 25 MiB is written to disk.
			big.setLength(25 * 1024 * 1024 + 1);
		}
		new File(pickerDir(), "empty.bin").createNewFile();

		// Both files must bring up the same refusal dialog; each is dismissed before the next
		// pick.
		for (String name : new String[]{"big.bin", "empty.bin"})
		{
			pickFile(chat, name);
			awaitAlert("the refusal");
			assertEquals("文件超限提示", ((TextView) dialog().findViewById(R.id.fw_alert_dialog_title)).getText().toString());
			tapDialog(R.id.fw_alert_dialog_btnPositive);
		}
		// After a second of running, bob's link must still hold no type 45 packet, so neither file
		// was sent.
		app.run(1000);
		assertTrue(bobLink.received(45).isEmpty());
	}

	@Test
	public void aShortVideoIsRecordedAndSentAndAReceivedOnePlayed() throws Exception
	{
		// The recorder needs both permissions granted up front, or the test would stop at a
		// permission request.
		shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		OtherUserLink bobLink = link(bob);
		GroupEntity g = groupInApp(alice, bob);
		GroupChattingActivity chat = openChat(g);

		plus(chat, R.string.general_shortvideo_desc, R.id.multi_chatting_list_view_plusBtn);
		app.runUntil("the recorder", () -> app.showing(ShortVideoRecordActivity.class), 10_000);
		ShortVideoRecordActivity recorder = (ShortVideoRecordActivity) app.current();
		Button record = AppHarness.find(recorder.getWindow().getDecorView(), Button.class);
		// The first click starts recording, shown by the button switching to its stop text; the
		// second click, 2 s later, finishes the recorder with a result.
		record.performClick();
		assertEquals(AppHarness.app().getString(R.string.short_video_record_stop), record.getText().toString());
		app.run(2000);
		record.performClick();
		assertTrue(recorder.isFinishing());
		// the camera's video (there is no camera here: the test writes it where the recorder said)
		String path = shadowOf(recorder).getResultIntent().getStringExtra("path");
		byte[] video = "a short video".getBytes(StandardCharsets.UTF_8);
		Files.write(new File(path).toPath(), video);
		assertTrue(shadowOf(recorder).getResultIntent().getLongExtra("duration", 0) > 0);
		// Request code 1006 routes the recorder's result to the chat's short-video handling, which
		// asks for confirmation before sending.
		deliverResult(recorder, chat, 1006);
		awaitAlert("the confirmation");
		tapDialog(R.id.fw_alert_dialog_btnPositive);
		JsonObject body = receive(bobLink, 45);
		// Type 6 marks the short video; its bytes are fetched back by fileName from the video area
		// of the store.
		assertEquals(6, body.get("ty").getAsInt());
		JsonObject meta = JsonParser.parseString(body.get("m").getAsString()).getAsJsonObject();
		assertArrayEquals(video, get(AWSS3Helper.getDownloadFileUrl(AWSS3Helper.MediaType.VIDEO_MESSAGE, meta.get("fileName").getAsString())));

		// bob's video plays on alice's side
		byte[] bobs = "bob's video".getBytes(StandardCharsets.UTF_8);
		// Bob's file name follows the pattern "3000_" + md5 + ".mp4", and the file is put under
		// that key before his message is sent.
		String name = "3000_" + md5(bobs) + ".mp4";
		put(AWSS3Helper.getDownloadFileUrl(AWSS3Helper.MediaType.VIDEO_MESSAGE, name), bobs);
		JsonObject videoMeta = new JsonObject();
		videoMeta.addProperty("fileName", name);
		videoMeta.addProperty("fileMd5", md5(bobs));
		videoMeta.addProperty("fileLength", bobs.length);
		bobLink.send(44, message(bob, g, 6, videoMeta.toString()));
		// Waits for an incoming type 6 as the newest message before tapping the last row.
		app.runUntil("bob's video", () -> last(g) != null && last(g).getMsgType() == 6 && !last(g).isOutgoing(), 10_000);
		ListView list = chat.findViewById(R.id.multi_chatting_list_view_listView);
		tapMessage(list, list.getAdapter().getCount() - 1);
		app.runUntil("the player", () -> app.showing(ShortVideoPlayerActivity.class), 10_000);
	}

	/**
	 * A user card and a group card go out to bob, then bob's own cards are opened on alice's side.
	 */
	@Test
	public void userAndGroupCardsAreSentAndOpened() throws Exception
	{
		OtherUserLink bobLink = link(bob);
		GroupEntity g = groupInApp(alice, bob);
		GroupChattingActivity chat = openChat(g);

		plus(chat, R.string.general_card_user_desc, R.id.multi_chatting_list_view_plusBtn);
		chooseCard(chat, "carol");
		// next reads the following type 45 packet on bob's link; a user card has "type" 0 and
		// carries carol's uid.
		JsonObject card = JsonParser.parseString(next(bobLink, 45).get("m").getAsString()).getAsJsonObject();
		assertEquals(0, card.get("type").getAsInt());
		assertEquals(carol.uid, card.get("uid").getAsString());

		// A second group is created with carol so the chooser lists it by name; its card carries
		// the group id as "uid".
		GroupEntity other = groupInApp(alice, carol);
		plus(chat, R.string.general_card_group_desc, R.id.multi_chatting_list_view_plusBtn);
		chooseCard(chat, other.getG_name());
		JsonObject groupCard = JsonParser.parseString(next(bobLink, 45).get("m").getAsString()).getAsJsonObject();
		assertEquals(other.getG_id(), groupCard.get("uid").getAsString());

		// bob's cards open carol's profile and the join screen of his group
		ListView list = chat.findViewById(R.id.multi_chatting_list_view_listView);
		JsonObject carolCard = new JsonObject();
		carolCard.addProperty("type", 0);
		carolCard.addProperty("uid", carol.uid);
		carolCard.addProperty("nickName", "carol");
		bobLink.send(44, message(bob, g, 7, carolCard.toString()));
		app.runUntil("bob's card", () -> last(g) != null && last(g).getMsgType() == 7 && !last(g).isOutgoing(), 10_000);
		tapMessage(list, list.getAdapter().getCount() - 1);
		app.runUntil("carol's profile", () -> app.showing(FriendInfoActivity.class), 10_000);
		// Finishing the profile returns to the chat for the second card.
		app.current().finish();

		Store.Group bobs = group(bob, carol);
		JsonObject bobsCard = new JsonObject();
		bobsCard.addProperty("type", 1);
		bobsCard.addProperty("uid", bobs.gid);
		bobsCard.addProperty("nickName", "bob's group");
		bobLink.send(44, message(bob, g, 7, bobsCard.toString()));
		// The newest message is already an incoming type 7 from the first card, so this waits for
		// the new group id in the text instead.
		app.runUntil("bob's group card", () -> last(g) != null && last(g).getText().contains(bobs.gid), 10_000);
		tapMessage(list, list.getAdapter().getCount() - 1);
		app.runUntil("the join screen", () -> app.showing(JoinGroupActivity.class), 10_000);
	}

	/** In the target chooser the card opened, picks the row named name and returns to the chat. */
	private void chooseCard(GroupChattingActivity chat, String name) throws Exception
	{
		// Waits for the chooser and for its list to fill, then looks for the first row whose name
		// equals name.
		app.runUntil("the chooser", () -> app.showing(TargetChooseActivity.class), 10_000);
		TargetChooseActivity chooser = (TargetChooseActivity) app.current();
		RecyclerView rows = chooser.findViewById(R.id.target_choose_list_listView);
		app.runUntil("the rows", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0, 10_000);
		for (int i = 0; i < rows.getAdapter().getItemCount(); i++)
		{
			int position = i;
			// A row may not be bound yet even though the adapter counts it, so each one is awaited
			// before being read.
			app.runUntil("row " + i, () -> row(rows, position) != null, 5_000);
			if (name.equals(((TextView) row(rows, i).findViewById(R.id.target_choose_list_item_nameView)).getText().toString()))
			{
				row(rows, i).findViewById(R.id.target_choose_list_item_contentLL).performClick();
				break;
			}
		}
		// Picking a row may finish the chooser by itself; if it does not, the title bar's right
		// button is tapped so it finishes.
		if (!chooser.isFinishing())
			chooser.getCustomeTitleBar().getRightGeneralButton().performClick();
		assertTrue(chooser.isFinishing());
		// Request code 1011 hands the chosen card back to the chat; a positive button is tapped
		// only if a dialog with one is showing after 300 ms.
		deliverResult(chooser, chat, 1011);
		app.run(300);
		if (dialog() != null && dialog().findViewById(R.id.fw_alert_dialog_btnPositive) != null)
			tapDialog(R.id.fw_alert_dialog_btnPositive);
	}

	/** The folder the file picker opens on. */
	private static File pickerDir()
	{
		// The received-files folder is both where the picker starts and where downloads are saved;
		// mkdirs makes it exist before files are written into it.
		File dir = new File(ReceivedFileHelper.getReceivedFileSavedDir());
		dir.mkdirs();
		return dir;
	}

	/** Opens the file picker from the chat's "+" panel, picks the file name and returns to the chat. */
	private void pickFile(GroupChattingActivity chat, String name) throws Exception
	{
		// The first ListView in the picker window is its file list; its items are compared to name
		// with equals.
		plus(chat, R.string.general_bigfile_desc, R.id.multi_chatting_list_view_plusBtn);
		app.runUntil("the file picker", () -> app.showing(LFilePickerActivity.class), 10_000);
		LFilePickerActivity picker = (LFilePickerActivity) app.current();
		ListView files = AppHarness.find(picker.getWindow().getDecorView(), ListView.class);
		int position = -1;
		for (int i = 0; i < files.getAdapter().getCount(); i++)
		{
			// No break, so if the name were listed twice the later position would win; -1 means it
			// is missing and fails the assert.
			if (name.equals(files.getAdapter().getItem(i)))
				position = i;
		}
		assertTrue(name + " is listed", position >= 0);
		// Clicking an item finishes the picker with the file, and request code 1004 routes it to
		// the chat's file sending.
		files.performItemClick(null, position, position);
		assertTrue(picker.isFinishing());
		deliverResult(picker, chat, 1004);
	}

	/**
	 * The newest message stored for the group, or null when there is none yet, so polling
	 * predicates can test it before the first message arrives.
	 */
	private static Message last(GroupEntity g)
	{
		List<Message> l = MyApplication.getInstance2().getIMClientManager().getGroupsMessagesProvider().getMessages(AppHarness.app(), g.getG_id()).getDataList();
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}

	/**
	 * Two lowercase hex digits per digest byte, 32 characters in all; byte 0x0a becomes "0a".
	 */
	private static String md5(byte[] data) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/** An object of the object store, as the app's downloads get it. */
	private static byte[] get(String url) throws Exception
	{
		// Asserts a 200 before reading, so a missing object fails here instead of returning an
		// error body.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, c.getResponseCode());
		return c.getInputStream().readAllBytes();
	}

	/** Puts an object into the object store, as another user's upload does. */
	private static void put(String url, byte[] data) throws Exception
	{
		// Sends the bytes as the body of a PUT; the response code is read only after the stream is
		// closed, which completes the request.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("PUT");
		try (OutputStream out = c.getOutputStream())
		{
			out.write(data);
		}
		assertEquals(200, c.getResponseCode());
		assertNotNull(c.getInputStream());
	}
}
