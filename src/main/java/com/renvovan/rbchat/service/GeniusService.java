package com.renvovan.rbchat.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The app's local service, bound by the main screen for as long as it lives (which keeps the
 * process up while the main screen is in the background).
 */
public class GeniusService extends Service
{
	private final IBinder binder = new LocalBinder();

	public class LocalBinder extends Binder
	{
		public GeniusService getService()
		{
			return GeniusService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
}
