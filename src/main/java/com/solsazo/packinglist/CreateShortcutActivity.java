/*
 * Lets the user pick one saved checklist and hands back to the caller a result asking the launcher
 * to install a home-screen shortcut for it. onCreate loads the lists from the data path into the
 * list view. A tap runs saveShortcut, which packs an intent that opens MainMenuActivity with the
 * chosen list's name, then finishes the activity.
 */
package com.solsazo.packinglist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solsazo.common.FileUtility;

import java.util.ArrayList;

public class CreateShortcutActivity extends Activity {
	/**
	 * The same list given to the adapter, so a clicked position indexes straight into it.
	 */
	private ArrayList<Checklist> lists;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_menu);
		this.setTitle(R.string.appName);
		ListView listView = (ListView) findViewById(R.id.list);
		TextView shortCutTitle = (TextView) findViewById(R.id.shortCutTitle);
		DataHelper helper = new DataHelper(this);
		FileUtility fileUtility = new FileUtility(this);
		// Makes sure the application directory exists before the checklists are read from it.
		fileUtility.createApplicationPath(DataHelper.FULLPATH);
		lists = helper.getCheckLists(DataHelper.PATH);
		listView.setAdapter(new ListAdapter(this, R.layout.list, lists));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View itemView, int position, long id) {
				Checklist list = lists.get(position);
				saveShortcut(list);
			}
		});
		// The title that marks this as shortcut mode is shown only here.
		shortCutTitle.setVisibility(View.VISIBLE);
	}

	/**
	 * The shortcut only carries the list name as the "listName" extra, so the list is found by
	 * name when the shortcut is launched; the same name labels the shortcut.
	 */
	void saveShortcut(Checklist list) {
		Intent shortcutIntent = new Intent(CreateShortcutActivity.this, MainMenuActivity.class);
		shortcutIntent.putExtra("listName", list.getName());
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, list.getName());
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(CreateShortcutActivity.this, R.mipmap.packinglist));
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		// The install request is returned as this activity's result rather than broadcast, so it
		// only takes effect if the launcher that started this activity acts on it.
		setResult(RESULT_OK, intent);
		finish();
	}
}
