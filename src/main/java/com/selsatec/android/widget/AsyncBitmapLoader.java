/*
 * Loads bitmaps for image views from a local cache directory: a soft-referenced in-memory map is
 * checked first, then the file is decoded on the calling thread, and only if both fail is it
 * downloaded on a shared pool of three threads. A bitmap found synchronously is returned directly;
 * otherwise the method returns null and the result or failure is posted to the main thread through
 * the callback. Memory entries are keyed by file path plus requested size, so one file decoded at
 * two sizes is cached twice.
 */
package com.selsatec.android.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.selsatec.android.BitmapHelper;
import com.selsatec.android.HttpFileDownloadHelper;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载：本地缓存目录中已有的图片同步读出（并缓存在内存中），没有的从网络下载到缓存目录后回调.
 */
public class AsyncBitmapLoader
{
	/**
	 * 异步加载完成时的回调（UI主线程）.
	 */
	public interface ImageCallBack
	{
		/** 图片已下载并读出 */
		void imageLoad(ImageView imageView, Bitmap bitmap);

		/** 图片下载或读取失败 */
		default void imageLoadFaild(ImageView imageView)
		{
		}
	}

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private final String cacheDir;
	private final Map<String, SoftReference<Bitmap>> memoryCache = new HashMap<String, SoftReference<Bitmap>>();

	/**
	 * @param cacheDir 图片的本地缓存目录
	 */
	public AsyncBitmapLoader(String cacheDir)
	{
		this.cacheDir = cacheDir;
	}

	/**
	 * 加载图片，本地文件名取url路径的最后一段.
	 *
	 * @return 本地已有时为该图片，否则为null（下载后经callBack回调）
	 */
	public Bitmap loadBitmap(ImageView imageView, String url, ImageCallBack callBack)
	{
		// For example a url ending in /img/a.png is stored as a.png in the cache directory; the
		// query string is not part of the last path segment.
		return loadBitmap(imageView, url, new File(Uri.parse(url).getLastPathSegment()).getName(), callBack);
	}

	public Bitmap loadBitmap(ImageView imageView, String url, String localFileName, ImageCallBack callBack)
	{
		return loadBitmap(imageView, url, localFileName, callBack, 0, 0);
	}

	/**
	 * 加载图片.
	 *
	 * @param url 本地没有时下载的地址
	 * @param localFileName 图片在缓存目录中的文件名
	 * @param reqWidth 读出图片的参考宽度（大于0时按它缩小采样）
	 * @param reqHeight 读出图片的参考高度
	 * @return 本地已有时为该图片，否则为null（下载后经callBack回调）
	 */
	public Bitmap loadBitmap(final ImageView imageView, final String url, String localFileName
			, final ImageCallBack callBack, final int reqWidth, final int reqHeight)
	{
		final File file = new File(cacheDir, localFileName);
		// E.g. /cache/a.png#100x80, or /cache/a.png#0x0 for a full-size decode.
		final String key = file.getAbsolutePath() + "#" + reqWidth + "x" + reqHeight;
		synchronized (memoryCache)
		{
			SoftReference<Bitmap> ref = memoryCache.get(key);
			if(ref != null && ref.get() != null)
				return ref.get();
		}
		if(file.exists())
		{
			Bitmap bmp = decode(file, reqWidth, reqHeight);
			if(bmp != null)
				return bmp;
		}
		if(url == null)
			return null;

		EXECUTOR.execute(() -> {
			Bitmap bmp = null;
			try
			{
				HttpFileDownloadHelper.download(url, file, null);
				bmp = decode(file, reqWidth, reqHeight);
			}
			catch (Exception e)
			{
				// Deletes a failed download so a later call retries rather than decoding a broken
				// file; a file that downloads but fails to decode is kept and reported as a
				// failure.
				file.delete();
			}
			final Bitmap result = bmp;
			MAIN.post(() -> {
				if(callBack == null)
					return;
				if(result != null)
					callBack.imageLoad(imageView, result);
				else
					callBack.imageLoadFaild(imageView);
			});
		});
		return null;
	}

	private Bitmap decode(File file, int reqWidth, int reqHeight)
	{
		Bitmap bmp = (reqWidth > 0 && reqHeight > 0)
				? BitmapFactory.decodeFile(file.getAbsolutePath(), BitmapHelper.computeSampleSize2(file.getAbsolutePath(), reqWidth, reqHeight))
				: BitmapFactory.decodeFile(file.getAbsolutePath());
		if(bmp != null)
		{
			synchronized (memoryCache)
			{
				memoryCache.put(file.getAbsolutePath() + "#" + reqWidth + "x" + reqHeight, new SoftReference<Bitmap>(bmp));
			}
		}
		return bmp;
	}
}
