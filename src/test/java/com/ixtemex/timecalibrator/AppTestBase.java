package com.ixtemex.timecalibrator;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import com.ixtemex.timecalibrator.model.DownloadObj;
import com.ixtemex.timecalibrator.utils.MyAdapter;
import com.ixtemex.timecalibrator.utils.MyDigitalClock;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared steps: the app's static state at its start, the server list, waiting, and the fake clock. */
public abstract class AppTestBase {

	/**
	 * Deleted before and after every test so one test's server list never reaches the next.
	 */
	static final File SERVERS = new File("/data/data/com.ixtemex.timecalibrator/Servers.ini");

	private volatile boolean moving;
	private Thread mover;

	@Before
	public void startState() {
		DownloadObj.first = true;
		DownloadObj.isFirst = true;
		DownloadObj.useMobileTime = false;
		DownloadObj.isUpdateTimeThreadRunning = false;
		DownloadObj.BACKGROUND_TO_GETTIME = false;
		DownloadObj.OFFSET_TO_LOCAL = 0;
		DownloadObj.PROGRESS_MAX = 36;
		MyDigitalClock.isStoped = true;
		MyAdapter.selected.clear();
		SERVERS.delete();
	}

	@After
	public void stopClock() throws InterruptedException {
		// Stopping and joining the mover keeps its clock advances out of the next test.
		moving = false;
		if (mover != null) {
			mover.join();
		}
		SERVERS.delete();
	}

	/** Writes Servers.ini as SetServerActivity does: entries joined by CRLF. */
	static void writeServers(String... names) throws Exception {
		SERVERS.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(SERVERS);
		// No CRLF after the last entry.
		out.write(String.join("\r\n", names).getBytes());
		out.close();
	}

	/** Runs the main looper until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 30 s of real time. The looper is idled every 20 ms so messages from
		// worker threads get handled.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Moves the fake uptime clock on, 10 ms each real millisecond, for the app's busy-waits. */
	void moveClock() {
		moving = true;
		mover = new Thread(() -> {
			while (moving) {
				ShadowSystemClock.advanceBy(Duration.ofMillis(10));
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		mover.start();
	}

	/** Presses a button of the showing dialog with the given message; its listener runs on the looper. */
	static void press(int message, int button) throws InterruptedException {
		// The dialog may come from a worker thread's message, so wait for it first.
		waitFor(() -> dialog(message) != null);
		dialog(message).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The showing dialog whose message is the given string, or null. */
	static AlertDialog dialog(int message) {
		String text = RuntimeEnvironment.getApplication().getString(message);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog
					&& text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}
}
