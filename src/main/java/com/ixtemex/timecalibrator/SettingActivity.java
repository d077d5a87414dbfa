/*
 * Lists the setting names from R.array.settingname and opens the screen at the same index in
 * screens. The back button only closes this screen.
 */
package com.ixtemex.timecalibrator;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.ixtemex.timecalibrator.model.AbstractTemplateActivity;

/**
 * Settings: NTP servers, watch hands position, help and version, each opening its screen.
 */
public class SettingActivity extends AbstractTemplateActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	/**
	 * This order must match the string array, because a row's position indexes it directly. A row
	 * past the end of this array throws.
	 */
	private final Class<?>[] screens = { SetServerActivity.class, AdjustClockActivity.class, HelpActivity.class,
			VersionActivity.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		ImageButton back = (ImageButton) findViewById(R.id.setting_back);
		back.setOnClickListener(this);
		ListView list = (ListView) findViewById(R.id.setting_server);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.item_list,
				getResources().getStringArray(R.array.settingname)));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clears the flag before leaving for a sub-screen, marking this exit as the screen's own.
		isUnusualExit = false;
		startActivity(new Intent(this, screens[position]));
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
