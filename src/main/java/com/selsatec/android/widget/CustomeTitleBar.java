/*
 * Horizontal title bar view that inflates into itself a back button, two optional general buttons
 * and a title text. The getter overloads that take a drawable turn a general button into a visible
 * icon-only button, while the plain getters return the button unchanged.
 */
package com.selsatec.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvovan.rbchat.R;

/**
 * 界面顶部的自定义标题栏：左边是返回按钮和一个通用按钮，中间是标题，右边是一个通用按钮.
 * <p>
 * 通用按钮默认隐藏，取用时（{@link #getLeftGeneralButton(int)}、{@link #getRightGeneralButton(int)}）才显示.
 */
public class CustomeTitleBar extends LinearLayout
{
	private final Button leftBackButton;
	private final Button leftGeneralButton;
	private final Button rightGeneralButton;
	private final TextView titleView;

	public CustomeTitleBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// A background given in the XML attributes wins; the default colour applies only when none
		// was given.
		if(getBackground() == null)
			setBackgroundResource(R.color.fw_title_bar_bg);
		// attachToRoot true adds the inflated children directly to this LinearLayout, which is why
		// the ids below are found among them.
		LayoutInflater.from(context).inflate(R.layout.fw_custome_title_bar, this, true);
		leftBackButton = findViewById(R.id.fw_title_leftBackBtn);
		leftGeneralButton = findViewById(R.id.fw_title_leftGeneralBtn);
		rightGeneralButton = findViewById(R.id.fw_title_rightGeneralBtn);
		titleView = findViewById(R.id.fw_title_text);
	}

	public void setTitle(CharSequence title)
	{
		titleView.setText(title);
	}

	public Button getLeftBackButton()
	{
		return leftBackButton;
	}

	public void setLeftBackButtonVisible(boolean visible)
	{
		leftBackButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public Button getLeftGeneralButton()
	{
		return leftGeneralButton;
	}

	/**
	 * 以图标显示左边的通用按钮.
	 */
	public Button getLeftGeneralButton(int drawableResId)
	{
		return showAsIcon(leftGeneralButton, drawableResId);
	}

	public Button getRightGeneralButton()
	{
		return rightGeneralButton;
	}

	/**
	 * 以图标显示右边的通用按钮.
	 */
	public Button getRightGeneralButton(int drawableResId)
	{
		return showAsIcon(rightGeneralButton, drawableResId);
	}

	private Button showAsIcon(Button btn, int drawableResId)
	{
		// Clearing the text and using the drawable as background leaves only the icon; visibility
		// is forced on because the general buttons start hidden.
		btn.setText("");
		btn.setBackgroundResource(drawableResId);
		btn.setVisibility(View.VISIBLE);
		return btn;
	}
}
