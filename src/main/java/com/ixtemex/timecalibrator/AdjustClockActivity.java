/*
 * Runs the screen that sends the current time and the manually set hand position to a watch, by
 * flashing a SurfaceView white and black or by a voice thread. The user types the hand position
 * into hour, minute and second fields; the watchers and focus handler validate and pad them, and
 * SET_CLOCK copies them into mHour, mMin and mSec. A start button, or an "adjusthands" broadcast,
 * posts HAS_START, which builds the bit string with prepareNewTime and crcCalculation and starts
 * the flashing thread. UPDATE_VIEW steps through that string on a time grid, and HAS_FINISH then
 * CHANGE_BACKGROUND restore the layout. The receiver is registered in onStart and must be
 * unregistered in onStop.
 */
package com.ixtemex.timecalibrator;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtemex.timecalibrator.model.AbstractTemplateActivity;
import com.ixtemex.timecalibrator.model.DownloadObj;
import com.ixtemex.timecalibrator.utils.AdjustClock;
import com.ixtemex.timecalibrator.utils.MyDigitalClock;
import com.ixtemex.timecalibrator.voice.CalibratorVoice;

import java.util.Date;

public class AdjustClockActivity extends AbstractTemplateActivity implements View.OnClickListener, View.OnFocusChangeListener {

	private ImageButton back;
	private Button adjustHandButton;
	private Button adjustHandNextButton;
	private EditText hour;
	private EditText minute;
	private EditText second;
	private AdjustClock clock;
	private Button adjustHandButtonSound;
	private LinearLayout handsPositon;

	private SurfaceView mSurfaceView = null;
	private RelativeLayout mRelativeLayout = null;
	private TextView adjustHandTextView = null;

	/**
	 * Message codes for mHandler's switch; the thread classes get mHandler, so the numbers must
	 * stay distinct.
	 */
	private final int HAS_START = 1;
	private final int SOUND_FINISH=8;
	private final int HAS_START_SOUND=9;
	private final int UPDATE_VIEW = 2;
	private final int HAS_FINISH = 3;
	private final int SET_ENABLE = 4;
	private final int CHANGE_BACKGROUND = 5;
	private final int FINISH_SURFACEVIEW = 6;
	private final int SET_CLOCK = 7;

	private TextView watchTime;
	
	private boolean SandardTimeType;

	private boolean flag = false;

	private long startTime = 0;
	private long currentTime = 0;
	/**
	 * Index into str of the next bit to show during UPDATE_VIEW; HAS_FINISH resets it to 0.
	 */
	private int num = 0;
	private boolean isFlashing = false;
	/**
	 * Bit string built by prepareNewTime in HAS_START; each '1' shows white and each '0' shows
	 * black.
	 */
	private String str = "";

	private boolean isFirst = true;

