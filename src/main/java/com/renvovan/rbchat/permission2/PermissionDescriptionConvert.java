/*
 * Builds a multi-line explanation of why the app needs a set of runtime permissions.
 * getPermissionDescription turns the raw permissions into entries via
 * PermissionNameConvert.permissionsToNames, then writes one line per entry as the entry, a colon
 * resource and a usage sentence from permissionsToDescription.
 */
package com.renvovan.rbchat.permission2;

import android.content.Context;

import com.renvovan.rbchat.R;

import java.util.List;

public final class PermissionDescriptionConvert {

	/**
	 * 动态权限短文说明获取方法.
	 * */
	public static String getPermissionDescription(Context context, List<String> permissions) {
		StringBuilder dialogContent = new StringBuilder();

		for (String permission : PermissionNameConvert.permissionsToNames(context, permissions)) {
			dialogContent.append(permission).append(context.getString(R.string.common_permission_colon))
					.append(permissionsToDescription(context, permission)).append("\n");
		}
		// trim drops the newline after the last entry; an empty list yields an empty string.
		return dialogContent.toString().trim();
	}

	/**
	 * 动态权限短文说明获取方法.
	 * */
	public static String permissionsToDescription(Context context, String permission) {
		// This generic sentence wrapping the entry is returned when permission is null or matches
		// none of the five labels below.
		String description = context.getString(R.string.used_for) + permission + context.getString(R.string.business);
		if (permission != null) {
			// Matching is against localized label resources, so the argument must be label text
			// from the same Context, not a Manifest permission constant.
			if (permission.equals(context.getString(R.string.common_permission_camera))) {
				description = context.getString(R.string.used_for_picture);
			} else if (permission.equals(context.getString(R.string.common_permission_image_and_video))) {
				description = context.getString(R.string.used_for_video);
			} else if (permission.equals(context.getString(R.string.common_permission_music_and_audio))) {
				description = context.getString(R.string.used_for_voice);
			} else if (permission.equals(context.getString(R.string.common_permission_post_notifications))) {
				description = context.getString(R.string.used_to_push);
			} else if (permission.equals(context.getString(R.string.common_permission_storage))) {
				description = context.getString(R.string.used_for_file);
			}
		}
		return description;
	}
}
