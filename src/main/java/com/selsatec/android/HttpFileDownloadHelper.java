/*
 * Downloads a URL into a local file over HttpURLConnection. download streams the body into a
 * uniquely named temporary file in the target folder, reporting whole percentages as they change.
 * It then renames that file to the destination, so the destination appears only after the copy
 * completes. DownloadAsyncRoot runs download on a background thread through NewAsyncTask and
 * forwards percentages with publishProgress. On the main thread it routes the result to the
 * success hook with the file path, or to the failure hook with the exception.
 */
package com.selsatec.android;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.IntConsumer;

/**
 * HTTP文件下载.
 */
public class HttpFileDownloadHelper
{
	/**
	 * 把url指向的文件下载为dest（先写到临时文件，完成后改名；dest所在目录不存在时先创建）.
	 *
	 * @param onPercent 下载进度（百分比）的监听，可为null
	 * @throws IOException 下载失败时
	 */
	public static void download(String url, File dest, IntConsumer onPercent) throws IOException
	{
		File parent = dest.getParentFile();
		if(parent != null && !parent.exists())
			parent.mkdirs();
		HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
		// Fifteen seconds to connect and thirty seconds per blocking read; past either, a
		// SocketTimeoutException ends the download.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		try
		{
			// Any status other than 200 fails, including 206 and any 3xx that reaches this point.
			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			// This is -1 when the server sends no length; every percentage is then 0, so a single
			// 0 is reported.
			long total = conn.getContentLengthLong();
			// a temporary file of its own: the same picture may be downloaded twice at once (the
			// chat list's loader and the viewer), and the two must not write into one file
			File part = File.createTempFile(dest.getName(), ".part", dest.getAbsoluteFile().getParentFile());
			try(InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				byte[] buf = new byte[8192];
				long done = 0;
				int n, lastPercent = -1;
				// Reports only when the whole-number percent changes. For a 1,000,000-byte body, 0
				// is reported once and 1 only after 10,000 bytes are written.
				while((n = in.read(buf)) != -1)
				{
					out.write(buf, 0, n);
					done += n;
					int percent = (total > 0 ? (int)(done * 100 / total) : 0);
					if(onPercent != null && percent != lastPercent)
					{
						lastPercent = percent;
						onPercent.accept(percent);
					}
				}
			}
			// renameTo signals failure by returning false, so that is turned into an IOException
			// here.
			if(!part.renameTo(dest))
				throw new IOException("Cannot rename " + part + " to " + dest);
		}
		finally
		{
			// Runs on success and on failure, releasing the connection either way.
			conn.disconnect();
		}
	}

	/**
	 * 把url指向的文件下载到指定目录的异步任务（文件名取url路径的最后一段）.
	 * <p>
	 * 下载中以百分比报告进度（{@link #onProgressUpdate}），完成后在UI主线程中调用
	 * {@link #onPostExecute_onSucess}（参数为本地文件的完整路径）或{@link #onPostExecute_onException}.
	 */
	public abstract static class DownloadAsyncRoot extends NewAsyncTask<Object, Integer, Object>
	{
		protected Context context;
		protected String url;
		protected String saveDir;

		/**
		 * @param saveDir 保存的目录，为null时存到应用的缓存目录
		 */
		public DownloadAsyncRoot(Context context, String url, String saveDir)
		{
			this.context = context;
			this.url = url;
			this.saveDir = saveDir;
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			try
			{
				File dir = new File(saveDir != null ? saveDir : context.getCacheDir().getAbsolutePath());
				// getName keeps only the last path part, dropping the query string and any
				// separator left after decoding; a path ending in /a/b.jpg with a query saves as
				// b.jpg. A URL with no path segment makes new File(null) throw, which the catch
				// below turns into the result.
				String name = new File(Uri.parse(url).getLastPathSegment()).getName();
				// Empty, "." and ".." would point at the folder itself or its parent rather than a
				// file inside it.
				if(name.isEmpty() || name.equals(".") || name.equals(".."))
					throw new IOException("Invalid file name in " + url);
				File dest = new File(dir, name);
				// Each percent is posted to the main thread, where onProgressUpdate receives it as
				// values[0].
				download(url, dest, percent -> publishProgress(percent));
				return dest.getAbsolutePath();
			}
			catch (Exception e)
			{
				// The exception is returned rather than thrown, so onPostExecute can tell failure
				// from success by the result's type.
				return e;
			}
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Final, so subclasses cannot bypass this split. Any result that is not an exception
			// is the path string returned by doInBackground.
			if(result instanceof Exception)
				onPostExecute_onException((Exception)result);
			else
				onPostExecute_onSucess((String)result);
		}

		/**
		 * 下载成功.
		 *
		 * @param localPath 下载后的本地文件完整路径
		 */
		protected abstract void onPostExecute_onSucess(String localPath);

		/**
		 * 下载失败.
		 */
		protected abstract void onPostExecute_onException(Exception e);
	}
}
