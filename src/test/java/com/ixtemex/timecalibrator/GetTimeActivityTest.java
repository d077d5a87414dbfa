package com.ixtemex.timecalibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.ixtemex.timecalibrator.model.DownloadObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class GetTimeActivityTest extends AppTestBase {

	@Test
	public void fetchesTheTimeFromTheServerList() throws Exception {
		writeServers("nosuch.invalid", "127.0.0.1");
		ActivityController<GetTimeActivity> controller = Robolectric.buildActivity(GetTimeActivity.class).setup();
		GetTimeActivity activity = controller.get();
		waitFor(() -> !activity.clock.getText().toString().startsWith("-"));

		long server = android.os.SystemClock.uptimeMillis() + DownloadObj.OFFSET_TO_LOCAL;
		assertTrue(Math.abs(server - System.currentTimeMillis()) < 2000);
		Calendar today = Calendar.getInstance();
		assertEquals(today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DATE),
				activity.date.getText().toString());
		assertEquals(View.VISIBLE, activity.progress.getVisibility());
		assertEquals(activity.progress.getMax(), activity.progress.getProgress());
		assertEquals("127.0.0.1", activity.getSharedPreferences("BetterServer", Context.MODE_PRIVATE)
				.getString("Server", ""));
	}
}
