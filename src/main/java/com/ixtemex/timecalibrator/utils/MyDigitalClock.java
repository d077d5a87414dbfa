package com.ixtemex.timecalibrator.utils;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixtemex.timecalibrator.R;
import com.ixtemex.timecalibrator.model.DownloadObj;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the time, ticking every second while started.
 */
public class MyDigitalClock extends TextView {

	/**
	 * Static, so it reflects the last start or stop of any instance.
	 */
	public static boolean isStoped = true;

	/**
	 * 24-hour clock in the default time zone.
	 */
	private final SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
	private long mStartTime = 0;
	private boolean mMobile = false;

	private final Runnable mTicker = new Runnable() {
		public void run() {
			// The NTP time moves on with uptime from the moment its answer arrived.
			long now = mMobile ? System.currentTimeMillis()
					: mStartTime + SystemClock.uptimeMillis() - DownloadObj.reveiveResponse;
			setText(format.format(new Date(now)));
			// Ticks on the whole second, as MyAnalogClock does.
			postDelayed(this, 1000 - now % 1000);
		}
	};

	public MyDigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void start() {
		isStoped = false;
		removeCallbacks(mTicker);
		post(mTicker);
	}

	public void stop() {
		isStoped = true;
		removeCallbacks(mTicker);
		setText(R.string.no_time);
	}

	/** time is the server time at the NTP answer; with mobile set the device's time shows. */
	public void setStartTime(long time, boolean mobile) {
		// Both values are read at the next tick; there is no redraw now.
		mStartTime = time;
		mMobile = mobile;
	}
}
