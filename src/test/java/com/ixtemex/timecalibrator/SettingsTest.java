/*
 * Checks that the settings menu opens its four screens, and tests the server-list screen: adding,
 * validation dialogs, renaming by long press, multi-select delete, restoring defaults, and keeping
 * the preferred-server preference after renames. openServers sets the servers and list fields used
 * by the helpers. shown() populates the rows before reading their names, and rename() relies on
 * that to find a row.
 */
package com.ixtemex.timecalibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtemex.timecalibrator.utils.MyAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

	@Test
	public void settingsOpensEachOfItsFourScreens() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ListView list = (ListView) settings.findViewById(R.id.setting_server);
		Class<?>[] screens = { SetServerActivity.class, AdjustClockActivity.class, HelpActivity.class,
				VersionActivity.class };
		// Item i must open screens[i], so the menu order is fixed by this array.
		assertEquals(screens.length, list.getCount());
		for (int i = 0; i < screens.length; i++) {
			shadowOf(list).performItemClick(i);
			assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		}
	}

	private SetServerActivity servers;
	private ListView list;

	private List<String> shown() {
		// The rows must be populated so that child views exist before they are read in
		// Robolectric.
		shadowOf(list).populateItems();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.set_server_servername)).getText().toString());
		}
		return names;
	}

	/** Enters a name in the dialog that the add button or a long press opened. */
	private static void enter(String name) {
		// The dialog's view is cast straight to EditText, so the dialog must use the text field
		// itself as its view.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs any work posted by the confirm button before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void add(String name) {
		servers.add.performClick();
		enter(name);
	}

	/** Long-presses a row by touch, as a finger does, then enters the new name. */
	private void rename(int position, String name) {
		shown();
		View row = list.getChildAt(position);
		// Centre of the row in the list's coordinates, so the touch lands on that row.
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding the press for a second of looper time is longer than the platform long-press
		// timeout, so the list sees a long press rather than a tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		enter(name);
	}

	private void openServers() {
		servers = Robolectric.buildActivity(SetServerActivity.class).setup().get();
		list = servers.list;
	}

	@Test
	public void theServerListAddsEditsDeletesAndRestores() throws Exception {
		openServers();
		List<String> defaults = Arrays.asList(servers.getResources().getStringArray(R.array.ntpserver));
		assertEquals(defaults, shown());

		add("127.0.0.1");
		// Adding rewrites the whole file with CRLF line ends: the defaults first, then the new
		// name.
		assertEquals("pool.ntp.org\r\ntime.nist.gov\r\ntime.windows.com\r\n127.0.0.1\r\n",
				new String(Files.readAllBytes(SERVERS.toPath())));
		// An empty name gets the server_name_null dialog, and a name already listed gets
		// server_name_exist.
		add("");
		assertNotNull(dialog(R.string.server_name_null));
		add("127.0.0.1");
		assertNotNull(dialog(R.string.server_name_exist));

		rename(3, "localhost");
		// The rename must leave no rows selected. The two clicks then select rows 0 and 1, and
		// delete removes them from the four rows, leaving time.windows.com and localhost.
		assertTrue(MyAdapter.selected.isEmpty());
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(1);
		servers.delete.performClick();
		assertEquals(Arrays.asList("time.windows.com", "localhost"), shown());
		assertEquals("time.windows.com\r\nlocalhost\r\n", new String(Files.readAllBytes(SERVERS.toPath())));

		servers.restore.performClick();
		assertEquals(defaults, shown());
		// Restoring shows the defaults again and removes the list file.
		assertFalse(SERVERS.exists());
	}

	@Test
	public void thePreferredServerFollowsOnlyItsOwnRename() {
		// Makes the second default the preferred server.
		preference().edit().putString("Server", "time.nist.gov").commit();
		openServers();
		// Renaming row 2 (time.windows.com) leaves the preference alone. Renaming row 1
		// (time.nist.gov) moves it to the new name.
		rename(2, "ntp.example");
		assertEquals("time.nist.gov", preference().getString("Server", ""));
		rename(1, "nist.example");
		assertEquals("nist.example", preference().getString("Server", ""));
	}

	/** The BetterServer preference as the main screen keeps it. */
	private static SharedPreferences preference() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("BetterServer", Context.MODE_PRIVATE);
	}
}
