/*
 * Stand-in for LFilePicker (com.leon.lfilepickerlibrary), which no registry here serves (and whose
 * published version lacks withMyDefualtDir): the members the app calls. It opens
 * ui.LFilePickerActivity on a folder; the picked file paths come back as the String list "paths".
 */
package com.leon.lfilepickerlibrary;

import android.app.Activity;
import android.content.Intent;

import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

public class LFilePicker
{
	private Activity activity;
	private int requestCode;
	private boolean mutilyMode = true;
	private String startPath;

	public LFilePicker withActivity(Activity activity)
	{
		this.activity = activity;
		return this;
	}

	public LFilePicker withRequestCode(int requestCode)
	{
		this.requestCode = requestCode;
		return this;
	}

	/** whether several files may be picked */
	public LFilePicker withMutilyMode(boolean mutilyMode)
	{
		this.mutilyMode = mutilyMode;
		return this;
	}

	/** the folder the picker opens on */
	public LFilePicker withMyDefualtDir(String startPath)
	{
		this.startPath = startPath;
		return this;
	}

	public void start()
	{
		Intent intent = new Intent(activity, LFilePickerActivity.class);
		intent.putExtra(LFilePickerActivity.EXTRA_START_PATH, startPath);
		intent.putExtra(LFilePickerActivity.EXTRA_MUTILY_MODE, mutilyMode);
		activity.startActivityForResult(intent, requestCode);
	}
}
