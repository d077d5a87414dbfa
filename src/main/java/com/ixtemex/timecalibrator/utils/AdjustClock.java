package com.ixtemex.timecalibrator.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The dial of the hands position screen: the hands stand where the user puts them.
 */
public class AdjustClock extends MyAnalogClock {

	public AdjustClock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Unlike MyAnalogClock.start(), no ticker is posted, so the hands stay where they are set.
	 */
	public void start(int hour, int minute, int second) {
		setHands(hour, minute, second);
	}
}
