/*
 * Stand-in for the XXPermissions library (com.hjq.permissions), which no registry here serves:
 * the result callback of a permission request, as the app's PermissionManager uses it.
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback
{
	/**
	 * @param permissions the permissions granted
	 * @param all whether every requested permission was granted
	 */
	void onGranted(List<String> permissions, boolean all);

	/**
	 * @param permissions the permissions denied
	 * @param never whether the user asked not to be asked again for them
	 */
	default void onDenied(List<String> permissions, boolean never)
	{
	}
}
