/*
 * Robolectric tests of CalibratorActivity and of what it sends. The flashed string is checked
 * field by field against a CRC-4 and a 51-bit time layout. MySurfaceView is run against a fake
 * canvas to see one frame per bit, then black. Sound is captured through ShadowAudioTrack and
 * decoded back into bits. The static helpers checkFlashedTime, playedBits, assertPlays and
 * recordTracks are also used by AdjustClockActivityTest.
 */
package com.ixtemex.timecalibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.View;

import com.ixtemex.timecalibrator.model.DownloadObj;
import com.ixtemex.timecalibrator.voice.ProtocolCoding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class CalibratorTest extends AppTestBase {

	/** Fetches the time on the main screen and opens the calibrator from it. */
	private CalibratorActivity openCalibrator() throws Exception {
		writeServers("127.0.0.1");
		GetTimeActivity main = Robolectric.buildActivity(GetTimeActivity.class).setup().get();
		waitFor(() -> main.clock.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
		main.calibrator.performClick();
		return Robolectric.buildActivity(CalibratorActivity.class, shadowOf(main).getNextStartedActivity()).setup()
				.get();
	}

	/** The CRC-4 of bits with the generator 10011: the remainder of bits followed by 0000. */
	static String crc4(String bits) {
		// Polynomial long division bit by bit. For "1", the input is 10000: r goes 1, 2, 4, 8,
		// then 16, which XOR 0x13 gives 3, so the result is 0011.
		int r = 0;
		for (char c : (bits + "0000").toCharArray()) {
			r = (r << 1) | (c - '0');
			// When bit 4 is set, XOR with 10011 removes it, so r always stays below 16.
			if ((r & 0x10) != 0) {
				r ^= 0x13;
			}
		}
		// Left-pads to four digits, so 3 becomes 0011 rather than 11.
		return String.format("%4s", Integer.toBinaryString(r)).replace(' ', '0');
	}

	/** Checks a flashed string: 110, CRC, the fields sent last bit first, 11; returns what follows the time. */
	static String checkFlashedTime(String flashed, long time) {
		assertTrue(flashed.startsWith("110") && flashed.endsWith("11"));
		// Skips the 3-bit header and the 4-bit CRC and drops the 2-bit tail; the CRC covers only
		// this payload.
		String sent = flashed.substring(7, flashed.length() - 2);
		assertEquals(crc4(sent), flashed.substring(3, 7));
		// The payload is reversed because it is sent last bit first, so the fields then read in
		// order.
		String fields = new StringBuilder(sent).reverse().toString();
		// The time is the last 51 bits of the reversed string, which are the first 51 bits sent.
		// Anything before it is the extra fields.
		String time51 = fields.substring(fields.length() - 51);
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(time));
		// The widths add up to exactly 51.
		int[] widths = { 4, 7, 1, 1, 7, 4, 5, 5, 6, 6, 2, 1, 2 };
		// The year is counted from 2000, the month is 1-based and the hour is 0–23. The last field
		// is 0 when nothing follows the time and 1 when more fields are sent.
		int[] values = { 7, 127, 1, 0, c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0, 1,
				fields.length() == 51 ? 0 : 1 };
		int at = 0;
		for (int i = 0; i < widths.length; i++) {
			assertEquals("field " + i, values[i], Integer.parseInt(time51.substring(at, at + widths[i]), 2));
			at += widths[i];
		}
		// This is "" for a plain flash and the hands bits for the adjust screen.
		return fields.substring(0, fields.length() - 51);
	}

	@Test
	public void flashSendsTheTimeAndBringsTheScreenBack() throws Exception {
		CalibratorActivity activity = openCalibrator();
		// Taken before the click while the fake uptime stands still, so it matches StartTime
		// exactly.
		long start = SystemClock.uptimeMillis() + DownloadObj.OFFSET_TO_LOCAL;
		View flash = activity.findViewById(R.id.recalibrator);
		View surface = activity.findViewById(R.id.mySurfaceView);
		flash.performClick();
		assertEquals(View.GONE, flash.getVisibility());
		assertEquals(View.VISIBLE, surface.getVisibility());
		// An empty return means nothing follows the time in the plain calibrator's string.
		assertEquals("", checkFlashedTime(ReflectionHelpers.getField(activity, "str"), start + 9000));

		moveClock();
		waitFor(() -> flash.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, surface.getVisibility());
	}

	@Test
	public void theFlashShowsEveryBitOfItsStringThenBlack() {
		StringBuilder frames = new StringBuilder();
		// The fake canvas records each drawColor call as 1 for white and 0 for any other colour.
		Canvas canvas = new Canvas() {
			@Override
			public void drawColor(int color) {
				frames.append(color == Color.WHITE ? '1' : '0');
			}
		};
		// The proxy holder hands out the fake canvas from lockCanvas and returns null from every
		// other method.
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
				new Class<?>[] { SurfaceHolder.class },
				(proxy, method, args) -> method.getName().equals("lockCanvas") ? canvas : null);
		// Setting StartTime to now lets the flash begin at once. moveClock then moves uptime past
		// each bit's slot.
		DownloadObj.StartTime = SystemClock.uptimeMillis();
		moveClock();
		// run is called directly on the test thread, so all frames are recorded before the
		// assertion. The expected 11010 is the four bits followed by one black frame.
		new MySurfaceView(RuntimeEnvironment.getApplication(), holder, new Handler(Looper.getMainLooper()), "1101").run();
		assertEquals("11010", frames.toString());
	}

	/** The bits a track plays: a tone in the first 5 ms of a 10 ms bit is a 1, silence a 0. */
	static String playedBits(byte[] pcm, int bits) {
		StringBuilder played = new StringBuilder();
		for (int i = 0; i < bits; i++) {
			boolean tone = false;
			// Each bit is 441 samples, which is 10 ms at 44100 Hz, and only its first 220 are
			// checked. Bit 2, for example, is judged on samples 882 to 1101.
			for (int s = i * 441; s < i * 441 + 220; s++) {
				// (byte) -128 is 0x80, the silent midpoint of unsigned 8-bit PCM, so any other
				// sample counts as tone.
				tone |= pcm[s] != (byte) -128;
			}
			played.append(tone ? '1' : '0');
		}
		return played.toString();
	}

	/** Checks that the last track plays the coding of a time a few seconds after start. */
	static void assertPlays(List<byte[]> tracks, long start, Function<Date, ProtocolCoding> coding) {
		byte[] pcm = tracks.get(tracks.size() - 1);
		boolean found = false;
		// The exact second played is not known, so six candidate times are tried, from 2 to 7 s
		// after start. One match is enough.
		for (long t = start + 2000; t < start + 8000; t += 1000) {
			String bits = coding.apply(new Date(t)).getProtocolString();
			found |= playedBits(pcm, bits.length()).equals(bits);
		}
		assertTrue(found);
	}

	/** Records what the app writes to its audio tracks. */
	static List<byte[]> recordTracks() {
		List<byte[]> tracks = new ArrayList<>();
		// Each buffer is copied, so later writes into the same array cannot change what was
		// recorded.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> tracks.add(data.clone()));
		return tracks;
	}

	@Test
	public void soundPlaysTheTimeAndBringsTheScreenBack() throws Exception {
		CalibratorActivity activity = openCalibrator();
		List<byte[]> tracks = recordTracks();
		long start = SystemClock.uptimeMillis() + DownloadObj.OFFSET_TO_LOCAL;
		View sound = activity.findViewById(R.id.recalibratorSound);
		sound.performClick();
		assertEquals(View.GONE, sound.getVisibility());
		moveClock();
		waitFor(() -> sound.getVisibility() == View.VISIBLE);

		// The hands arguments here are 0, 0 and 1, where the adjust screen sends the typed hands.
		assertPlays(tracks, start, d -> new ProtocolCoding(true, true, d.getSeconds(), d.getMinutes(), d.getHours(),
				d.getDate(), d.getMonth() + 1, d.getYear() - 100, false, true, 127, 0, 0, 1));
	}

	@Test
	public void theReleaseBroadcastBeforeTheSoundStillBringsTheScreenBack() throws Exception {
		CalibratorActivity activity = openCalibrator();
		List<byte[]> tracks = recordTracks();
		View sound = activity.findViewById(R.id.recalibratorSound);
		sound.performClick();
		// The first written track is awaited before the clock is moved, so the time's track is
		// written next.
		waitFor(() -> tracks.size() == 1);
		Thread.sleep(200);
		ShadowSystemClock.advanceBy(Duration.ofMillis(600));
		// The time's track is written; the clock stands still before its whole second.
		waitFor(() -> tracks.size() == 2);
		Thread.sleep(200);
		// The release broadcast arrives before the time's second is reached. The screen must still
		// come back once the clock moves on.
		activity.sendBroadcast(new Intent("RELEASECALIBRATORVOICE"));
		shadowOf(Looper.getMainLooper()).idle();
		moveClock();
		waitFor(() -> sound.getVisibility() == View.VISIBLE);
	}
}
