/*
 * Downloads an update package and hands it to the system installer. doUpdate checks the URL, shows
 * a progress dialog that cannot be cancelled, and starts a DownloadAsyncRoot that saves into an
 * apk folder under the cache directory. Download percentages drive the dialog, and the dialog is
 * dismissed on both completion paths. On success the file is checked against the expected size,
 * then opened with an ACTION_VIEW intent through a FileProvider uri.
 */
package com.selsatec.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Toast;

import com.renvovan.rbchat.R;

import java.io.File;

/**
 * 新版本安装包的下载和安装：下载时显示进度，下载完成后交给系统安装.
 */
public class AutoUpdateDaemon
{
	private final Activity activity;
	private final int latestVersionCode;
	private final long latestApkFileSize;
	private final String latestApkURL;

	/**
	 * @param latestVersionCode 新版本的版本号
	 * @param latestApkFileSize 新版本安装包的字节数（小于等于0时不检查下载的大小）
	 * @param latestApkURL 新版本安装包的下载地址
	 */
	public AutoUpdateDaemon(Activity activity, int latestVersionCode, long latestApkFileSize, String latestApkURL)
	{
		this.activity = activity;
		this.latestVersionCode = latestVersionCode;
		this.latestApkFileSize = latestApkFileSize;
		this.latestApkURL = latestApkURL;
	}

	/**
	 * 开始下载，完成后打开系统的安装界面.
	 */
	public void doUpdate() throws Exception
	{
		// Fails before any dialog is shown, so nothing needs dismissing on this path.
		if(latestApkURL == null || latestApkURL.length() == 0)
			throw new IllegalArgumentException("No download URL for version " + latestVersionCode);

		final ProgressDialog pd = new ProgressDialog(activity);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setTitle(activity.getString(R.string.fw_update_downloading));
		pd.setMax(100);
		// Not cancelable, so the dialog stays up until one of the two completion callbacks
		// dismisses it.
		pd.setCancelable(false);
		pd.show();

		File dir = new File(activity.getCacheDir(), "apk");
		new HttpFileDownloadHelper.DownloadAsyncRoot(activity, latestApkURL, dir.getAbsolutePath())
		{
			@Override
			protected void onProgressUpdate(Integer... values)
			{
				// values[0] is the whole-number percentage published by the download, matching the
				// maximum of 100 set above.
				pd.setProgress(values[0]);
			}

			@Override
			protected void onPostExecute_onSucess(String localPath)
			{
				pd.dismiss();
				File apk = new File(localPath);
				// The size is checked only when one was given. For example, an expected 5,242,880
				// bytes against a 5,000,000-byte file deletes the file and shows the failure toast
				// instead of installing.
				if(latestApkFileSize > 0 && apk.length() != latestApkFileSize)
				{
					apk.delete();
					Toast.makeText(activity, activity.getString(R.string.fw_update_download_failed), Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(OpenFileUtil.getUri(activity, apk), "application/vnd.android.package-archive");
				// The installer reads the package through a content uri, so it needs the read
				// grant.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				activity.startActivity(intent);
			}

			@Override
			protected void onPostExecute_onException(Exception e)
			{
				pd.dismiss();
				Toast.makeText(activity, activity.getString(R.string.fw_update_download_failed), Toast.LENGTH_LONG).show();
			}
		}.execute();
	}
}
