package com.ixtemex.timecalibrator.model;

import android.app.Activity;

/**
 * Base of every screen. isUnusualExit stays true unless the screen itself leaves for another one.
 */
public abstract class AbstractTemplateActivity extends Activity {

	/**
	 * Cleared just before startActivity, as SettingActivity.onItemClick does.
	 */
	public boolean isUnusualExit = true;

}
