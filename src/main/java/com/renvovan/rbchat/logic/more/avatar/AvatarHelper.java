/*
 * Finds, shows, reads and deletes user avatars, both in a local cache directory under the default
 * cache root and remotely through the S3 helper, keyed by uid + ".jpg". Cached files are named
 * uid_md5.jpg, and the lookup and delete methods both split names at the first underscore and
 * compare that prefix with the uid exactly. showAvatarImage opens the remote URL when the IM SDK
 * reports a server connection, and otherwise opens the newest cached file. AvatarUploadAsync runs
 * an HTTP upload in the background and hands the preview bitmap to subclass hooks.
 */
package com.renvovan.rbchat.logic.more.avatar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.selsatec.android.BitmapHelper;
import com.selsatec.android.IntentFactory;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.network.http.AWSS3Helper;
import com.renvovan.rbchat.network.http.HttpFileUploadHelper;
import com.renvovan.rbchat.utils.ToolKits;

import java.io.File;
import java.util.HashMap;
import java.util.Observer;

import net.renvovan.mobileimsdk.android.ClientCoreSDK;

/**
 * 头像工具类。
 */
public class AvatarHelper {
	private final static String TAG = AvatarHelper.class.getSimpleName();

	/**
	 * 根据用户uid找到该用户头像资源后进行大图显示（展示任意好友或自己的头像）。
	 *
	 * @param sourceActivity
	 * @param uid
	 * @param callback 本参数可为null
	 */
	public static void showAvatarImage(Activity sourceActivity,
			String uid, Observer callback)
	{
		// When connected, the viewer gets the URL and the avatar cache directory as its save
		// location, which may be null; nothing here checks that the remote file exists.
		if(ClientCoreSDK.getInstance().isConnectedToServer())
		{
			String url = AvatarHelper.getUserAvatarDownloadURL2022(uid);
			Intent intent = IntentFactory.createImageViewActivityIntent_fromUrl(
					sourceActivity, url, getUserAvatarSavedDir(sourceActivity));
			sourceActivity.startActivity(intent);
		}
		else
		{
			// Offline with no cached file for this uid, no activity is started and the method
			// returns quietly.
			File localAvatar = AvatarHelper.getUserCachedAvatar(sourceActivity, uid);
			if(localAvatar != null)
			{
				Intent intent = IntentFactory.createImageViewActivityIntent_fromFile(
						sourceActivity, localAvatar.getAbsolutePath());
				sourceActivity.startActivity(intent);
			}
		}
	}

	/**
	 * Builds the cache name that the lookup and delete methods parse: uid "10" and md5 "ab12" give
	 * "10_ab12.jpg"; if either part is null it logs and returns null.
	 */
	public static String getUserCachedAvatarFileName(String uid, String md5ForCachedAvatar)
	{
		if(uid==null || md5ForCachedAvatar == null)
		{
			Log.w(TAG, "无效的参数：uid == null || md5ForCachedAvatar == null!");
			return null;
		}
		else
		{
			return uid + "_" + md5ForCachedAvatar + ".jpg";
		}
	}

	/**
	 * The remote name depends only on the uid, for example "10.jpg", so each upload targets the
	 * same object; the md5 appears only in local cache names.
	 */
	public static String getUserAvatarDownloadURL2022(String uid) {
		return AWSS3Helper.getDownloadFileUrl(AWSS3Helper.MediaType.USER_AVATAR, uid + ".jpg");
	}

	public static String getUserAvatarSavedDirHasSlash(Context cxt) {
		String path = getUserAvatarSavedDir(cxt);
		return path == null ? null : path + "/";
	}

	/**
	 * Only the cache root is checked, so the returned ".../rainbowchatx_pro/img" path may not
	 * exist yet; AvatarWrapper's temp-path getter creates it with mkdirs.
	 */
	public static String getUserAvatarSavedDir(Context cxt) {
		File dirFile = ToolKits.getDefaultCacheDir();
		// Null when the cache root is missing; callers must check for that null before wrapping
		// this in new File(...).
		if(dirFile == null || !dirFile.exists())
			return null;

		return dirFile.getAbsolutePath() + "/rainbowchatx_pro/img";
	}

	/**
	 * The fifth task argument is kept in bmOfTempAvatar so it can be passed to afterSucess on
	 * success or recycled on failure.
	 */
	public static abstract class AvatarUploadAsync extends DataLoadingAsyncTask<Object, Integer, Boolean> {
		private Bitmap bmOfTempAvatar = null;

		public AvatarUploadAsync(Activity parentActivity) {
			super(parentActivity, parentActivity.getString(R.string.user_info_avatar_uploading));
		}

