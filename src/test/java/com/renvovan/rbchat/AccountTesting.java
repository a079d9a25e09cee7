package com.renvovan.rbchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * What the account and profile tests share: results handed back between screens, the dialog
 * shown, a picture to pick and an HTTP status.
 */
public class AccountTesting
{
	/** Hands the result that from finished with to to, as the system does after startActivityForResult. */
	public static void handBack(Activity from, Activity to)
	{
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** Whether the dialog shown last is up and shows message. */
	public static boolean dialogShows(String message)
	{
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing())
			return false;
		List<String> texts = new ArrayList<>();
		AppHarness.collectTexts(d.getWindow().getDecorView(), texts);
		return texts.contains(message);
	}

	/**
	 * Taps the view that changes an avatar, picks a picture of the colour from the album in the
	 * menu that pops up and lets the crop screen answer (the app crops into its own file).
	 */
	public static void pickAvatarFromAlbum(Activity activity, View tap, int color) throws Exception
	{
		File picture = picture(color);
		tap.performClick();
		PopupWindow menu = shadowOf(AppHarness.app()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.main_more_change_avatar_dialog_btn_pick_photo).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
	}

	/** A 64x64 picture of one colour, as a PNG file in the app's cache. */
	public static File picture(int color) throws Exception
	{
		File f = new File(AppHarness.app().getCacheDir(), "picked" + color + ".png");
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** The HTTP status of a GET of url (-1 when it can't be had). */
	public static int status(String url)
	{
		try
		{
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			int code = c.getResponseCode();
			c.disconnect();
			return code;
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}
