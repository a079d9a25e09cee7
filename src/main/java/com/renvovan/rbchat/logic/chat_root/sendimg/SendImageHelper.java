/*
 * Keeps image-message files in step between a local cache folder and remote storage reached
 * through AWSS3Helper. The file name comes from the MD5 of the compressed content. Upload and
 * download both use the IMAGE_MESSAGE media type with the same bare file name. The directory
 * methods return null when the default cache directory is null or missing on disk, and that null
 * is passed on to every caller rather than turned into a bad path. The upload tells its listener
 * about each stage.
 */
package com.renvovan.rbchat.logic.chat_root.sendimg;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.renvovan.rbchat.logic.chat_root.AbstractChattingListAdapterExt;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.network.http.AWSS3Helper;
import com.renvovan.rbchat.utils.ToolKits;

import java.io.File;

/**
 * 图片消息的通用帮助类：图片文件的本地目录、文件名、上传和下载地址.
 */
public class SendImageHelper
{
	private static final String TAG = SendImageHelper.class.getSimpleName();

	/**
	 * 图片消息的文件名：压缩后文件内容的MD5码加扩展名.
	 */
	public static String constructImageFileName(String md5)
	{
		// For example, an MD5 of "abc" gives "abc.jpg", the same name used locally and as the
		// remote key suffix.
		return md5 + ".jpg";
	}

	/**
	 * 以“/”结束的图片消息文件目录，取不到时为null.
	 */
	public static String getSendPicSavedDirHasSlash()
	{
		String dir = getSendPicSavedDir();
		// Without this null check, a missing directory would turn into the literal path "null/".
		return dir == null ? null : dir + "/";
	}

	/**
	 * 图片消息文件（发出的和收到的）的本地目录，取不到缓存目录时为null.
	 */
	public static String getSendPicSavedDir()
	{
		File rootDir = ToolKits.getDefaultCacheDir();
		// A cache directory that exists as a File object but not on disk also gives null. The
		// image folder itself is not created here; createTempImageFileLocation calls mkdirs.
		if(rootDir != null && rootDir.exists())
			return rootDir.getAbsolutePath() + "/rainbowchatx_pro/img";
		return null;
	}

	/**
	 * 图片消息中的图片文件的下载地址.
	 *
	 * @param needDump 未使用
	 */
	public static String getImageDownloadURL(Context context, String fileName, boolean needDump)
	{
		return AWSS3Helper.getDownloadFileUrl(AWSS3Helper.MediaType.IMAGE_MESSAGE, fileName);
	}

	/**
	 * 上传图片消息的图片文件（图片目录中的fileName），结果通过completeUploadLisener回调.
	 *
	 * @param fileName 图片文件名（无路径）
	 * @param notUsed 未使用
	 */
	public static void processImageUpload(Context context, String fileName, final Message.SendStatusSecondaryResult completeUploadLisener, boolean notUsed)
	{
		// The listener first hears processing(). After that it hears processFaild() below, or
		// whatever result the upload callback reports.
		completeUploadLisener.processing();
		String dir = getSendPicSavedDirHasSlash();
		File file = dir == null ? null : new File(dir + fileName);
		// A null dir (no usable cache directory) and a missing file fail in the same way.
		if(file == null || !file.exists())
		{
			Log.w(TAG, "【SendPic】要上传的图片文件不存在：" + file);
			completeUploadLisener.processFaild();
			return;
		}

		AWSS3Helper.uploadFile(context, file, AWSS3Helper.getS3KeyWithType(AWSS3Helper.MediaType.IMAGE_MESSAGE, fileName), new AWSS3Helper.Callback()
		{
			@Override
			public void onSuccess()
			{
				completeUploadLisener.processOk();
			}

			@Override
			public void onFailure()
			{
				completeUploadLisener.processFaild();
			}

			// Progress is ignored, so the listener only ever gets the start and the final result.
			@Override
			public void onProgress(double progress)
			{
			}
		});
	}

	/**
	 * 在ImageView中显示图片消息的图片（本地有文件时用本地文件，否则从服务端下载）.
	 */
	public static void loadImage(Context context, String fileName, ImageView imageView)
	{
		AbstractChattingListAdapterExt.loadImageForMessage(context, imageView, getImageDownloadURL(context, fileName, false), fileName);
	}
}
