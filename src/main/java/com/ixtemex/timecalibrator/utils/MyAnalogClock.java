/*
 * Draws a dial and three hands from mHour, mMinute and mSecond. start posts mTicker. The ticker
 * reads the exact time as uptime plus DownloadObj.OFFSET_TO_LOCAL, sets the hands, and reschedules
 * itself on the next whole second. Subclasses may instead place the hands directly with setHands.
 * The DownloadObj.isMdpi flag, read once in the constructor, picks the drawable set.
 */
package com.ixtemex.timecalibrator.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.ixtemex.timecalibrator.R;
import com.ixtemex.timecalibrator.model.DownloadObj;

import java.util.Calendar;

/**
 * The dial with hour, minute and second hands, moving with the exact time while started.
 */
public class MyAnalogClock extends View {

	private final Drawable mPanel, mHourHand, mMinuteHand, mSecondHand;
	protected int mHour = 0, mMinute = 0, mSecond = 0;

	private final Runnable mTicker = new Runnable() {
		public void run() {
			// Calendar uses the default time zone. HOUR runs 0 to 11, so the hour hand is set on a
			// twelve-hour dial.
			long now = SystemClock.uptimeMillis() + DownloadObj.OFFSET_TO_LOCAL;
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(now);
			setHands(calendar.get(Calendar.HOUR), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
			// The delay lands on the next whole second. A time ending in 250 ms waits 750 ms; one
			// ending in 0 ms waits a full 1000.
			postDelayed(this, 1000 - now % 1000);
		}
	};

	public MyAnalogClock(Context context) {
		this(context, null);
	}

	public MyAnalogClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		boolean m = DownloadObj.isMdpi;
		mPanel = context.getResources().getDrawable(m ? R.drawable.watch_panel_m : R.drawable.watch_panel);
		mHourHand = context.getResources().getDrawable(m ? R.drawable.hour_hand_m : R.drawable.hour_hand);
		mMinuteHand = context.getResources().getDrawable(m ? R.drawable.minute_hand_m : R.drawable.minute_hand);
		mSecondHand = context.getResources().getDrawable(m ? R.drawable.second_hand_m : R.drawable.second_hand);
	}

	public void start() {
		// Earlier posts are removed first, so calling start twice still leaves a single ticker.
		removeCallbacks(mTicker);
		post(mTicker);
	}

	public void stop() {
		removeCallbacks(mTicker);
	}

	protected void setHands(int hour, int minute, int second) {
		mHour = hour;
		mMinute = minute;
		mSecond = second;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int size = Math.min(getWidth(), getHeight());
		int x = getWidth() / 2, y = getHeight() / 2;
		mPanel.setBounds(x - size / 2, y - size / 2, x + size / 2, y + size / 2);
		mPanel.draw(canvas);
		// Hour angle is 30° per hour plus the minutes' share. At 3:45:30 the hour hand is at
		// 112.5°, the minute hand at 273° and the second hand at 180°. The hands are 30%, 40% and
		// 45% of the dial size long.
		drawHand(canvas, mHourHand, (mHour % 12 + mMinute / 60f) * 30, size * 3 / 10);
		drawHand(canvas, mMinuteHand, (mMinute + mSecond / 60f) * 6, size * 4 / 10);
		drawHand(canvas, mSecondHand, mSecond * 6, size * 9 / 20);
	}

	/** Draws a hand from the centre, turned clockwise from twelve by degrees. */
	private void drawHand(Canvas canvas, Drawable hand, float degrees, int length) {
		// The hand's width is a twelfth of its length, but at least 2 px.
		int x = getWidth() / 2, y = getHeight() / 2, w = Math.max(2, length / 12);
		canvas.save();
		canvas.rotate(degrees, x, y);
		// Before rotation the hand runs from the centre straight up, toward twelve, so the
		// rotation alone sets its direction.
		hand.setBounds(x - w / 2, y - length, x + w / 2 + 1, y);
		hand.draw(canvas);
		canvas.restore();
	}
}
