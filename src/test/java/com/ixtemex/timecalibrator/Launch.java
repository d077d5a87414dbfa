package com.ixtemex.timecalibrator;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: opens the main screen in Robolectric with the server list set to 127.0.0.1
 * (chronyd), lets it fetch the time and prints what the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		// Writes the server list straight into the app's data directory, one entry ending in CRLF.
		File servers = new File("/data/data/com.ixtemex.timecalibrator/Servers.ini");
		servers.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(servers);
		out.write("127.0.0.1\r\n".getBytes());
		out.close();
		GetTimeActivity activity = Robolectric.buildActivity(GetTimeActivity.class).setup().get();
		TextView clock = activity.clock;
		// Polls for up to 15 seconds while the clock text starts with "-". Idling the main looper
		// runs the posted UI updates. On timeout, whatever is shown gets printed.
		long end = System.currentTimeMillis() + 15000;
		while (clock.getText().toString().startsWith("-") && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("Time Calibrator main screen:");
		System.out.println("  clock:   " + clock.getText());
		System.out.println("  date:    " + activity.date.getText());
		System.out.println("  weekday: " + activity.week.getText());
		// A visible bar is read as internet time and a hidden one as device time.
		System.out.println("  bar:     " + (activity.progress.isShown() ? "blue (internet time)" : "red (device time)")
				+ " " + activity.progress.getProgress() + "/" + activity.progress.getMax());
	}
}
