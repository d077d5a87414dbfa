/*
 * Drives the help screen's topics by calling its fling handler directly, checking the page caption
 * and page dots, then checks the version screen's text and back button. The help field is set by
 * the test before the swipe and checkPage helpers use it.
 */
package com.ixtemex.timecalibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpVersionTest extends AppTestBase {

	private HelpActivity help;

	private void swipe(float fromX, float toX) {
		// Both events are at y=100, and the x velocity is toX - fromX. So 400→100 gives -300,
		// which moves to the next page, and 100→400 moves back one page.
		help.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0),
				MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 100, 0), toX - fromX, 0);
	}

	/** Checks the page's caption and that only its dot, among the topic's, is marked. */
	private void checkPage(int caption, int page, int firstDot) {
		assertEquals(help.getString(caption), ((TextView) help.findViewById(R.id.text1)).getText().toString());
		ViewGroup dots = (ViewGroup) help.findViewById(R.id.smalldots);
		// The dots for the topics are interleaved below index 9. A firstDot of 1 checks 1, 3, 5
		// and 7 (four pages), and 0 checks 0, 2, 4, 6 and 8 (five pages). The current page's dot
		// is the one disabled.
		for (int i = firstDot, shown = 0; i < 9; i += 2, shown++) {
			assertEquals(View.VISIBLE, dots.getChildAt(i).getVisibility());
			assertEquals(shown != page, dots.getChildAt(i).isEnabled());
		}
	}

	@Test
	public void helpTurnsTheTopicsPagesAndGoesBack() {
		help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		ViewFlipper pages = (ViewFlipper) help.findViewById(R.id.ViewFlipper01);
		View topic1 = help.findViewById(R.id.helpC1);

		topic1.performClick();
		// Opening topic 1 fills the flipper with four pages and hides the topic button.
		assertEquals(4, pages.getChildCount());
		assertEquals(View.GONE, topic1.getVisibility());
		checkPage(R.string.help21, 0, 1);
		swipe(400, 100);
		swipe(400, 100);
		checkPage(R.string.help23, 2, 1);
		swipe(100, 400);
		checkPage(R.string.help22, 1, 1);

		help.findViewById(R.id.help_back).performClick();
		// Back from inside a topic empties the flipper and shows the topics again, without
		// finishing the activity.
		assertEquals(0, pages.getChildCount());
		assertEquals(View.VISIBLE, topic1.getVisibility());
		assertFalse(help.isFinishing());

		help.findViewById(R.id.helpC2).performClick();
		assertEquals(5, pages.getChildCount());
		for (int i = 0; i < 4; i++) {
			swipe(400, 100);
		}
		// After four swipes reach the last of five pages, a fifth swipe leaves it on the last
		// page.
		swipe(400, 100);
		checkPage(R.string.help35, 4, 0);

		help.findViewById(R.id.help_back).performClick();
		// The first back closes the topic, and the second finishes the activity.
		help.findViewById(R.id.help_back).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void versionShowsTheNameAndVersionAndCloses() {
		VersionActivity version = Robolectric.buildActivity(VersionActivity.class).setup().get();
		// The expected text has two spaces before the version.
		assertEquals("Time Calibrator  V1.0", ((TextView) version.findViewById(R.id.versionText)).getText().toString());
		assertEquals(version.getString(R.string.copyright_nologo),
				((TextView) version.findViewById(R.id.copyrightLogo)).getText().toString());
		version.findViewById(R.id.version_back).performClick();
		assertTrue(version.isFinishing());
	}
}
