package com.renvovan.rbchat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.selsatec.framework.dto.DataFromClient;
import com.renvovan.rbchat.logic.main.LoginActivity;
import com.renvovan.rbchat.network.http.HttpServiceFactory4AJASONImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's host: starts the app in Robolectric against the running server stand-in, as a user
 * would (README). It launches the manifest's launcher activity, runs the main looper, and with
 * -Dhost.login=account -Dhost.psw=password logs in on the login screen (node -Dhost.node, "test"
 * by default; -Dhost.register=true registers the account first). It prints the activity shown
 * and its texts and writes a screenshot to -Dhost.screenshot (target/app.png). Not one of the
 * tests: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost
{
	@Test
	public void run() throws Exception
	{
		shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		AppHarness host = new AppHarness();
		host.launch();
		host.run(Long.getLong("host.seconds", 6) * 1000);

		String login = System.getProperty("host.login");
		if (login != null && host.current() instanceof LoginActivity)
		{
			LoginActivity a = host.pickNode(System.getProperty("host.node", "test"));
			String psw = System.getProperty("host.psw", "");
			// the server's register call (1008-1-7), sent through the app's envelope client
			if (Boolean.getBoolean("host.register"))
				HttpServiceFactory4AJASONImpl.getInstance().getDefaultService().sendObjToServer(DataFromClient.n()
						.setProcessorId(1008).setJobDispatchId(1).setActionId(7)
						.setNewData("{\"user_mail\":\"" + login + "\",\"user_psw\":\"" + psw + "\",\"nickname\":\"" + login + "\"}"));
			AppHarness.submitLogin(a, login, psw);
			host.run(Long.getLong("host.seconds", 6) * 1000);
		}

		Activity shown = host.current();
		System.out.println("[app] " + AppHarness.describe(shown));
		if (shown != null)
		{
			View root = shown.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			String file = System.getProperty("host.screenshot", "target/app.png");
			try (FileOutputStream out = new FileOutputStream(file))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("[app] screenshot: " + file);
		}
		AppHarness.release();
	}
}
