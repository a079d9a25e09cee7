/*
 * Stand-in for the XXPermissions library (com.hjq.permissions), which no registry here serves:
 * requests runtime permissions through Android's own API (a headless fragment receives the
 * result), with the members the app calls.
 */
package com.hjq.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class XXPermissions
{
	private final Context context;
	private final List<String> permissions = new ArrayList<>();
	private IPermissionInterceptor interceptor = null;

	private XXPermissions(Context context)
	{
		this.context = context;
	}

	public static XXPermissions with(Context context)
	{
		return new XXPermissions(context);
	}

	public XXPermissions permission(String... permissions)
	{
		this.permissions.addAll(Arrays.asList(permissions));
		return this;
	}

	public XXPermissions interceptor(IPermissionInterceptor interceptor)
	{
		this.interceptor = interceptor;
		return this;
	}

	public static boolean isGranted(Context context, String... permissions)
	{
		for(String permission : permissions)
		{
			if(context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}

	/** Opens the app's page of the system settings, where permissions are given by hand. */
	public static void startPermissionActivity(Activity activity, List<String> permissions)
	{
		activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", activity.getPackageName(), null)));
	}

	/**
	 * Asks for the permissions not yet granted; the callback hears the granted ones and, if any
	 * was refused, the denied ones.
	 */
	public void request(OnPermissionCallback callback)
	{
		List<String> denied = new ArrayList<>();
		for(String permission : permissions)
		{
			if(!isGranted(context, permission))
				denied.add(permission);
		}
		if(denied.isEmpty())
		{
			callback.onGranted(new ArrayList<>(permissions), true);
			return;
		}
		if(!(context instanceof Activity))
		{
			callback.onDenied(denied, false);
			return;
		}
		Activity activity = (Activity) context;
		Runnable request = () -> {
			RequestFragment fragment = new RequestFragment();
			fragment.permissions = permissions;
			fragment.callback = callback;
			activity.getFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
		};
		if(interceptor != null)
			interceptor.launchPermissionRequest(activity, denied, request);
		else
			request.run();
	}

	/** Asks the system once it is attached and reports the user's answer. */
	public static final class RequestFragment extends Fragment
	{
		private List<String> permissions;
		private OnPermissionCallback callback;

		@Override
		public void onAttach(Context context)
		{
			super.onAttach(context);
			if(permissions != null)
				requestPermissions(permissions.toArray(new String[0]), 1);
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] names, int[] results)
		{
			List<String> granted = new ArrayList<>();
			List<String> denied = new ArrayList<>();
			boolean never = false;
			for(int i = 0; i < names.length; i++)
			{
				if(results[i] == PackageManager.PERMISSION_GRANTED)
					granted.add(names[i]);
				else
				{
					denied.add(names[i]);
					never |= !shouldShowRequestPermissionRationale(names[i]);
				}
			}
			if(!granted.isEmpty())
				callback.onGranted(granted, denied.isEmpty());
			if(!denied.isEmpty())
				callback.onDenied(denied, never);
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}
}
