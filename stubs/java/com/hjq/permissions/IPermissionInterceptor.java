/*
 * Stand-in for the XXPermissions library (com.hjq.permissions), which no registry here serves:
 * the hook an app gives a request to act before the system asks the user.
 */
package com.hjq.permissions;

import android.app.Activity;

import java.util.List;

public interface IPermissionInterceptor
{
	/**
	 * Called before the system asks the user for permissions (those not yet granted); the
	 * interceptor runs request to ask.
	 */
	void launchPermissionRequest(Activity activity, List<String> permissions, Runnable request);
}
