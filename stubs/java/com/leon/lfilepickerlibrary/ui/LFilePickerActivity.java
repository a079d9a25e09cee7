/*
 * Stand-in for LFilePicker's picking screen (com.leon.lfilepickerlibrary): lists the folders and
 * files of a folder (a folder opens, ".." goes up); a tapped file is picked, or, in multiple mode,
 * ticked until "OK". Returns RESULT_OK with the String list "paths".
 */
package com.leon.lfilepickerlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class LFilePickerActivity extends Activity
{
	public static final String EXTRA_START_PATH = "startPath";
	public static final String EXTRA_MUTILY_MODE = "mutilyMode";

	private boolean mutilyMode;
	private File current;
	private final ArrayList<File> entries = new ArrayList<>();
	private final ArrayList<String> picked = new ArrayList<>();
	private TextView pathView;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mutilyMode = getIntent().getBooleanExtra(EXTRA_MUTILY_MODE, true);
		String start = getIntent().getStringExtra(EXTRA_START_PATH);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		pathView = new TextView(this);
		root.addView(pathView);
		listView = new ListView(this);
		listView.setChoiceMode(mutilyMode ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
		root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		if(mutilyMode)
		{
			Button ok = new Button(this);
			ok.setText(android.R.string.ok);
			ok.setOnClickListener(v -> finishWith(picked));
			root.addView(ok);
		}
		setContentView(root);

		listView.setOnItemClickListener((parent, view, position, id) -> {
			File f = entries.get(position);
			if(f.isDirectory())
				show(f);
			else if(!mutilyMode)
				finishWith(new ArrayList<>(Arrays.asList(f.getAbsolutePath())));
			else if(!picked.remove(f.getAbsolutePath()))
				picked.add(f.getAbsolutePath());
		});
		File startDir = start == null ? null : new File(start);
		if(startDir != null)
			startDir.mkdirs();
		show(startDir != null && startDir.isDirectory() ? startDir : getFilesDir());
	}

	/** shows the folders and files of dir, ".." first when it has a parent */
	private void show(File dir)
	{
		current = dir;
		entries.clear();
		ArrayList<String> names = new ArrayList<>();
		File parent = dir.getParentFile();
		if(parent != null)
		{
			entries.add(parent);
			names.add("..");
		}
		File[] files = dir.listFiles();
		if(files != null)
		{
			Arrays.sort(files);
			for(File f : files)
			{
				entries.add(f);
				names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
			}
		}
		pathView.setText(current.getAbsolutePath());
		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
	}

	private void finishWith(ArrayList<String> paths)
	{
		setResult(RESULT_OK, new Intent().putStringArrayListExtra("paths", paths));
		finish();
	}
}
