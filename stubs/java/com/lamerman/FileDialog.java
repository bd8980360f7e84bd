/*
 * Stand-in for the com.lamerman file dialog library (an Android file chooser that no registry
 * serves), with only what this app uses. Extras: START_PATH (the first directory), DESCRIPTION
 * (the title) and SELECTION_MODE: 0 type a new file name, 1 pick an existing file, 2 pick a
 * directory. It returns RESULT_OK with the intent it was started with plus RESULT_PATH.
 */
package com.lamerman;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FileDialog extends Activity {
	private int mode;
	private File dir;
	private TextView pathView;
	private EditText nameText;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mode = intent.getIntExtra("SELECTION_MODE", 0);
		if (intent.getStringExtra("DESCRIPTION") != null)
			setTitle(intent.getStringExtra("DESCRIPTION"));
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		pathView = new TextView(this);
		layout.addView(pathView);
		if (mode == 0) {
			nameText = new EditText(this);
			nameText.setHint("File name");
			layout.addView(nameText);
			Button save = new Button(this);
			save.setText("Save");
			save.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String name = nameText.getText().toString().trim();
					if (name.length() > 0)
						done(new File(dir, name));
				}
			});
			layout.addView(save);
		}
		if (mode == 2) {
			Button select = new Button(this);
			select.setText("Select this directory");
			select.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					done(dir);
				}
			});
			layout.addView(select);
		}
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String item = adapter.getItem(position);
				if (item.equals(".."))
					show(dir.getParentFile());
				else if (item.endsWith("/"))
					show(new File(dir, item.substring(0, item.length() - 1)));
				else if (mode == 1)
					done(new File(dir, item));
				else if (mode == 0)
					nameText.setText(item);
			}
		});
		layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);
		String start = intent.getStringExtra("START_PATH");
		File startDir = new File(start == null ? "/" : start);
		show(startDir.isDirectory() ? startDir : new File("/"));
	}

	/** Lists a directory: ".." first (unless at the root), then folders (ending in "/") and files by name. */
	private void show(File d) {
		dir = d;
		pathView.setText(d.getPath());
		adapter.clear();
		if (d.getParentFile() != null)
			adapter.add("..");
		String[] names = d.list();
		if (names != null) {
			Arrays.sort(names);
			for (String name : names)
				adapter.add(new File(d, name).isDirectory() ? name + "/" : name);
		}
	}

	private void done(File f) {
		Intent result = getIntent();
		result.putExtra("RESULT_PATH", f.getPath());
		setResult(RESULT_OK, result);
		finish();
	}
}