	/**
	 * Hand position that prepareNewTime and CalibratorVoice encode; SET_CLOCK overwrites it, and
	 * the focus handler pads from it when a field is left empty.
	 */
	private int mHour = 12, mMin = 0, mSec = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adjust_clock);
		Log.i("DownloadObj", "加载原版布局文件！");
		mRelativeLayout = (RelativeLayout) findViewById(R.id.adjustHandLayout);
		findViews();
		findSoundView();
		setBtnListeners();
		setSoundListener();

		//set OnFocus listener (when gain focus and lose focus)
		hour.setOnFocusChangeListener(this);
		minute.setOnFocusChangeListener(this);
		second.setOnFocusChangeListener(this);
		//set text changed listener (when text changed)
		hour.addTextChangedListener(new HourWatch());
		minute.addTextChangedListener(new MinWatch());
		second.addTextChangedListener(new SecondWatch());
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Without this, the full brightness set for flashing would stay on the window after the
		// activity stops.
		recoverScreenBrightness();
		// Registered again in onStart.
		unregisterReceiver(mReceiver);
	}

	private void findViews() {
		adjustHandTextView = (TextView) findViewById(R.id.adjustHandText);
		back = (ImageButton) findViewById(R.id.adjust_back);
		adjustHandButton = (Button) findViewById(R.id.adjust_clock_btn);
		adjustHandNextButton = (Button) findViewById(R.id.adjust_clock_Nextbtn);
		clock = (AdjustClock) findViewById(R.id.adjust_clock);
		hour = (EditText) findViewById(R.id.adjust_hour);
		minute = (EditText) findViewById(R.id.adjust_minute);
		second = (EditText) findViewById(R.id.adjust_second);
		mSurfaceView = (SurfaceView) findViewById(R.id.mySurfaceView);
		watchTime = (TextView) findViewById(R.id.watch_text);
		handsPositon=(LinearLayout) findViewById(R.id.set_hands_position);
	}

	private void findSoundView() {
		adjustHandButtonSound = (Button) findViewById(R.id.adjust_clock_btn_sound);
	}

	private void setBtnListeners() {
		back.setOnClickListener(this);
		adjustHandButton.setOnClickListener(this);
		adjustHandNextButton.setOnClickListener(this);
	}

	private void setSoundListener() {
		adjustHandButtonSound.setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter();
		// Both actions go to mReceiver; the matching unregister is in onStop, so each onStart has
		// exactly one registration.
		intentFilter.addAction("com.ixtemex.adjusthands");
		intentFilter.addAction("com.ixtemex.adjustfinish");
		registerReceiver(mReceiver, intentFilter);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 用于接受指示的广播,若接受到对应的指示,开启闪速线程或是闪速体验
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A start request is ignored while DownloadObj.BACKGROUND_TO_GETTIME is set; a finish
			// request is always handled.
			if (intent.getAction().equals("com.ixtemex.adjusthands")
					&& !DownloadObj.BACKGROUND_TO_GETTIME) {
				Log.d("", "adjust start");
				DownloadObj.ADJUST_HANDS = false;
				new MyAsync().execute("");

				DownloadObj.START_CALIBRATOR = false;
				mHandler.sendEmptyMessage(HAS_START);
			} else if (intent.getAction().equals("com.ixtemex.adjustfinish")) {
				Log.d("", "adjust finish");
				mHandler.sendEmptyMessage(HAS_FINISH);
			}
		}
	};

	/**
	 * 根据传递过来的标识进行UI界面的更改
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HAS_START:

				DownloadObj.ADJUST_HANDS = false;
				setClickState(false);

				// Flash timing is measured from uptimeMillis shifted by OFFSET_TO_LOCAL, and the
				// same sum is passed to Date in prepareNewTime as epoch milliseconds.
				DownloadObj.StartTime = SystemClock.uptimeMillis()
						+ DownloadObj.OFFSET_TO_LOCAL;

				// Encodes a time one second past the end of the flash window (StartTime +
				// CALIBRATOR_TOTAL + 1000), with one hands block, calibrator flag set, DST off,
				// the 12/24 flag set and city code 127.
				str = prepareNewTime(1, true, 0, DownloadObj.StartTime + DownloadObj.CALIBRATOR_TOTAL
						+ 1000, false, true, 127, mHour, mMin, mSec);
				// str must be assigned before this call, because the thread is built with the
				// current str.
				startSurfaceViewThread();
				break;

				case HAS_START_SOUND:
					
					// The voice path skips prepareNewTime; CalibratorVoice gets the hand position
					// directly.
					DownloadObj.ADJUST_HANDS = false;
					setClickState(false);
					
					startVoiceThread();
					break;
					
			case UPDATE_VIEW:

				synchronized (this) {
					boolean hasNext = true;
					// cur is how far the clock has passed the slot of bit num; slot n starts at
					// StartTime + n * CALIBRATOR_DIFFER. While cur is negative nothing is drawn
					// and the message is posted again.
					long be = SystemClock.uptimeMillis()
							+ DownloadObj.OFFSET_TO_LOCAL;
					long cur = be - DownloadObj.StartTime - num * DownloadObj.CALIBRATOR_DIFFER;

					if (cur >= 0) {
						if (cur > 0) {
							Log.e(num + "\t", "" + cur + "\t");
						}
						// Characters other than '0' and '1' leave the colour unchanged but still
						// use up a slot.
						if (str.charAt(num) == '1') {
							mSurfaceView.setBackgroundColor(Color.WHITE);
						} else if (str.charAt(num) == '0') {
							mSurfaceView.setBackgroundColor(Color.BLACK);
						}
						// Stops after drawing index length-2. For a 10-character string, num 8 is
						// drawn, num becomes 9 and HAS_FINISH follows.
						if (num >= str.length() - 2) {
							hasNext = false;
						}
						num++;
					}
					if (hasNext) {
						mHandler.sendEmptyMessage(UPDATE_VIEW);
					} else {
						mHandler.sendEmptyMessage(HAS_FINISH);
					}
					break;
				}
			case HAS_FINISH:
				mSurfaceView.setBackgroundColor(Color.BLACK);
				DownloadObj.DisplayStatus = false;
				num = 0;
				isFlashing = false;
				// Spins on the handler's thread until StartTime + CALIBRATOR_TOTAL, so the layout
				// is not restored before the full transmission time has passed.
				long cur = SystemClock.uptimeMillis() + DownloadObj.OFFSET_TO_LOCAL;
				while (cur < DownloadObj.StartTime + DownloadObj.CALIBRATOR_TOTAL) {
					cur = SystemClock.uptimeMillis()
							+ DownloadObj.OFFSET_TO_LOCAL;
				}
				System.out.println("FinishTime = " + cur);
				flag = false;
				mHandler.sendEmptyMessage(CHANGE_BACKGROUND);
				break;
			case SOUND_FINISH:
				
				
				Log.d("", "FINISH_SURFACEVIEW");
				
				// Same restore as FINISH_SURFACEVIEW, but it also hides the sound button and
				// re-enables the buttons directly instead of via SET_ENABLE.
				SystemClock.sleep(300);
				
				mRelativeLayout.setBackgroundResource(R.drawable.background);
				adjustHandNextButton.setVisibility(View.VISIBLE);
				adjustHandButton.setVisibility(View.GONE);
				adjustHandButtonSound.setVisibility(View.GONE);
				
				mSurfaceView.setVisibility(View.GONE);
				clock.setVisibility(View.VISIBLE);
				watchTime.setVisibility(View.VISIBLE);
				handsPositon.setVisibility(View.VISIBLE);
				adjustHandTextView.setVisibility(View.GONE);
				isFlashing = false;
				
			
				setClickState(true);
				
				
				recoverScreenBrightness();
				System.out.println("CHANGE_BACKGROUND");

				break;				
			case CHANGE_BACKGROUND:
				mSurfaceView.setVisibility(View.GONE);
				adjustHandButton.setVisibility(View.VISIBLE);
				clock.setVisibility(View.VISIBLE);
				watchTime.setVisibility(View.VISIBLE);
				handsPositon.setVisibility(View.VISIBLE);
				isFlashing = false;
				// SET_ENABLE reads isFlashing, which was cleared just above, so the buttons come
				// back on.
				mHandler.sendEmptyMessage(SET_ENABLE);
				DownloadObj.DisplayStatus = false;
				SystemClock.sleep(300);

				System.out.println("CHANGE_BACKGROUND");
				break;

			case SET_ENABLE:
				// MyAsync sets isFlashing true before posting this, which disables the buttons for
				// the run.
				setClickState(!isFlashing);
				break;

			case FINISH_SURFACEVIEW:
				Log.d("", "FINISH_SURFACEVIEW");
				SystemClock.sleep(300);
				mRelativeLayout.setBackgroundResource(R.drawable.background);
				adjustHandNextButton.setVisibility(View.VISIBLE);
				adjustHandButton.setVisibility(View.GONE);
				mSurfaceView.setVisibility(View.GONE);
				clock.setVisibility(View.VISIBLE);
				watchTime.setVisibility(View.VISIBLE);
				handsPositon.setVisibility(View.VISIBLE);
				adjustHandTextView.setVisibility(View.GONE);
				isFlashing = false;
				mHandler.sendEmptyMessage(SET_ENABLE);
				DownloadObj.DisplayStatus = false;
				recoverScreenBrightness();

				System.out.println("CHANGE_BACKGROUND");
				break;
				
			case SET_CLOCK:
				
				int i = 0, j = 0, k = 0;

				// An empty field counts as 0. The watchers allow only digits in range, so parseInt
				// receives what onTextChanged accepted.
				if (hour.getText().toString().equals("")) {
					i = 0;
				} else {
					i = Integer.parseInt(hour.getText().toString());
				}

				if (minute.getText().toString().equals("")) {
					j = 0;
				} else {
					j = Integer.parseInt(minute.getText().toString());
				}

				if (second.getText().toString().equals("")) {
					k = 0;
				} else {
					k = Integer.parseInt(second.getText().toString());
				}

				// clock.start moves the on-screen hands. The same values are kept in mHour, mMin
				// and mSec for the next HAS_START or HAS_START_SOUND.
				System.out.println("set postion ==> hour=" + i + " minute =" + j
						+ " seconds=" + k);

				// set postion to AdjustClock
				clock.start(i, j, k);

				// set position to watch display so that watch can start
				mHour = i;
				mMin = j;
				mSec = k;

				break;
				
			}
		}

		private void startVoiceThread() {
			// The voice thread gets mHandler so it can post messages back to this activity, such
			// as SOUND_FINISH.
			CalibratorVoice mVoice = new CalibratorVoice(AdjustClockActivity.this, mHandler, mHour, mMin, mSec);
			mVoice.setPriority(Thread.MAX_PRIORITY);
			mVoice.start();
		}
		
		private void startSurfaceViewThread(){
			// The runnable gets the surface holder, mHandler and the current str.
			Thread mThread = new Thread(new MySurfaceView(AdjustClockActivity.this, mSurfaceView.getHolder(),mHandler, str));
			mThread.setPriority(Thread.MAX_PRIORITY);
			mThread.start();
		}
	};

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.adjust_back:
			// Sends a synthetic back key press through onKeyDown before finishing.
			onKeyDown(KeyEvent.KEYCODE_BACK,
					new KeyEvent(0, KeyEvent.KEYCODE_BACK, 0, 0, 158, 8));
			finish();
			break;

		case R.id.adjust_clock_Nextbtn:
			Log.d("button", "adjust_clock_Nextbtn");
			 //プロパティ　初期化
			 adjustHandNextButton.setVisibility(View.GONE);
			 adjustHandButton.setVisibility(View.VISIBLE);
			 
			 // Prepares the flash screen: clears the background, hides the clock views, shows the
			 // SurfaceView and sets window brightness to full (255 maps to 1.0).
			 mRelativeLayout.setBackgroundResource(0);
			
			 clock.setVisibility(View.GONE);
			 watchTime.setVisibility(View.GONE);
			 handsPositon.setVisibility(View.GONE);
			 adjustHandTextView.setVisibility(View.VISIBLE);
			
			 mSurfaceView.setVisibility(View.VISIBLE);
			 mSurfaceView.setBackgroundResource(R.drawable.background_black);
			 
			 setBrightness(255);


			break;
			
		// Both start buttons refuse to run while MyDigitalClock.isStoped is true or a background
		// time fetch is running, and show a dialog instead.
		case R.id.adjust_clock_btn_sound:
			
			//もし時間が初期化インタフェースで設定されている場合
			if (MyDigitalClock.isStoped) {
			    Log.d("", "MyDigitalClock.isStoped");
				new AlertDialog.Builder(this)
				.setTitle(R.string.notify_no_time_titile)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.notify_no_time_msg2)
				.setNegativeButton(R.string.ok, null)
				.create().show();
				 	
			} else {
				if (!DownloadObj.BACKGROUND_TO_GETTIME) {

					// 	プロパティ　初期化
						clock.setVisibility(View.GONE);
						watchTime.setVisibility(View.GONE);
						handsPositon.setVisibility(View.GONE);
						Log.e("key", "adjust_clock_btn");
						DownloadObj.ADJUST_HANDS = true;
					mHandler.sendEmptyMessage(HAS_START_SOUND);
				} else {
					new AlertDialog.Builder(this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.notify_no_time_titile)
							.setMessage(R.string.background_get_time)
							.setNegativeButton(R.string.ok, null).create()
							.show();
				}

			}
			break;

		case R.id.adjust_clock_btn:
			//もし時間が初期化インタフェースで設定されている場合
			if (MyDigitalClock.isStoped) {
				Log.d("", "MyDigitalClock.isStoped");
				new AlertDialog.Builder(this)
				.setTitle(R.string.notify_no_time_titile)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.notify_no_time_msg2)
				.setNegativeButton(R.string.ok, null)
				.create().show();
				 	
				} else {

				// ADJUST_HANDS is set here and cleared again in HAS_START, before the flash thread
				// starts.
				if (!DownloadObj.BACKGROUND_TO_GETTIME) {
					// プロパティ　初期化
					adjustHandButton.setVisibility(View.GONE);
					clock.setVisibility(View.GONE);
					watchTime.setVisibility(View.GONE);
					handsPositon.setVisibility(View.GONE);
					mSurfaceView.setVisibility(View.VISIBLE);
					mSurfaceView.setBackgroundResource(0);
					Log.e("key", "adjust_clock_btn");
					DownloadObj.ADJUST_HANDS = true;
				
	
					
					mHandler.sendEmptyMessage(HAS_START);
				} else {
					new AlertDialog.Builder(this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.notify_no_time_titile)
							.setMessage(R.string.background_get_time)
							.setNegativeButton(R.string.ok, null).create()
							.show();
				}
			}

			break;
		
		}
	}

	/************** Time Watch Begin ***************/

	// define time watch, so that when you press the button in time watch, time
	// watch will not show too long time
	public class HourWatch implements TextWatcher {

		/**
		 * beforeStr holds the text before each edit; afterStr holds the last accepted value, used
		 * to restore the field after a rejected edit.
		 */
		private String beforeStr = "";
		private String afterStr = "";

		@Override
		public void afterTextChanged(Editable s) {
			Log.d("Hour", "text changed");
			// SET_CLOCK is posted only when the accepted value differs from the text before the
			// edit. A rejected edit that restores the old text therefore does not redraw the
			// clock.
			if (!beforeStr.equals(afterStr)) {
				//render the time
				mHandler.sendEmptyMessage(SET_CLOCK);

				//whether current focus has entered 2 character
				if (afterStr.length() == 2) {
					//clear current focus
					hour.clearFocus();
					second.clearFocus();

					//request next hand focus(minutes)
					minute.requestFocus();
				}
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Runs before onTextChanged, so beforeStr is the prior text when afterTextChanged
			// compares the two.
			beforeStr = s.toString();
		}

		/**
		 * Accepts 0 to 12. Anything else resets the field to afterStr, which fires this watcher
		 * again, and puts the cursor at the end.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			//if string is not null(also you can delete a number)
			if (!s.toString().equals("")) {
				// get a hour number
				int hh = (int) (Float.parseFloat(s.toString()));

				//whether hh follows the range of a hour
				if (hh < 0 || hh > 12) {
					//not follow the range set text with old time
					hour.setText(afterStr);
					Selection.setSelection(hour.getText(), afterStr.length());
				} else {
					//follow the range set time
					afterStr = s.toString();

					// A first digit of 2 to 9 cannot be followed by another valid digit, so focus
					// jumps to minutes at once. Typing "3" moves on, while "1" waits for a
					// possible "10" to "12".
					if (hh > 1) {
						hour.clearFocus();
						second.clearFocus();
						minute.requestFocus();
					}

				}
			}
		}

	}

	// define time watch, so that when you press the button in time watch, time
	// watch will not show too long time
	public class MinWatch implements TextWatcher {

		private String beforeStr = "";
		private String afterStr = "";

		/**
		 * Same flow as the hour watcher; a complete two-digit minute moves focus to seconds.
		 */
		@Override
		public void afterTextChanged(Editable s) {
			Log.d("Minute", "text changed");
			if (!beforeStr.equals(afterStr)) {
				mHandler.sendEmptyMessage(SET_CLOCK);

				if (afterStr.length() == 2) {
					hour.clearFocus();
					minute.clearFocus();
					second.requestFocus();

				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			beforeStr = s.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			if (!s.toString().equals("")) {

				// Parsing through float and truncating means any text parseFloat accepts is cut to
				// its whole part before the range check.
				int mm = (int) (Float.parseFloat(s.toString()));

				if (mm < 0 || mm >= 60) {
					minute.setText(afterStr);
					Selection.setSelection(minute.getText(), afterStr.length());

				} else {
					afterStr = s.toString();

					// A leading 6 to 9 cannot start a minute below 60, so focus moves on after one
					// digit.
					if (mm >= 6) {
						hour.clearFocus();
						minute.clearFocus();
						second.requestFocus();
					}

				}
			}
		}
	}

	// define time watch, so that when you press the button in time watch, time
	// watch will not show too long time
	public class SecondWatch implements TextWatcher {

		private String beforeStr = "";
		private String afterStr = "";

		@Override
		public void afterTextChanged(Editable s) {
			Log.d("Second", "text changed");
			if (!beforeStr.equals(afterStr)) {
				mHandler.sendEmptyMessage(SET_CLOCK);

				if (afterStr.length() == 2) {
					minute.clearFocus();
					second.clearFocus();
					hour.requestFocus();

					// Seconds is the last field, so a complete entry closes the soft keyboard and
					// moves focus to the start button.
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(
								second.getApplicationWindowToken(), 0);
					}

					adjustHandButton.requestFocus();

				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			beforeStr = s.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			if (!s.toString().equals("")) {

				// Same range rule as minutes: 0 to 59, else revert to afterStr.
				int ss = (int) (Float.parseFloat(s.toString()));

				if (ss < 0 || ss >= 60) {
					second.setText(afterStr);
					Selection.setSelection(second.getText(), afterStr.length());

				} else {
					afterStr = s.toString();

					// A single digit of 6 or more is complete, so focus wraps back to hours.
					if (ss >= 6) {
						minute.clearFocus();
						second.clearFocus();
						hour.requestFocus();
					}

				}
			}

		}

	}

	/************** Time Watch End ***************/

	public void onFocusChange(View v, boolean hasFocus) {

		// Normalises a field when it loses focus and selects its contents when it gains focus.
		// Each setText here also runs the field's watcher, which posts SET_CLOCK.
		Log.d("", "focus changed");
		String str = "";

		switch (v.getId()) {
		case R.id.adjust_hour:

			str = ((EditText) v).getText().toString();
			//when edit text loses focus
			if (!hasFocus) {
				// Adding the int 0 to a String concatenates, so "7" becomes "07". A lone "0" or
				// "00" becomes "12", so the hour field holds 1 to 12.
				if (str.length() == 1) {
					//when user input hour except 0, forbid 1 digit , make it 2 digits
					if (!str.equals("0")) {
						hour.setText( 0 + str);
					} 
					//when user input 0, change 0 to 12(12 o'clock)
					else {
						hour.setText("12");
					}
				} else if (str.length() == 2) {
					//when user input hour 00, change them to 12(12 o'clock)
					if (str.equals("00")) {
						hour.setText("12");
					}
				} else if (str.length() == 0) {
					// An emptied hour field is refilled from mHour; 0 or over 12 is first forced
					// to 12. mHour 9 gives "09".
					if (mHour == 0 || mHour > 12) {
						mHour = 12;
					}

					str = Integer.toString(mHour);
					while (str.length() < 2) {
						str = 0 + str;
					}
					hour.setText(str);

				}
			}
			//if gain focus
			if (hasFocus) {
				//select all hour digits
				hour.selectAll();
				//clear focus of other editText
				minute.clearFocus();
				second.clearFocus();
			}
			break;

		case R.id.adjust_minute:

			str = ((EditText) v).getText().toString();

			//when edit text loses focus
			if (!hasFocus) {
				// Pads a one-digit minute to two digits. An empty field is refilled from mMin
				// (reset to 0 if 60 or more), padded, so 5 gives "05".
				if (str.length() == 1) {
					minute.setText( 0 + str);
				}
				//when user does not input character(delete)
				else if (str.length() == 0) {
					if (mMin >= 60) {
						mMin = 0;
					}

					str = Integer.toString(mMin);
					while (str.length() < 2) {
						str = 0 + str;
					}
					minute.setText(str);
				}
			}

			if (hasFocus) {
				minute.selectAll();
				hour.clearFocus();
				second.clearFocus();
			}
			break;

		case R.id.adjust_second:

			str = ((EditText) v).getText().toString();
			//when edit text loses focus
			if (!hasFocus) {
				if (str.length() == 1) {
					second.setText( 0 + str);
				}
				//when user does not input character(delete)
				else if (str.length() == 0) {
					// Same refill rule as minutes, using mSec.
					if (mSec >= 60) {
						mSec = 0;
					}

					str = Integer.toString(mSec);
					while (str.length() < 2) {
						str = 0 + str;
					}
					second.setText(str);
				}
			}

			if (hasFocus) {
				second.selectAll();
				hour.clearFocus();
				minute.clearFocus();
			}
			break;

		default:
			break;

		}
	}

	/**
	 * The sound button is not toggled here; the start handlers change its visibility instead.
	 */
	public void setClickState(boolean arg) {
		back.setEnabled(arg);
		adjustHandButton.setEnabled(arg);
		adjustHandNextButton.setEnabled(arg);

	}

	/**
	 * 通过输入的时间与手动调整的指针位置生成闪烁用的二进制数据
	 * @param length 表示数据的长度(为1时附加指针位置)
	 * @param calibratorFlag 校准标志
	 * @param watchMode 手表模式
	 * @param time 表示输入的时间(长整形)
	 * @param flagDST 夏令时标志
	 * @param flag12or24H 12/24小时制标志
	 * @param cityCode 表示地理位置
	 * @param hour 指示手动调整指针时时针所指示的时位
	 * @param minute 指示手动调整指针时分针所指示的分位
	 * @param second 指示手动调整指针时秒针所指示的秒位
	 * @return 加上起始位、CRC和结束位的二进制字符串
	 */
	public static String prepareNewTime(int length, boolean calibratorFlag,
			int watchMode, long time, boolean flagDST, boolean flag12or24H,
			int cityCode, int hour, int minute, int second) {
		//date 为输入的原始日期
		Date date = new Date(time);
		// Generator polynomial for crcCalculation; its value 19 is hard-coded there as well.
		String CRC_Generator = "10011";
		// city
		String cityCodeToBinary = Integer.toBinaryString(cityCode & 0x7F);
		// Each field is masked to its width, then left-padded with zeros. City 127 gives
		// "1111111"; the 12/24 and DST flags add one bit each.
		while (cityCodeToBinary.length() < 7) {
			cityCodeToBinary = "0" + cityCodeToBinary;
		}
		//获取字符串 cityCodeToBinary 长度小于7,在其前段补0
		String str = "0111" + cityCodeToBinary + (flag12or24H ? 1 : 0)
				+ (flagDST ? 1 : 0);
		//str为0111+cityCodeToBinary +flag12or24H+flagDST
		// Year
		String dateToBinary = Integer.toBinaryString((date.getYear() - 100)
				& 0x7F);
		// getYear() counts from 1900, so subtracting 100 counts from 2000, kept to 7 bits.
		while (dateToBinary.length() < 7) {
			dateToBinary = "0" + dateToBinary;
		}
		str = str + dateToBinary;
		//str为0111+cityCodeToBinary +flag12or24H+flagDST+Year
		// Month
		dateToBinary = Integer.toBinaryString(((date.getMonth() + 1) & 0xF));
		// getMonth() is 0-based; adding 1 gives 1 to 12 in 4 bits.
		while (dateToBinary.length() < 4) {
			dateToBinary = "0" + dateToBinary;
		}
		str += dateToBinary;
		//str为0111+cityCodeToBinary +flag12or24H+flagDST+Year+Month
		// Date
		dateToBinary = Integer.toBinaryString(((date.getDate()) & 0x1F));
		// Day of month takes 5 bits, hour of day (0 to 23) 5 bits, minutes and seconds 6 bits
		// each.
		while (dateToBinary.length() < 5) {
			dateToBinary = "0" + dateToBinary;
		}
		str += dateToBinary;
		//str为0111+cityCodeToBinary +flag12or24H+flagDST+Year+Month+Date
		// Hour
		dateToBinary = Integer.toBinaryString((date.getHours() & 0x1F));
		while (dateToBinary.length() < 5) {
			dateToBinary = "0" + dateToBinary;
		}
		str += dateToBinary;
		//str为0111+cityCodeToBinary +flag12or24H+flagDST+Year+Month+Date+Hour

		// Minute
		dateToBinary = Integer.toBinaryString((date.getMinutes() & 0x3F));
		while (dateToBinary.length() < 6) {
			dateToBinary = "0" + dateToBinary;
		}
		str += dateToBinary;
		//str为0111+cityCodeToBinary +flag12or24H+flagDST+Year+Month+Date+Hour+Minute

		// Second
		dateToBinary = Integer.toBinaryString(((date.getSeconds()) & 0x3F));
		while (dateToBinary.length() < 6) {
			dateToBinary = "0" + dateToBinary;
		}
		str += dateToBinary;
		//str为0111+cityCodeToBinary +flag12or24H+flagDST+Year+Month+Date+Hour+Minute+Second

		// WatchType
		dateToBinary = Integer.toBinaryString(watchMode & 0x3);
		// Watch mode (2 bits), calibrator flag (1 bit) and length (2 bits) end the block, which is
		// then 51 bits long.
		while (dateToBinary.length() < 2) {
			dateToBinary = "0" + dateToBinary;
		}
		// CalibratorFlag
		str += dateToBinary + (calibratorFlag ? 1 : 0);

		//str为0111+cityCodeToBinary +flag12or24H+flagDST+Year+Month+Date+Hour+Minute+Second+watchMode+calibratorFlag
		// Length
		dateToBinary = Integer.toBinaryString(length & 0x3);
		while (dateToBinary.length() < 2) {
			dateToBinary = "0" + dateToBinary;
		}

		str += dateToBinary;
		//str为0111+cityCodeToBinary +flag12or24H+flagDST+Year+Month+Date+Hour+Minute+Second+watchMode+calibratorFlag+length

		if (length == 1) {
			// Hour
			dateToBinary = Integer.toBinaryString(hour & 0xF);
			// Hands block: 4-bit hour, 6-bit minute, 6-bit second after the 4-bit prefix, 20 bits
			// in all. Hour 12, minute 5 gives hour bits "1100" and minute bits "000101".
			while (dateToBinary.length() < 4) {
				dateToBinary = "0" + dateToBinary;
			}
			// The hands block goes in front of the time block, giving 71 bits when length is 1.
			String handsStr = "0111" + dateToBinary;

			// Minute
			dateToBinary = Integer.toBinaryString(minute & 0x3F);
			while (dateToBinary.length() < 6) {
				dateToBinary = "0" + dateToBinary;
			}
			handsStr += dateToBinary;

			// Second
			dateToBinary = Integer.toBinaryString(second & 0x3F);
			while (dateToBinary.length() < 6) {
				dateToBinary = "0" + dateToBinary;
			}
			handsStr += dateToBinary;
			// 指针位置放在数据的最前面
			str = handsStr + str;
		}

		//下面对数据进行反序和CRC运算
		StringBuffer sb = new StringBuffer(str);
		// The CRC is computed over the reversed bits. The sent frame is "110", the CRC, the
		// reversed data, then "11".
		str = sb.reverse().toString();
		//经过反序和CRC运算后的二进制数据
		str = "110" + crcCalculation(str, CRC_Generator) + str + "11";

		//str为经过反序和CRC运算后+110+crc+11的二进制数据
		return str;
	}

	/**
	 * Long division of a bit string by Polynomial, done in an int. The current remainder is tested
	 * at bit 0x10 and reduced by xor with 19.
	 */
	public static String crcCalculation(String Stemp, String Polynomial) {
		int i, j, k;
		//在原始数据的后面加0，数量为Polynomial的长度-1

		for (i = 0; i < Polynomial.length() - 1; i++) {

			// Appends Polynomial.length() - 1 zeros; with "10011" that is four.
			Stemp += "0";
		}

		// k starts from the polynomial's value, and the first five data bits are shifted in below
		// it before division starts.
		k = Integer.parseInt(Polynomial, 2);
		for (i = 0; i < Polynomial.length(); i++) {
			k = (k << 1) | ((Stemp.charAt(i) == '1') ? 1 : 0);
		}
		// Each step reduces k if bit 0x10 is set, then shifts in the next bit. Only the low five
		// bits take part in the test and the xor.
		for (j = Polynomial.length(); j < Stemp.length(); j++) {
			//若k的0x10位为1，则k=k^19（10011）
			if ((k & 0x10) == 0x10)
				k ^= 19;
			k = (k << 1) | ((Stemp.charAt(j) == '1') ? 1 : 0);
		}
		// Applies the last reduction after the final bit has been shifted in.
		k = ((k & 0x10) == 0x10) ? k ^= 19 : k;

		String Result = Integer.toBinaryString(k);
		// Left-pads the binary text of k to at least four characters.
		while (Result.length() < 4) {
			Result = "0" + Result;
		}

		return Result;
	}

	/**
	 * Runs from mReceiver before HAS_START is posted. Its only effect is to mark flashing as
	 * active and disable the buttons.
	 */
	class MyAsync extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			DownloadObj.ADJUST_HANDS = false;
			// Set off the main thread; SET_ENABLE reads it when the handler runs.
			isFlashing = true;
			mHandler.sendEmptyMessage(SET_ENABLE);

			if (isFirst) {
				isFirst = false;
			}

			return null;
		}

		@Override
		//result是在doInBackground(Params… params)方法中返回的值
		protected void onPostExecute(String result) {

		}
	}


	public int getBright() {

		// Returns 0 when the system setting is missing, because the exception is caught and only
		// printed.
		int value = 0; // 表示亮度

		try {// 获取当前亮度
			value = Settings.System.getInt(getContentResolver(),
					"screen_brightness");
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * 设置当前屏幕亮度
	 *
	 * @param value
	 *            设置亮度
	 */
	public void setBrightness(int value) {
		WindowManager.LayoutParams wl = getWindow().getAttributes();
		// Window brightness is a fraction of 255, so 255 gives 1.0 and 128 gives about 0.5.
		wl.screenBrightness = value / 255f;
		getWindow().setAttributes(wl);
	}

	/**
	 * 恢复亮度
	 */
	public void recoverScreenBrightness() {
		WindowManager.LayoutParams wl = getWindow().getAttributes();
		// BRIGHTNESS_OVERRIDE_NONE tells the window to follow the system brightness again. It is
		// also called from onStop so leaving the screen never keeps it at full.
		wl.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		getWindow().setAttributes(wl);
	}

}
