package com.ixtemex.timecalibrator;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixtemex.timecalibrator.model.AbstractTemplateActivity;

public class VersionActivity extends AbstractTemplateActivity implements View.OnClickListener {

	TextView versionTextView = null;
	TextView copyrightLogoTextView = null;
	TextView copyChineseTextView = null;
	private ImageButton back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version);
		back = (ImageButton) findViewById(R.id.version_back);
		back.setOnClickListener(this);

		versionTextView = (TextView) findViewById(R.id.versionText);
		copyrightLogoTextView = (TextView) findViewById(R.id.copyrightLogo);
		copyChineseTextView = (TextView) findViewById(R.id.copyrightChinese);
		
		// Builds "<app name>  V<versionName>" from this package's own PackageInfo; if either
		// lookup fails, the label keeps its layout text.
		try {
			versionTextView.setText(getResources().getString(R.string.time_calibrator) + "  " + 
					"V" + getPackageManager().
					getPackageInfo("com.ixtemex.timecalibrator", 0).versionName);

		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		copyrightLogoTextView.setText(getResources().getString(R.string.copyright_nologo));
	}

	@Override
	public void onClick(View v) {
		// Sends a constructed back-key event to onKeyDown, then finishes, as the server settings
		// screen does.
		onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK, 0, 0, 158, 8));
		finish();
	}

}
