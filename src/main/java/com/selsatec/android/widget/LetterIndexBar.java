/*
 * Draws a vertical column of 29 equal-height labels (two symbols, A to Z, then #) and turns
 * touches on it into letter selections. onTouchEvent maps the finger's y position to a cell index
 * and stores it in touchIndex. It then requests a redraw so onDraw paints that cell in the
 * selected color, and it notifies the listener only when the index changes. Lifting or cancelling
 * the touch resets touchIndex to -1 through resetTouchIndex and then reports the release.
 */
package com.selsatec.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.renvovan.rbchat.R;

/**
 * 竖直的字母索引条（↑、☆、A~Z、#），按住或滑过某个字母时通知监听.
 */
public class LetterIndexBar extends View
{
	private static final String[] LETTERS = {"\u2191", "\u2606", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L"
		, "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

	/**
	 * 字母选中的监听.
	 */
	public interface OnLetterIndexSlectionListener
	{
		/** 按住或滑到了某个字母 */
		void onLetterIndexSelected(String letter);

		/** 手指离开了索引条 */
		void onLetterIndexUnselected();
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int normalColor;
	private final int selectedColor;
	/**
	 * -1 means no cell is selected; onDraw compares every cell index against it, so -1 paints all
	 * labels in the normal color.
	 */
	private int touchIndex = -1;
	private OnLetterIndexSlectionListener listener = null;

	public LetterIndexBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		normalColor = ContextCompat.getColor(context, R.color.fw_letter_index_normal);
		selectedColor = ContextCompat.getColor(context, R.color.fw_letter_index_selected);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnLetterIndexSelectionListener(OnLetterIndexSlectionListener listener)
	{
		this.listener = listener;
	}

	/**
	 * 清除选中的字母.
	 */
	public void resetTouchIndex()
	{
		touchIndex = -1;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Each label gets an equal share of the height; e.g. a 580 px tall bar gives 580 / 29 = 20
		// px per cell.
		float cellHeight = (float)getHeight() / LETTERS.length;
		// Text size is 80% of the smaller of cell height and view width, so labels fit a bar that
		// is either short or narrow.
		paint.setTextSize(Math.min(cellHeight * 0.8f, getWidth() * 0.8f));
		for(int i = 0; i < LETTERS.length; i++)
		{
			paint.setColor(i == touchIndex ? selectedColor : normalColor);
			// Ascent is negative, so subtracting half of (descent + ascent) moves the baseline
			// down until the glyph's middle sits on the cell's center line.
			float y = cellHeight * i + cellHeight / 2 - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(LETTERS[i], getWidth() / 2f, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// e.g. y = 50 on a 580 px bar: 50 / 580 * 29 = 2.5, truncated to 2, which is "A".
				int index = (int)(event.getY() / getHeight() * LETTERS.length);
				// Clamping means a finger dragged above or below the bar selects the first or last
				// cell instead of indexing outside the array.
				index = Math.max(0, Math.min(LETTERS.length - 1, index));
				// Repeated MOVE events inside the same cell neither redraw nor notify the listener
				// again.
				if(index != touchIndex)
				{
					touchIndex = index;
					invalidate();
					if(listener != null)
						listener.onLetterIndexSelected(LETTERS[index]);
				}
				// Returning true for DOWN is what keeps the following MOVE and UP events coming to
				// this view.
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				resetTouchIndex();
				if(listener != null)
					listener.onLetterIndexUnselected();
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}
}
