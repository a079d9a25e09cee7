package com.renvovan.rbchat.logic.chat_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.renvovan.lan.activity.HistoryActivity;
import com.renvovan.lan.activity.MultiChattingActivity;
import com.renvovan.rbchat.AppHarness;
import com.renvovan.rbchat.OtherUserLink;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.model.FileMeta;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.sendimg.PhotoEditActivity;
import com.renvovan.rbchat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.renvovan.rbchat.logic.chat_root.sendimg.SendImageHelper;
import com.renvovan.rbchat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.renvovan.rbchat.logic.chat_root.sendvoice.SendVoiceHelper;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetChooseActivity;
import com.renvovan.rbchat.logic.sns_friend.ChatInfoActivity;
import com.renvovan.rbchat.logic.sns_friend.FriendsTesting;
import com.renvovan.rbchat.logic.sns_group.GroupsTesting;
import com.selsatec.android.VoiceRecorder;
import com.selsatec.android.widget.ImageViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.GroupCalls;
import stubserver.Store;

/**
 * The chat jobs with files and other chats: an image from the album (edited, previewed,
 * compressed, uploaded) and viewing one received, a voice message recorded and one received
 * played, favourites, forwarding to a friend, a group and a recent chat, the chat files (media and
 * file tabs) from the chat info, and the mass message to several friends.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest extends ChatTesting
{
	@Test
	public void anImageFromTheAlbumIsEditedPreviewedAndSentAndOneReceivedIsViewedFullSize() throws Exception
	{
		FriendChattingActivity chat = openChat(bob, 0);
		// The first item of the "+" panel starts an album pick, checked by its ACTION_PICK action.
		plusFunction(chat, 0);
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		File album = new File(AppHarness.app().getCacheDir(), "album.png");
		try (OutputStream out = new FileOutputStream(album))
		{
			// Writes a 64 by 48 PNG that stands for the image picked from the album.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Answers the pick with the Uri of that file.
		chat.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(album)));
		// the editor gets a copy of the picked image (its drawing needs native graphics, which the
		// test host has on x86 only: the test answers as its "save" does, with the copy's path)
		Intent edit = shadowOf(AppHarness.app()).getNextStartedActivity();
		assertEquals(PhotoEditActivity.class.getName(), edit.getComponent().getClassName());
		String copy = edit.getStringExtra(PhotoEditActivity.EXTRA_IMAGE_PATH);
		assertTrue(copy.startsWith(SendImageHelper.getSendPicSavedDirHasSlash()));
		// The copy has the album file's length.
		assertEquals(album.length(), new File(copy).length());
		// Returns the copy's own path as the editor's output, as its save does.
		chat.onActivityResult(1021, Activity.RESULT_OK, new Intent().putExtra(PhotoEditActivity.EXTRA_OUTPUT_PATH, copy));

		app.runUntil("the preview", () -> app.showing(PreviewAndSendActivity.class), 10_000);
		PreviewAndSendActivity preview = (PreviewAndSendActivity) app.current();
		// Sending before the preview has loaded its bitmap would have nothing to send, so the test
		// waits for the private field to be set.
		app.runUntil("the image loaded", () -> fieldOrNull(preview, "mBmOriginalForView") != null, 10_000);
		preview.getFunctionButton1().performClick();

		// The next chat message that reaches bob, with read receipts skipped.
		JsonObject body = next(bobLink);
		assertEquals(1, body.get("ty").getAsInt());
		String fileName = body.get("m").getAsString();
		// The picked PNG goes out under a .jpg name, and the upload is stored under image_message/
		// with that name.
		assertTrue(fileName.endsWith(".jpg"));
		assertNotNull(get("image_message/" + fileName));
		assertEquals(fileName, last(bob, 0).getText());
		// Sending leaves the album file where it was.
		assertTrue(album.exists());

		// bob's image: alice views it full size, downloaded from the object store
		byte[] image = get("image_message/" + fileName);
		// Alice's uploaded bytes are stored again under a new key, which bob's message then names.
		put("image_message/from_bob.jpg", image);
		// Announces it with message type 1, the type the image sent above carried.
		bobSends(1, "from_bob.jpg", 0);
		app.runUntil("bob's image", () -> "from_bob.jpg".equals(last(bob, 0).getText()), 10_000);
		rowOf(chat, last(bob, 0)).findViewById(R.id.mv_chatcontent_main_layout).performClick();
		app.runUntil("the image viewer", () -> app.showing(ImageViewActivity.class), 10_000);
		// The viewer downloads the file into the same directory that sent images use.
		app.runUntil("the image downloaded", () -> new File(SendImageHelper.getSendPicSavedDirHasSlash() + "from_bob.jpg").exists(), 10_000);
	}

	@Test
	public void aVoiceMessageIsRecordedAndSentAndOneReceivedIsPlayed() throws Exception
	{
		FriendChattingActivity chat = openChat(bob, 0);
		chat.findViewById(R.id.chatting_list_view_voiceRecordBtn).performClick();
		app.run(300);
		// A run of 300 ms gives the record button time to show its dialog.
		SendVoiceDialog dialog = (SendVoiceDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// the recorder stand-in writes no sound: the test puts some in its file
		VoiceRecorder recorder = (VoiceRecorder) field(field(dialog, "sendVoiceWrapper"), "voiceRecorder");
		String recording = (String) field(recorder, "filePath");
		try (OutputStream out = new FileOutputStream(recording))
		{
			// The bytes begin with the AMR file header, followed by a few bytes of data.
			out.write(new byte[]{'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3});
		}
		// A recording of 1.2 s, so the duration carried in the sent file name comes to at least 1.
		Thread.sleep(1200);
		dialog.findViewById(R.id.main_more_profile_pvoice_recording_popup_llSend).performClick();

		JsonObject body = next(bobLink);
		// Voice messages are type 2.
		assertEquals(2, body.get("ty").getAsInt());
		String voice = body.get("m").getAsString();
		assertTrue(voice, SendVoiceHelper.getDurationFromVoiceFileName(voice) >= 1);
		assertNotNull(get("voice_message/" + voice));

		// bob's voice message: alice plays it, downloaded first
		put("voice_message/3000_frombob.amr", get("voice_message/" + voice));
		// The place where the chat saves downloaded voice files, which is also the source the
		// player opens.
		String path = SendVoiceHelper.getSendVoiceSavedDirHasSlash(chat) + "3000_frombob.amr";
		// Robolectric's media player shadow only plays sources it knows; this one lasts 3000 ms
		// and has no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
		bobSends(2, "3000_frombob.amr", 0);
		app.runUntil("bob's voice", () -> "3000_frombob.amr".equals(last(bob, 0).getText()), 10_000);
		Message bobsVoice = last(bob, 0);
		rowOf(chat, bobsVoice).findViewById(R.id.mv_chatcontent_main_layout).performClick();
		app.runUntil("the voice downloaded", () -> new File(path).exists(), 10_000);
		// Playback shows as the bubble's icon turning into an animation.
		app.runUntil("the voice playing", () -> ((ImageView) rowOf(chat, bobsVoice).findViewById(R.id.mv_chatcontent_icon)).getDrawable() instanceof AnimationDrawable, 10_000);
	}

	@Test
	public void anImageIsAddedToTheFavouritesAndAFavouriteIsSent() throws Exception
	{
		// Three bytes are enough, since adding to the favourites only needs the message to exist.
		put("image_message/fav.jpg", new byte[]{1, 2, 3});
		FriendChattingActivity chat = openChat(bob, 0);
		bobSends(1, "fav.jpg", 0);
		app.runUntil("bob's image", () -> last(bob, 0) != null, 10_000);
		menu(chat, last(bob, 0), R.string.menu_collect);
		RecyclerView favourites = chat.findViewById(R.id.rvCollect);
		app.runUntil("the favourite listed", () -> favourites.getAdapter().getItemCount() == 1, 10_000);

		// Shows the favourites panel, whose list is measured and laid out at 480 by 200 so that
		// its rows are bound before one is tapped.
		chat.findViewById(R.id.tabCollect).performClick();
		favourites.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		favourites.layout(0, 0, 480, 200);
		// Tapping a favourite sends it straight to the open chat's friend, the same image name
		// with type 1.
		FriendsTesting.row(favourites, 0).performClick();
		JsonObject body = next(bobLink);
		assertEquals(1, body.get("ty").getAsInt());
		assertEquals(bob.uid, body.get("t").getAsString());
		assertEquals("fav.jpg", body.get("m").getAsString());
		// The sent favourite becomes the chat's last message, as an outgoing one.
		app.runUntil("the favourite in the chat", () -> last(bob, 0).isOutgoing(), 10_000);
	}

	@Test
	public void aMessageIsForwardedToAFriendAGroupAndARecentChat() throws Exception
	{
		// Carol's link is opened only here, and the finally block closes it; bob's is closed by
		// ChatTesting.
		OtherUserLink carolLink = new OtherUserLink(server, carol);
		try
		{
			Store.Group g;
			synchronized (server.store)
			{
				// Creates a group of alice and carol, holding the store's lock like the other
				// changes to it.
				g = GroupCalls.create(server.store, alice.uid, Arrays.asList(carol.uid));
			}
			// Loads the groups into the app at once, so the chooser's group tab lists the new one.
			GroupsTesting.groups().refreshGroupsListSync(AppHarness.app());
			FriendChattingActivity chat = openChat(bob, 0);
			// Sends the text wrapped as JSON and encrypted, as bob's app does.
			bobSends("worth passing on");
			app.runUntil("bob's message", () -> last(bob, 0) != null, 10_000);
			Message m = last(bob, 0);

			forward(chat, m, R.id.target_choose_list_view_friendsRb, "carol");
			// A forward to a friend reaches carol as a chat message with cy 0; shownText takes the
			// text out of its JSON.
			JsonObject toCarol = next(carolLink, 3);
			assertEquals(0, toCarol.get("cy").getAsInt());
			assertEquals("worth passing on", shownText(toCarol.get("m").getAsString()));

			forward(chat, m, R.id.target_choose_list_view_groupsRb, g.info.get("g_name").getAsString());
			// The group forward reaches carol, the group's other member, as a packet of typeu 45
			// addressed to the group's id.
			JsonObject toGroup = next(carolLink, 45);
			assertEquals(g.gid, toGroup.get("t").getAsString());
			assertEquals("worth passing on", shownText(toGroup.get("m").getAsString()));

			// carol's chat is a recent one: forwarding there is a friend chat, not a private one
			forward(chat, m, R.id.target_choose_list_view_latestChattingRb, "carol");
			JsonObject again = next(carolLink, 3);
			assertEquals(0, again.get("cy").getAsInt());
		}
		finally
		{
			carolLink.close();
		}
	}

	@Test
	public void theChatFilesOfTheChatInfoShowTheChatsMediaAndFilesNewestFirst() throws Exception
	{
		// File messages carry FileMeta as JSON: a name, a hex string, a size and null.
		String video = new com.google.gson.Gson().toJson(new FileMeta("clip.mp4", "0cc175b9c0f1b6a831c399e269772661", 2048, null));
		String file = new com.google.gson.Gson().toJson(new FileMeta("report.pdf", "d41d8cd98f00b204e9800998ecf8427e", 1024, null));
		// Pairs of message type and content; the two of types 1 and 6 go on the media tab and the
		// one of type 5 on the file tab.
		String[][] sent = {{"1", "first.jpg"}, {"6", video}, {"5", file}, {"1", "last.jpg"}};
		for (int i = 0; i < sent.length; i++)
		{
			// A final copy of the count for the lambda.
			int count = i + 1;
			bobSends(Integer.parseInt(sent[i][0]), sent[i][1], 0);
			// one at a time, so that each has a time of its own
			app.runUntil("bob's message " + count, () -> messages(bob, 0).size() == count, 10_000);
		}

		FriendChattingActivity chat = openChat(bob, 0);
		// Tapping the nickname opens the chat info, and its chat files button opens the history
		// screen.
		chat.findViewById(R.id.chatting_list_view_nickNameView).performClick();
		app.runUntil("the chat info", () -> app.showing(ChatInfoActivity.class), 10_000);
		app.current().findViewById(R.id.sns_chat_info_activity_chatFilesBtn).performClick();
		app.runUntil("the chat files", () -> app.showing(HistoryActivity.class), 10_000);
		HistoryActivity history = (HistoryActivity) app.current();
		List<String> media = new ArrayList<>();
		for (Message m : historyTab(history, true))
			media.add(m.getMsgType() == 1 ? m.getText() : FileMeta.fromJSON(m.getText()).getFileName());
		// Newest first: last.jpg, sent fourth, heads the list, and first.jpg comes last.
		assertEquals(Arrays.asList("last.jpg", "clip.mp4", "first.jpg"), media);
		List<Message> files = historyTab(history, false);
		assertEquals(1, files.size());
		assertEquals("report.pdf", FileMeta.fromJSON(files.get(0).getText()).getFileName());

		// the private chat's own media
		bobSends(1, "private.jpg", 3);
		app.runUntil("bob's private image", () -> messages(bob, 3).size() == 1, 10_000);
		openChat(bob, 3).findViewById(R.id.chatting_list_view_nickNameView).performClick();
		app.runUntil("the private chat info", () -> app.showing(ChatInfoActivity.class), 10_000);
		app.current().findViewById(R.id.sns_chat_info_activity_chatFilesBtn).performClick();
		app.runUntil("the private chat files", () -> app.showing(HistoryActivity.class), 10_000);
		List<Message> privateMedia = historyTab((HistoryActivity) app.current(), true);
		// Only the private chat's one image is listed, none of the friend chat's media.
		assertEquals(1, privateMedia.size());
		assertEquals("private.jpg", privateMedia.get(0).getText());
	}

	@Test
	public void aMassMessageGoesToEachFriendChosen() throws Exception
	{
		OtherUserLink carolLink = new OtherUserLink(server, carol);
		try
		{
			Intent intent = new Intent(AppHarness.app(), MultiChattingActivity.class)
					.putStringArrayListExtra("data", new ArrayList<>(Arrays.asList(bob.uid, carol.uid)));
			MultiChattingActivity multi = open(intent, MultiChattingActivity.class);
			send(multi, "Happy new year");
			for (OtherUserLink l : new OtherUserLink[]{bobLink, carolLink})
			{
				// Bob's link skips read receipts through next, while carol's takes the first typeu
				// 3 packet.
				JsonObject body = l == bobLink ? next(l) : next(l, 3);
				assertEquals(alice.uid, body.get("f").getAsString());
				assertEquals("Happy new year", shownText(body.get("m").getAsString()));
			}
		}
		finally
		{
			carolLink.close();
		}
	}

	/** Opens the chat's "+" panel and taps its item at position. */
	private void plusFunction(Activity chat, int position) throws InterruptedException
	{
		chat.findViewById(R.id.chatting_list_view_plusBtn).performClick();
		app.run(300);
		// The panel's grid is looked up inside the bottom content area it is shown in.
		GridView grid = AppHarness.find(chat.findViewById(R.id.chatting_list_view_bottomContentFL), GridView.class);
		// Clicks with the adapter's own view for that position, as a tap on the grid would.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		app.run(300);
	}

	/** Forwards m to the target named name of the chooser's tab (radio), confirming. */
	private void forward(FriendChattingActivity chat, Message m, int radio, String name) throws Exception
	{
		menu(chat, m, R.string.abstract_chat_message_popmenu_forward);
		app.runUntil("the target chooser", () -> app.showing(TargetChooseActivity.class), 10_000);
		TargetChooseActivity chooser = (TargetChooseActivity) app.current();
		((RadioButton) chooser.findViewById(radio)).setChecked(true);
		RecyclerView targets = chooser.findViewById(R.id.target_choose_list_listView);
		app.runUntil(name + " listed", () -> targetRow(targets, name) != null, 10_000);
		// The tap has to land on the row's content view, not on the row itself.
		targetRow(targets, name).findViewById(R.id.target_choose_list_item_contentLL).performClick();
		app.run(200);
		// The title bar's right button confirms the choice and closes the chooser.
		Button ok = chooser.getCustomeTitleBar().getRightGeneralButton();
		ok.performClick();
		app.runUntil("the chooser closed", chooser::isFinishing, 10_000);
		// Hands the chooser's result back to the chat, which then asks for confirmation.
		GroupsTesting.deliverResult(chooser, chat, 1012);
		app.run(300);
		confirm();
	}

	private View targetRow(RecyclerView list, String name)
	{
		// Measured and laid out on each call so the adapter binds its rows; rows that are still
		// unbound come back null and are skipped.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		for (int i = 0; i < list.getAdapter().getItemCount(); i++)
		{
			View row = FriendsTesting.row(list, i);
			if (row != null && name.equals(FriendsTesting.text(row, R.id.target_choose_list_item_nameView)))
				return row;
		}
		// Null while no row has that name, which keeps runUntil polling.
		return null;
	}

	private static Object field(Object o, String name) throws Exception
	{
		// The first class up the chain that declares the name wins, so a subclass field hides a
		// superclass field of the same name.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			}
			catch (NoSuchFieldException e)
			{
				// a superclass's
			}
		}
		// Reached only when no class in the chain declares the field.
		throw new NoSuchFieldException(name);
	}

	private static Object fieldOrNull(Object o, String name)
	{
		try
		{
			return field(o, name);
		}
		catch (Exception e)
		{
			// Wraps the checked exception so that the read can be used inside runUntil's lambda.
			throw new AssertionError(e);
		}
	}

	/** An object of the object store stand-in (bucket rbchat), null if there is none. */
	private byte[] get(String key) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9300/rbchat/" + key).openConnection();
		try
		{
			// Any status other than 200, such as a missing key, gives null.
			if (c.getResponseCode() != 200)
				return null;
			try (InputStream in = c.getInputStream())
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				return out.toByteArray();
			}
		}
		finally
		{
			// The connection is disconnected whether the read succeeded or threw.
			c.disconnect();
		}
	}

	/** Puts an object in the object store stand-in, as another user's app uploads it. */
	private void put(String key, byte[] data) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9300/rbchat/" + key).openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream())
		{
			out.write(data);
		}
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}
}
