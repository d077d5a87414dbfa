/*
 * Tests the update flow. The main screen's update dialog starts DownloadActivity, which downloads
 * and saves the package and then starts the installer on it. A second test makes the download fail
 * by moving the package aside.
 */
package com.ixtemex.timecalibrator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTestBase {

	/**
	 * The saved download must match this file byte for byte, and moving it makes the download
	 * fail.
	 */
	private static final File PACKAGE = new File("stubs/update/update.apk");

	@Test
	public void aNewerVersionIsOfferedAndDownloaded() throws Exception {
		GetTimeActivity main = Robolectric.buildActivity(GetTimeActivity.class).setup().get();
		press(R.string.find_update_msg, DialogInterface.BUTTON_POSITIVE);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());

		// Built with the intent from the main screen, as the update dialog would start it.
		DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
		TextView process = (TextView) download.findViewById(R.id.download_process);
		waitFor(() -> process.getText().toString().equals(download.getString(R.string.dowload_finish)));
		assertEquals(100, ((ProgressBar) download.findViewById(R.id.download_progress)).getProgress());
		Intent installer = shadowOf(download).getNextStartedActivity();
		// The installer is started as ACTION_VIEW with the package-archive MIME type. Its data
		// path is the saved file, which is compared with the source.
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertArrayEquals(Files.readAllBytes(PACKAGE.toPath()),
				Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
	}

	@Test
	public void aFailedDownloadOffersToRetryOrCancel() throws Exception {
		File aside = new File("target/update.apk");
		// The rename must succeed, or the failure path would not run. finally moves the file back
		// so the other test still finds it.
		assertTrue(PACKAGE.renameTo(aside));
		try {
			DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class).setup().get();
			waitFor(() -> dialog(R.string.download_error) != null);
			// The error dialog's positive button offers to download again. The negative button is
			// then pressed to cancel, which finishes the activity.
			assertEquals(download.getString(R.string.redownload),
					dialog(R.string.download_error).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			press(R.string.download_error, DialogInterface.BUTTON_NEGATIVE);
			assertTrue(download.isFinishing());
		} finally {
			aside.renameTo(PACKAGE);
		}
	}
}
