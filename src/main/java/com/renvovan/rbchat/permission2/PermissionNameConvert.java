package com.renvovan.rbchat.permission2;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;

import com.renvovan.rbchat.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The names shown to the user for runtime permissions.
 */
public final class PermissionNameConvert
{
	/**
	 * @return the display names of the permissions, each name once (e.g. the three media read
	 * permissions share one name)
	 */
	public static List<String> permissionsToNames(Context context, List<String> permissions)
	{
		List<String> names = new ArrayList<>();
		for(String permission : permissions)
		{
			String name = context.getString(permissionToNameResId(permission));
			if(!names.contains(name))
				names.add(name);
		}
		return names;
	}

	/**
	 * @return the hint to give the permissions by hand in the system settings
	 */
	public static String getPermissionNames(Context context, List<String> permissions)
	{
		return MessageFormat.format(context.getString(R.string.common_permission_manual_hint),
				TextUtils.join(", ", permissionsToNames(context, permissions)));
	}

	private static int permissionToNameResId(String permission)
	{
		switch(permission)
		{
			case Manifest.permission.CAMERA:
				return R.string.common_permission_camera;
			case Manifest.permission.RECORD_AUDIO:
				return R.string.common_permission_microphone;
			case Manifest.permission.ACCESS_COARSE_LOCATION:
			case Manifest.permission.ACCESS_FINE_LOCATION:
				return R.string.common_permission_location;
			case Manifest.permission.POST_NOTIFICATIONS:
				return R.string.common_permission_post_notifications;
			case Manifest.permission.READ_MEDIA_IMAGES:
			case Manifest.permission.READ_MEDIA_VIDEO:
			case Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED:
				return R.string.common_permission_image_and_video;
			case Manifest.permission.READ_MEDIA_AUDIO:
				return R.string.common_permission_music_and_audio;
			default:
				return R.string.common_permission_storage;
		}
	}
}
