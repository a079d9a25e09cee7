package com.renvovan.rbchat.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells when the soft keyboard opens or closes over a view (the window's root view), from the
 * part of the view that it covers.
 */
public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener
{
	public interface SoftKeyboardStateListener
	{
		void onSoftKeyboardOpened(int keyboardHeightInPx);
		void onSoftKeyboardClosed();
	}

	private final List<SoftKeyboardStateListener> listeners = new ArrayList<>();
	private final View activityRootView;
	private boolean isSoftKeyboardOpened = false;

	public SoftKeyboardStateHelper(View activityRootView)
	{
		this.activityRootView = activityRootView;
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	public void onGlobalLayout()
	{
		Rect visible = new Rect();
		activityRootView.getWindowVisibleDisplayFrame(visible);
		int covered = activityRootView.getRootView().getHeight() - visible.bottom;
		// More than a quarter of the view covered: that is a keyboard, not a navigation bar.
		boolean opened = covered > activityRootView.getRootView().getHeight() / 4;
		if(opened != isSoftKeyboardOpened)
		{
			isSoftKeyboardOpened = opened;
			for(SoftKeyboardStateListener listener : listeners)
			{
				if(opened)
					listener.onSoftKeyboardOpened(covered);
				else
					listener.onSoftKeyboardClosed();
			}
		}
	}

	public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener)
	{
		listeners.add(listener);
	}
}
