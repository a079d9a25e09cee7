/*
 * Draws a centred row of dots, count of them, with the dot at index white and the rest grey; each
 * setter triggers a redraw.
 */
package com.renvovan.mall.logic.shop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 图片广告位下方的小圆点：一张图片一个点，当前显示的那张的点高亮.
 */
public class IndicationDotList extends View
{
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int count = 0;
	private int index = 0;

	public IndicationDotList(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setCount(int count)
	{
		this.count = count;
		invalidate();
	}

	public void setIndex(int index)
	{
		this.index = index;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The radius is a quarter of the height and dot centres are four radii apart. For example,
		// height 16 with three dots gives radius 4, step 16, and a first centre at (width - 32) /
		// 2.
		float radius = getHeight() / 4f;
		float step = radius * 4;
		float x = (getWidth() - step * (count - 1)) / 2f;
		for (int i = 0; i < count; i++)
		{
			paint.setColor(i == index ? Color.WHITE : Color.GRAY);
			canvas.drawCircle(x + i * step, getHeight() / 2f, radius, paint);
		}
	}
}
