package com.selsatec.android.widget;

/**
 * 一个可执行的动作（如对话框按钮、列表项被点击时要做的事）.
 */
public interface Action
{
	/**
	 * 执行动作.
	 *
	 * @param obj 动作的参数（由触发者决定，可为null）
	 */
	void actionPerformed(Object obj);
}