		@Override
		protected Boolean doInBackground(Object... args) {
			boolean flag = false; // 标识状态：是否已经成功完成用户头像上传

			// Expects exactly five arguments in this order: destination URL, file name, local
			// path, uid and preview bitmap; any other count logs and returns false without
			// uploading.
			if (args != null && args.length == 5) {
				String fileDestUrl = (String) args[0];
				String fileName = (String) args[1];
				String filePath = (String) args[2];
				String uid = (String) args[3];
				this.bmOfTempAvatar = (Bitmap) args[4];

				// 准备要提交到服务端的附加参数
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("user_uid", uid);
				params.put("file_name", fileName);

				flag = HttpFileUploadHelper.uploadFile(fileDestUrl, fileName, filePath, params);
			}
			else {
				Log.e(AvatarUploadAsync.class.getSimpleName(), "无效的参数个数："
						+ (args != null ? args.length : 0));
			}

			return flag;
		}

		@Override
		protected void onPostExecuteImpl(Object processResultOjb) {
			// A null result runs neither hook; on false the bitmap is recycled before afterFaild,
			// so afterFaild must not draw it.
			if (processResultOjb != null) {
				if ((Boolean) processResultOjb) {
					this.afterSucess(bmOfTempAvatar);
				} else {
					if (this.bmOfTempAvatar != null && !this.bmOfTempAvatar.isRecycled())
						this.bmOfTempAvatar.recycle();

					this.afterFaild();
				}
			}
		}

		protected abstract void afterFaild();

		protected abstract void afterSucess(Bitmap bitmapOfAvatar);
	}

	/**
	 * Deletes every cached file of this uid except the one named by md5ToExcept; when md5ToExcept
	 * is null, all of that uid's files go, and delete results are ignored.
	 */
	public static void deleteUserAvatar(Context context, String uid, String md5ToExcept) {
		String allAvatarDir = AvatarHelper.getUserAvatarSavedDir(context);
		File allAvatarDirFile = allAvatarDir == null ? null : new File(allAvatarDir);
		if (allAvatarDirFile != null && allAvatarDirFile.exists()) {
			File[] files = allAvatarDirFile.listFiles();
			if (files != null && (files.length > 0)) {
				for (File f : files) {
					String fN = f.getName();
					// The shared temp file "local_avatar_temp.jpg" splits to the prefix "local",
					// so it only matches a uid equal to "local".
					int idx = fN.indexOf("_");
					if (fN != null && idx != -1) {
						// 以"uid_"为前缀精确匹配，避免uid为1时误匹配到uid为10、11等用户的头像文件
						String curUserId = fN.substring(0, idx);
						if (curUserId != null && curUserId.equals(uid)
								&& (md5ToExcept == null || !fN.equals(getUserCachedAvatarFileName(uid, md5ToExcept)))) {
							f.delete();
						}
					}
				}
			}
		} else {
			Log.d(TAG, "【ChangeAvatar】用户的头像缓存目录不存，上传自己头像操作时无需尝试删除自己的头像缓存.");
		}
	}

	/**
	 * 根据指定的UID读取本地缓存头像的Bitmap。
	 *
	 * @param context
	 * @param uid
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public static Bitmap getUserCachedAvatarBitmap(Context context, String uid, int reqWidth, int reqHeight) {
		File cachedFile = getUserCachedAvatar(context, uid);
		if (cachedFile != null && cachedFile.exists()) {
			// The sample size is computed from the file and the requested size, so large cached
			// images decode at reduced resolution; no cached file gives null.
			return BitmapFactory.decodeFile(cachedFile.getAbsolutePath(), BitmapHelper.computeSampleSize2(cachedFile.getAbsolutePath(),
					reqWidth, reqHeight));
		}
		return null;
	}

	/**
	 * 根据指定的UID读取本地缓存头像文件的File对象（有多个时取最近修改的那个）。
	 *
	 * @param context
	 * @param uid
	 * @return
	 */
	public static File getUserCachedAvatar(Context context, String uid) {
		String allAvatarDir = AvatarHelper.getUserAvatarSavedDir(context);
		File allAvatarDirFile = allAvatarDir == null ? null : new File(allAvatarDir);
		File latestCachedFile = null;
		if (uid != null && allAvatarDirFile != null && allAvatarDirFile.exists()) {
			File[] files = allAvatarDirFile.listFiles();
			if (files != null && files.length>0) {
				for (File f : files) {
					String fN = f.getName();
					int idx = fN.indexOf("_");
					if (fN != null && idx != -1) {
						// 以"uid_"为前缀精确匹配，避免uid为1时误匹配到uid为10、11等用户的头像文件
						String curUserId = fN.substring(0, idx);
						// Keeps the file with the greatest lastModified; on a tie the one listed
						// first stays.
						if (curUserId != null && curUserId.equals(uid)
								&& (latestCachedFile == null || f.lastModified()>latestCachedFile.lastModified())) {
							latestCachedFile = f;
						}
					}
				}
			}
		}
		return latestCachedFile;
	}
}
