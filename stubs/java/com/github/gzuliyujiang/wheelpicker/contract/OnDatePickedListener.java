/*
 * Stand-in for the AndroidPicker library (com.github.gzuliyujiang.wheelpicker), which no registry
 * here serves: the listener told the picked date.
 */
package com.github.gzuliyujiang.wheelpicker.contract;

public interface OnDatePickedListener
{
	/** @param month 1 to 12 */
	void onDatePicked(int year, int month, int day);
}
