/*
 * Static helpers that move bitmaps between files, content uris and drawable resources, and compute
 * sizes for shrinking them. The sampling and percent helpers only compute values;
 * decreaseBitmapSize applies a percent, so the result of calculateBitmapDecreasePercent can be
 * passed straight into it. Most failures come back as false or null rather than as exceptions.
 */
package com.selsatec.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片（Bitmap）处理工具.
 */
public class BitmapHelper
{
	/**
	 * 把图片以JPEG格式保存到文件.
	 *
	 * @param quality 压缩质量（0~100）
	 * @return true表示保存成功
	 */
	public static boolean saveBitmapToFile(Bitmap bmp, int quality, File file)
	{
		if(bmp == null || file == null)
			return false;
		// try-with-resources closes the stream whether compress succeeds, fails or throws.
		try(OutputStream out = new FileOutputStream(file))
		{
			return bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * 读取Uri指向的图片.
	 *
	 * @return 图片，读取失败时为null
	 */
	public static Bitmap decodeUriAsBitmap(Context context, Uri uri)
	{
		// Exceptions from opening the uri or decoding it are caught and give null, as does data
		// that BitmapFactory cannot decode.
		try(InputStream in = context.getContentResolver().openInputStream(uri))
		{
			return BitmapFactory.decodeStream(in);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * 读取图片文件时所用的选项：采样率使读出的图片不小于reqWidth x reqHeight时尽量小.
	 */
	public static BitmapFactory.Options computeSampleSize2(String filePath, int reqWidth, int reqHeight)
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This pass reads bounds only: it fills outWidth and outHeight without allocating pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);

		int sampleSize = 1;
		// Doubles the sample size while the next halving still meets both requested sizes. For
		// 4000x3000 with a request of 1000x700: 2 gives 2000x1500, 4 gives 1000x750, and 8 would
		// give 500x375, so 4 is kept. An unreadable file leaves outWidth at -1, so the size stays
		// 1.
		while(opts.outWidth / (sampleSize * 2) >= reqWidth && opts.outHeight / (sampleSize * 2) >= reqHeight)
			sampleSize *= 2;

		// Reset, so the returned options decode real pixels when passed to decodeFile again.
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sampleSize;
		return opts;
	}

	/**
	 * 图片缩小到不超过maxWidth x maxHeight（保持宽高比）所需的比例；本来就不超过时为1.
	 */
	public static float calculateBitmapDecreasePercent(Bitmap bmp, int maxWidth, int maxHeight)
	{
		// Takes the tighter of the two ratios so both sides fit; a 2000x1000 bitmap limited to
		// 800x800 gives min(0.4, 0.8) = 0.4.
		float percent = Math.min((float)maxWidth / bmp.getWidth(), (float)maxHeight / bmp.getHeight());
		// Capped at 1, so images already within the limits are never enlarged.
		return Math.min(percent, 1f);
	}

	/**
	 * 按比例缩放图片.
	 *
	 * @param percent 缩放比例
	 * @param filter true表示缩放时进行平滑处理
	 * @return 缩放后的图片，失败时为null
	 */
	public static Bitmap decreaseBitmapSize(Bitmap bmp, float percent, boolean filter)
	{
		try
		{
			// Each side is at least 1 pixel, because createScaledBitmap rejects zero. For example,
			// 3x1 at 0.2 rounds to 1x0 and becomes 1x1.
			int w = Math.max(1, Math.round(bmp.getWidth() * percent));
			int h = Math.max(1, Math.round(bmp.getHeight() * percent));
			return Bitmap.createScaledBitmap(bmp, w, h, filter);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * 把drawable资源画成Bitmap.
	 *
	 * @return 图片，资源无效时为null
	 */
	public static Bitmap drawableToBitmap(Context context, int drawableResId)
	{
		Drawable d = ContextCompat.getDrawable(context, drawableResId);
		if(d == null)
			return null;
		// A bitmap drawable's own bitmap is returned directly, with no drawing.
		if(d instanceof BitmapDrawable && ((BitmapDrawable)d).getBitmap() != null)
			return ((BitmapDrawable)d).getBitmap();

		// Drawables without an intrinsic size report -1; clamping to 1 keeps createBitmap from
		// rejecting the size.
		int w = Math.max(1, d.getIntrinsicWidth());
		int h = Math.max(1, d.getIntrinsicHeight());
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		d.setBounds(0, 0, w, h);
		d.draw(canvas);
		return bmp;
	}
}
