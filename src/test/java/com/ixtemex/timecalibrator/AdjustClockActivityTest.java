package com.ixtemex.timecalibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.ixtemex.timecalibrator.model.DownloadObj;
import com.ixtemex.timecalibrator.voice.ProtocolCoding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdjustClockActivityTest extends AppTestBase {

	private AdjustClockActivity activity;

	/** Fetches the time on the main screen, then opens the hands screen from Settings. */
	private void openWithTime() throws Exception {
		writeServers("127.0.0.1");
		GetTimeActivity main = Robolectric.buildActivity(GetTimeActivity.class).setup().get();
		// A clock text in HH:MM:SS form means the main screen has a time to show.
		waitFor(() -> main.clock.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
		open();
	}

	private void open() {
		activity = Robolectric.buildActivity(AdjustClockActivity.class).setup().get();
	}

	private EditText field(int id) {
		return (EditText) activity.findViewById(id);
	}

	/**
	 * Clears the field, then appends one character at a time so text watchers see each keystroke.
	 * It then runs the posted work on the main looper.
	 */
	private void type(int id, String text) {
		EditText field = field(id);
		field.requestFocus();
		field.setText("");
		for (char c : text.toCharArray()) {
			field.append(String.valueOf(c));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void typeHands() {
		type(R.id.adjust_hour, "3");
		type(R.id.adjust_minute, "45");
		type(R.id.adjust_second, "30");
	}

	private int hand(String name) {
		// Reads the dial's private hand fields by reflection, so the names mHour, mMinute and
		// mSecond must stay.
		return ReflectionHelpers.getField(activity.findViewById(R.id.adjust_clock), name);
	}

	@Test
	public void theFieldsKeepToTheDialAndMoveItsHands() throws Exception {
		open();
		typeHands();
		assertEquals(3, hand("mHour"));
		assertEquals(45, hand("mMinute"));
		assertEquals(30, hand("mSecond"));

		// A second digit that would pass 12 is refused: typing 1 then 3 leaves 1.
		type(R.id.adjust_hour, "13");
		assertEquals("1", field(R.id.adjust_hour).getText().toString());

		// When the field loses focus, an empty hour becomes 01 and 0 becomes 12.
		type(R.id.adjust_hour, "");
		field(R.id.adjust_second).requestFocus();
		assertEquals("01", field(R.id.adjust_hour).getText().toString());
		type(R.id.adjust_hour, "0");
		field(R.id.adjust_minute).requestFocus();
		assertEquals("12", field(R.id.adjust_hour).getText().toString());

		// Without a fetched time, sound refuses to send and shows a dialog.
		activity.findViewById(R.id.adjust_clock_btn_sound).performClick();
		assertNotNull(dialog(R.string.notify_no_time_msg2));
	}

	@Test
	public void flashSendsTheHandsAndTheTime() throws Exception {
		openWithTime();
		typeHands();
		View next = activity.findViewById(R.id.adjust_clock_Nextbtn);
		View flash = activity.findViewById(R.id.adjust_clock_btn);
		next.performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.mySurfaceView).getVisibility());
		assertEquals(View.VISIBLE, flash.getVisibility());

		// The fake uptime stands still until moveClock, so this equals the StartTime taken on
		// click. The encoded time is therefore exactly start + 8000 + 1000.
		long start = SystemClock.uptimeMillis() + DownloadObj.OFFSET_TO_LOCAL;
		flash.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String hands = CalibratorTest.checkFlashedTime(ReflectionHelpers.getField(activity, "str"), start + 9000);
		// After the time come the hands: 0011 is 3, 101101 is 45 and 011110 is 30, as typed.
		assertEquals("0111" + "0011" + "101101" + "011110", hands);

		moveClock();
		waitFor(() -> next.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.mySurfaceView).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adjust_clock).getVisibility());

		// The adjusthands broadcast by itself starts a new send, which shows as StartTime being
		// set again.
		DownloadObj.StartTime = 0;
		activity.sendBroadcast(new Intent("com.ixtemex.adjusthands"));
		waitFor(() -> DownloadObj.StartTime != 0);
	}

	@Test
	public void soundSendsTheHandsAndTheTime() throws Exception {
		openWithTime();
		typeHands();
		List<byte[]> tracks = CalibratorTest.recordTracks();
		long start = SystemClock.uptimeMillis() + DownloadObj.OFFSET_TO_LOCAL;
		View sound = activity.findViewById(R.id.adjust_clock_btn_sound);
		sound.performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.adjust_clock).getVisibility());
		moveClock();
		waitFor(() -> activity.findViewById(R.id.adjust_clock).getVisibility() == View.VISIBLE);

		// The date is built with the old Date getters: getMonth is 0-based and getYear counts from
		// 1900, hence +1 and -100. The typed hands 30, 45 and 3 come last.
		CalibratorTest.assertPlays(tracks, start, d -> new ProtocolCoding(false, true, d.getSeconds(), d.getMinutes(),
				d.getHours(), d.getDate(), d.getMonth() + 1, d.getYear() - 100, false, true, 127, 30, 45, 3));
	}
}
