/*
 * Sends the exact time to a watch in one of two ways: as a full-brightness flash on a SurfaceView,
 * or as sound. A flash press builds a bit string from DownloadObj.StartTime, which is uptime plus
 * the NTP offset. It passes that string and mHandler to a MySurfaceView thread. A sound press
 * starts a CalibratorVoice thread with the same handler. Both paths hide the controls first. They
 * come back only when mHandler, on the main thread, gets FINISH_SURFACEVIEW or SOUND_FINISH. The
 * flash path also returns the window to system brightness.
 */
package com.ixtemex.timecalibrator;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixtemex.timecalibrator.model.AbstractTemplateActivity;
import com.ixtemex.timecalibrator.model.DownloadObj;
import com.ixtemex.timecalibrator.voice.CalibratorVoice;

/**
 * Sends the exact time to the watch by flashing the screen or by sound.
 */
public class CalibratorActivity extends AbstractTemplateActivity implements View.OnClickListener {

	/**
	 * These are the only msg.what values mHandler acts on; any other value is ignored.
	 */
	private final int FINISH_SURFACEVIEW = 6;
	private final int SOUND_FINISH = 8;

	private ImageButton back;
	private TextView calibratorText;
	private Button flash;
	private Button sound;
	private SurfaceView mSurfaceView;
	/**
	 * Holds the last flashed bit string. The tests read it by reflection under this name.
	 */
	private String str = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calibrator);
		back = (ImageButton) findViewById(R.id.calibrator_back);
		calibratorText = (TextView) findViewById(R.id.calibratorText);
		flash = (Button) findViewById(R.id.recalibrator);
		sound = (Button) findViewById(R.id.recalibratorSound);
		mSurfaceView = (SurfaceView) findViewById(R.id.mySurfaceView);
		back.setOnClickListener(this);
		flash.setOnClickListener(this);
		sound.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.calibrator_back:
			finish();
			break;
		case R.id.recalibrator:
			// While a background fetch is flagged, the flash is refused with a dialog and the
			// screen stays as it is.
			if (DownloadObj.BACKGROUND_TO_GETTIME) {
				new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.notify_no_time_titile).setMessage(R.string.background_get_time)
						.setNegativeButton(R.string.ok, null).create().show();
				break;
			}
			showScreen(false);
			mSurfaceView.setVisibility(View.VISIBLE);
			setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);
			// StartTime is both the flash's start and the base of the encoded time. At an exact
			// time of T ms, the time sent is T + 8000 + 1000.
			DownloadObj.StartTime = SystemClock.uptimeMillis() + DownloadObj.OFFSET_TO_LOCAL;
			// The time sent is the one 1 s after the 8000 ms flash window; no hands follow it.
			str = AdjustClockActivity.prepareNewTime(0, true, 0, DownloadObj.StartTime + DownloadObj.CALIBRATOR_TOTAL + 1000, false, true,
					127, 0, 0, 0);
			Thread thread = new Thread(new MySurfaceView(this, mSurfaceView.getHolder(), mHandler, str));
			// The flashing thread gets the highest priority, because each bit is shown for a fixed
			// slice of uptime.
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
			break;
		case R.id.recalibratorSound:
			showScreen(false);
			CalibratorVoice voice = new CalibratorVoice(this, mHandler);
			voice.setPriority(Thread.MAX_PRIORITY);
			voice.start();
			break;
		}
	}

	private void showScreen(boolean shown) {
		// GONE rather than INVISIBLE, so the hidden controls take no layout space while the
		// surface or sound runs.
		int visibility = shown ? View.VISIBLE : View.GONE;
		back.setVisibility(visibility);
		calibratorText.setVisibility(visibility);
		flash.setVisibility(visibility);
		sound.setVisibility(visibility);
	}

	/** Brightness of this window from 0 to 1, or BRIGHTNESS_OVERRIDE_NONE to follow the system. */
	private void setBrightness(float value) {
		WindowManager.LayoutParams wl = getWindow().getAttributes();
		wl.screenBrightness = value;
		getWindow().setAttributes(wl);
	}

	/**
	 * Created on the main thread as a field, so handleMessage runs there and may touch the views
	 * that the worker threads cannot.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FINISH_SURFACEVIEW:
				mSurfaceView.setVisibility(View.GONE);
				setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
				showScreen(true);
				break;
			case SOUND_FINISH:
				showScreen(true);
				break;
			}
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		// Drops the full-brightness override if the screen is left during a flash, before
		// FINISH_SURFACEVIEW has restored it.
		setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
	}
}
