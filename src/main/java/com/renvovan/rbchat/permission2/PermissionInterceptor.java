package com.renvovan.rbchat.permission2;

import android.app.Activity;

import com.hjq.permissions.IPermissionInterceptor;
import com.selsatec.android.widget.WidgetUtils;

import java.util.List;

/**
 * Tells the user what the permissions are for before the system asks for them.
 */
public final class PermissionInterceptor implements IPermissionInterceptor
{
	@Override
	public void launchPermissionRequest(Activity activity, List<String> permissions, Runnable request)
	{
		WidgetUtils.showToastLong(activity, PermissionDescriptionConvert.getPermissionDescription(activity, permissions), WidgetUtils.ToastType.INFO);
		request.run();
	}
}
