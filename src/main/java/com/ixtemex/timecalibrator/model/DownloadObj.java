package com.ixtemex.timecalibrator.model;

import android.app.Activity;
import android.app.Application;

/**
 * The application: holds the state that the screens and threads share.
 */
public class DownloadObj extends Application {

	/** Server time at the NTP answer, and uptime + OFFSET_TO_LOCAL = the exact time. */
	public static long NtpTime = 0;
	/**
	 * Stays 0 until an NTP answer arrives, so until then the clocks read bare uptime.
	 */
	public static long OFFSET_TO_LOCAL = 0;
	/** Uptime at which the last NTP answer arrived. */
	public static long reveiveResponse = 0;

	/** True until the first fetch starts. */
	public static boolean first = true;
	public static boolean isFirst = true;
	public static boolean isMdpi = false;
	public static boolean useMobileTime = false;
	public static boolean isUpdateTimeThreadRunning = false;
	public static boolean BACKGROUND_TO_GETTIME = false;
	public static boolean HAS_UPDATE = false;

	/** Progress units per server tried, and the bar's maximum (three built-in servers). */
	public static int PROGRESSEACH = 12;
	/**
	 * Must stay 3 × PROGRESSEACH: 3 × 12 = 36.
	 */
	public static int PROGRESS_MAX = 36;

	/** Start of a flash, each bit shown CALIBRATOR_DIFFER ms, the whole flash CALIBRATOR_TOTAL ms. */
	public static long StartTime = 0;
	/**
	 * 8000 / 100 gives 80 bit slots in one flash.
	 */
	public static long CALIBRATOR_DIFFER = 100;
	public static long CALIBRATOR_TOTAL = 8000;
	public static boolean DisplayStatus = false;
	public static boolean ADJUST_HANDS = false;
	public static boolean START_CALIBRATOR = false;

	private final ScreenManager activityManager = new ScreenManager();

	public ScreenManager getActivityManager() {
		return activityManager;
	}

	public static class ScreenManager {

		/** Closes the screen. */
		public void popActivity(Activity activity) {
			// Only finishes the screen; nothing is tracked.
			activity.finish();
		}
	}
}
