/*
 * Shows a bitmap in an ImageView as a RoundedBitmapDrawable with the given corner radius. When a
 * border width is given, it first paints a rounded border onto a copy of the bitmap. The resource
 * overload turns the drawable into a bitmap via BitmapHelper and does nothing if that gives null.
 */
package com.selsatec.android.x;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.selsatec.android.BitmapHelper;

/**
 * 把图片以圆角（可带边框）显示到ImageView.
 */
public class RoundedBitmapDrawableUtility
{
	/**
	 * 以圆角显示drawable资源.
	 */
	public static void toRound(Context context, int drawableResId, ImageView imageView, int cornerRadius, int borderWidth, int borderColorResId)
	{
		Bitmap bmp = BitmapHelper.drawableToBitmap(context, drawableResId);
		if(bmp != null)
			toRound(context, bmp, imageView, cornerRadius, borderWidth, borderColorResId);
	}

	/**
	 * 以圆角显示图片.
	 *
	 * @param cornerRadius 圆角半径（像素）
	 * @param borderWidth 边框宽度（像素，0为无边框）
	 * @param borderColorResId 边框颜色的资源id
	 */
	public static void toRound(Context context, Bitmap bitmap, ImageView imageView, int cornerRadius, int borderWidth, int borderColorResId)
	{
		Bitmap src = bitmap;
		// A zero or negative width skips the border and rounds the given bitmap directly.
		if(borderWidth > 0)
		{
			// 先把图片画到带边框的底图上
			src = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(src);
			canvas.drawBitmap(bitmap, 0, 0, null);
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(borderWidth);
			p.setColor(ContextCompat.getColor(context, borderColorResId));
			// A stroke is centered on its path, so insetting the rectangle by half the width keeps
			// the whole border inside the bitmap; e.g. a 4 px border gives a rectangle inset by 2
			// px.
			float half = borderWidth / 2f;
			canvas.drawRoundRect(new RectF(half, half, src.getWidth() - half, src.getHeight() - half), cornerRadius, cornerRadius, p);
		}
		RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(context.getResources(), src);
		// The same radius as the border, so the rounded clip follows the stroke's corners.
		d.setCornerRadius(cornerRadius);
		d.setAntiAlias(true);
		imageView.setImageDrawable(d);
	}
}
