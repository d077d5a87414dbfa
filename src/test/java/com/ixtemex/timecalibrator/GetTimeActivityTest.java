/*
 * Tests the main time screen in Robolectric: fetching network time from the server list, falling
 * back to device time when every server fails or no network is active, and the empty-list path
 * that asks for servers. Each test sets the server list through the base class, builds the
 * activity, answers any dialog and waits until the clock text has the form HH:MM:SS. Static fields
 * on DownloadObj are read, and NtpTime is reset, to tell whether a new fetch has happened.
 */
package com.ixtemex.timecalibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.View;

import com.ixtemex.timecalibrator.model.DownloadObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GetTimeActivityTest extends AppTestBase {

	/**
	 * True only when the clock text is exactly two digits, a colon, two digits, a colon and two
	 * digits, such as 09:05:33. Any other text, such as a placeholder, gives false.
	 */
	private static boolean showsTime(GetTimeActivity activity) {
		return activity.clock.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d");
	}

	private static String today() {
		Calendar today = Calendar.getInstance();
		// Calendar.MONTH counts from zero, so it gets one added. Nothing is zero-padded, so month
		// index 2 and day 5 give year-3-5.
		return today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DATE);
	}

	@Test
	public void fetchesTheTimeAndFetchesAgainOnUpdateAndScreenOn() throws Exception {
		writeServers("nosuch.invalid", "127.0.0.1");
		ActivityController<GetTimeActivity> screen = Robolectric.buildActivity(GetTimeActivity.class).setup();
		GetTimeActivity activity = screen.get();
		waitFor(() -> showsTime(activity));

		// Rebuilds the fetched server time from uptime plus the stored offset. It must be within
		// two seconds of the JVM's wall clock.
		long server = SystemClock.uptimeMillis() + DownloadObj.OFFSET_TO_LOCAL;
		assertTrue(Math.abs(server - System.currentTimeMillis()) < 2000);
		assertEquals(today(), activity.date.getText().toString());
		// Calendar counts Sunday as 1, so subtracting one gives a zero-based index into the
		// weekday array.
		assertEquals(activity.getResources().getStringArray(R.array.weekday)[Calendar.getInstance()
				.get(Calendar.DAY_OF_WEEK) - 1], activity.week.getText().toString());
		assertEquals(View.VISIBLE, activity.progress.getVisibility());
		assertEquals(24, activity.progress.getMax());
		assertEquals(24, activity.progress.getProgress());
		assertEquals("127.0.0.1", activity.getSharedPreferences("BetterServer", Context.MODE_PRIVATE)
				.getString("Server", ""));

		// Clearing NtpTime lets the wait tell a new fetch from the one already done.
		DownloadObj.NtpTime = 0;
		activity.update.performClick();
		waitFor(() -> DownloadObj.NtpTime != 0 && showsTime(activity));

		// The shadow ActivityManager is made to report GetTimeActivity as the top task before the
		// screen-on broadcast is sent.
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(activity, GetTimeActivity.class);
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(top));
		DownloadObj.NtpTime = 0;
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		waitFor(() -> DownloadObj.NtpTime != 0 && showsTime(activity));

		// Leaving the screen and opening it again fetches on its own again.
		screen.pause().stop().destroy();
		GetTimeActivity reopened = Robolectric.buildActivity(GetTimeActivity.class).setup().get();
		waitFor(() -> showsTime(reopened));
	}

	@Test
	public void everyServerFailingFallsBackToTheDeviceTime() throws Exception {
		// Both hosts are unresolvable, so the fetch ends in the error dialog, which is confirmed
		// to accept device time.
		writeServers("nosuch.invalid", "nothing.invalid");
		GetTimeActivity activity = Robolectric.buildActivity(GetTimeActivity.class).setup().get();
		press(R.string.get_internet_time_error, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> showsTime(activity));

		assertTrue(DownloadObj.useMobileTime);
		assertEquals(today(), activity.date.getText().toString());
		// The device-time fallback hides the progress bar, which was visible after a successful
		// fetch.
		assertEquals(View.GONE, activity.progress.getVisibility());
	}

	@Test
	public void noNetworkFallsBackToTheDeviceTime() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network stands for having no connection at all.
		shadowOf(manager).setActiveNetworkInfo(null);
		GetTimeActivity activity = Robolectric.buildActivity(GetTimeActivity.class).setup().get();
		press(R.string.no_network, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> showsTime(activity));
		assertTrue(DownloadObj.useMobileTime);
	}

	@Test
	public void anEmptyListAsksForServersAndTheCalibratorForTheTime() throws Exception {
		writeServers("");
		GetTimeActivity activity = Robolectric.buildActivity(GetTimeActivity.class).setup().get();
		// With an empty list, the no-server dialog appears first and is dismissed.
		press(R.string.no_ntp_server, DialogInterface.BUTTON_POSITIVE);

		// Pressing the calibrator before any time is known shows notify_no_time_msg. The list is
		// rewritten to a reachable host before that dialog is confirmed, so the fetch that follows
		// succeeds.
		activity.calibrator.performClick();
		waitFor(() -> dialog(R.string.notify_no_time_msg) != null);
		writeServers("127.0.0.1");
		press(R.string.notify_no_time_msg, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> showsTime(activity));

		// Once a time is shown, the same button starts CalibratorActivity instead.
		activity.calibrator.performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(CalibratorActivity.class.getName(), started.getComponent().getClassName());
	}
}
