/*
 * Runs a time-calibration screen whose digital and analog clocks show either time fetched from NTP
 * servers or the device's own clock. Button clicks, lifecycle callbacks and a screen-on broadcast
 * all post codes to mHandler, whose UPDATE_TIME branch reads an optional server list file, resets
 * both progress bars and starts a GetTimeThread handed mHandler, so progress, result, error and
 * chosen-server messages come back on the main thread. Cross-screen state lives in static
 * DownloadObj fields, which onDestroy resets. isRunning and setClickState keep the buttons
 * disabled while a fetch is under way, and dialogs are built by id in onCreateDialog and cleared
 * by removeMyDialog.
 */
package com.ixtemex.timecalibrator;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtemex.timecalibrator.common.PublicUtils;
import com.ixtemex.timecalibrator.model.AbstractTemplateActivity;
import com.ixtemex.timecalibrator.model.DownloadObj;
import com.ixtemex.timecalibrator.utils.CheckUpdateThread;
import com.ixtemex.timecalibrator.utils.GetTimeThread;
import com.ixtemex.timecalibrator.utils.MyAnalogClock;
import com.ixtemex.timecalibrator.utils.MyDigitalClock;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GetTimeActivity extends AbstractTemplateActivity {

	/**
	 * These codes serve both as mHandler message codes and as showDialog ids, so every value must
	 * stay distinct; GET_TIME_ERROR and NO_NETWORK are used in both roles, first as a message and
	 * then as the dialog it opens.
	 */
	private final int UPDATE_PROGRESS = 1;

	private final int DISPLAY_TIME = 2;

	private final int UPDATE_TIME = 3;

	private final int GET_TIME_ERROR = 4;

	private final int NO_NETWORK = 5;

	private final int DIALOG_CANCEL = 6;

	private final int READ_FAIL = 7;

	private final int FIND_UPDATE = 8;

	private final int FIND_UPDATE_DIALOG = 9;

	private final int CHECK_UPDATE = 10;

	private final int BACKGROUND_GET_TIME = 11;

	private final int NO_SERVERS = 12;

	private final int GET_TIME_FIRST = 13;

	private final int WRITE_SERVER = 14;

	private final int CLEAR_THREAD = 15;

	/**
	 * Set when leaving for CalibratorActivity; onResume then restarts the analog clock once and
	 * clears it.
	 */
	private boolean isCalibrator = false;

	/**
	 * Preferences key and file holding the server last reported through WRITE_SERVER; onResume
	 * reads it back into server for the next fetch.
	 */
	private final String SERVER_KEY = "Server";

	private final String SHARED_NAME = "BetterServer";

	public ImageButton setting;
	private SharedPreferences betterServer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_time);

		// Stored in a static flag so other screens can pick layouts without measuring the display
		// again.
		DownloadObj.isMdpi = checkDisplay();
		update = (Button) findViewById(R.id.get_internet_time);
		calibrator = (Button) findViewById(R.id.start_calibrator);
		setting = (ImageButton) findViewById(R.id.setting);

		clock = (MyDigitalClock) findViewById(R.id.clock);
		progress = (ProgressBar) findViewById(R.id.progress);
		date = (TextView) findViewById(R.id.date);
		week = (TextView) findViewById(R.id.week);
		lay = (LinearLayout) findViewById(R.id.analog);
		redBar = (ProgressBar) findViewById(R.id.progress_red);
		analogClock = new MyAnalogClock(this);
		lay.addView(analogClock);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		// A screen-on broadcast can trigger a fresh fetch; see mReceiver.
		registerReceiver(mReceiver, filter);
		update.setOnClickListener(new ButtonListener());
		calibrator.setOnClickListener(new ButtonListener());
		setting.setOnClickListener(new ButtonListener());
		// The update check is started through the handler, so CheckUpdateThread is created on the
		// main thread with mHandler as its reply target.
		mHandler.sendEmptyMessage(CHECK_UPDATE);

		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("com.ixtemex.updateProgress");
		// Both receivers registered here are unregistered in onDestroy; adding one means adding
		// its unregister call there too.
		registerReceiver(receiver, filter1);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			updateProgressFun();
		}
	};

	/**
	 * 检测屏幕大小确定展示哪个
	 */
	public boolean checkDisplay() {

		// Returns true only for density 1.0 at 480x800 or 480x854; for example 480x800 at density
		// 1.5 returns false.
		DisplayMetrics dm = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(dm);

		if (dm.density == 1.0 && dm.widthPixels == 480
				&& (dm.heightPixels == 800 || dm.heightPixels == 854))
			return true;

		return false;
	}

	@Override
	public void onStart() {
		super.onStart();

		Log.d("", "on start");

		// Dialogs left over from an earlier visit are dropped before any new fetch can show its
		// own.
		removeMyDialog();

		// On the first start a fetch begins automatically; UPDATE_TIME clears DownloadObj.first,
		// so later starts only refresh the bar colour, and only when no fetch is running.
		if (DownloadObj.first && !DownloadObj.isUpdateTimeThreadRunning) {

			mHandler.sendEmptyMessage(UPDATE_TIME);

		} else if (!DownloadObj.isUpdateTimeThreadRunning && !isRunning) {

			updateProgressFun();
		}

	}

	/**
	 * 移除所有提示对话框
	 */
	protected void removeMyDialog() {

		removeDialog(GET_TIME_ERROR);
		removeDialog(NO_NETWORK);
		removeDialog(READ_FAIL);
		removeDialog(FIND_UPDATE_DIALOG);
		removeDialog(NO_SERVERS);
		removeDialog(GET_TIME_FIRST);

	}

	/**
	 * Blue bar for network time, red bar for device time; exactly one of the two is left visible.
	 */
	private void updateProgressFun() {

		if (DownloadObj.useMobileTime) {

			progress.setVisibility(View.GONE);
			redBar.setVisibility(View.VISIBLE);

		} else {

			redBar.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);

		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d("", "on resume");

		betterServer = getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);

		// An empty string when nothing has been saved yet; the value is passed to each
		// GetTimeThread.
		server = betterServer.getString(SERVER_KEY, "");

		if (isCalibrator) {

			analogClock.start();

			isCalibrator = false;
		}

		// Cleared after the first resume and set back to true in onDestroy.
		DownloadObj.isFirst = false;
	}

	@Override
	public void onPause() {
		super.onPause();

		Log.d("", "on pause");

		// Only the reference is dropped; the check thread itself isn't interrupted here.
		mCheckUpdate = null;

	}

	@Override
	public void onStop() {
		super.onStop();

		Log.d("", "on stop");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mServers != null)
			mServers = null;

		// These statics outlive the activity, so they are reset here; a new instance then starts
		// fresh and onStart fetches automatically again.
		DownloadObj.isFirst = true;
		DownloadObj.first = true;
		DownloadObj.OFFSET_TO_LOCAL = 0;
		DownloadObj.reveiveResponse = 0;
		DownloadObj.HAS_UPDATE = false;

		getTime = null;

		unregisterReceiver(receiver);
		unregisterReceiver(mReceiver);

	}

	class ButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.get_internet_time:

				// Without a network the clocks are stopped and NO_NETWORK is shown; its OK button
				// switches to device time.
				if (PublicUtils.checkNet(GetTimeActivity.this)) {

					mHandler.sendEmptyMessage(UPDATE_TIME);

				} else {

					clock.stop();

					analogClock.stop();

					date.setText(R.string.no_date);

					week.setText("");

					mHandler.sendEmptyMessage(NO_NETWORK);

				}

				break;

			case R.id.start_calibrator:

				// Calibration needs a running clock; otherwise GET_TIME_FIRST is shown, and its OK
				// button starts a fetch.
				if (!MyDigitalClock.isStoped) {

					isCalibrator = true;

					Intent intent = new Intent(GetTimeActivity.this, CalibratorActivity.class);

					// Tells the calibrator whether the displayed time came from the device rather
					// than NTP.
					intent.putExtra("type", DownloadObj.useMobileTime);

					intent.putExtra("clock", false);

					isUnusualExit = false;

					startActivity(intent);
				} else {

					showDialog(GET_TIME_FIRST);

				}

				break;

			case R.id.setting:

				Intent intent = new Intent(GetTimeActivity.this, SettingActivity.class);

				isUnusualExit = false;

				startActivity(intent);

				break;

			default:

				break;

			}

		}

	}

	/**
	 * Disables or enables all three buttons together, so no second fetch or navigation can start
	 * mid-fetch.
	 */
	public void setClickState(boolean b) {
		update.setEnabled(b);
		calibrator.setEnabled(b);
		setting.setEnabled(b);
	}

	@Override
	public Dialog onCreateDialog(int id) {

		AlertDialog.Builder builder = new AlertDialog.Builder(GetTimeActivity.this);

		switch (id) {

		case GET_TIME_ERROR:

			builder.setTitle(R.string.error_title).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.get_internet_time_error).setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

									DownloadObj.useMobileTime = true;

									// Wall-clock time minus uptime; for example 1,000,000 ms wall
									// time and 40,000 ms uptime give 960,000, so uptime plus this
									// offset yields device time later.
									DownloadObj.OFFSET_TO_LOCAL = System.currentTimeMillis() - SystemClock.uptimeMillis();

									mHandler.sendEmptyMessage(DISPLAY_TIME);

								}
							});

			break;

		case NO_NETWORK:

			builder.setTitle(R.string.error_title).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.no_network).setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

									DownloadObj.useMobileTime = true;

									DownloadObj.OFFSET_TO_LOCAL = System.currentTimeMillis() - SystemClock.uptimeMillis();

									mHandler.sendEmptyMessage(DISPLAY_TIME);
								}
							});

			break;

		case READ_FAIL:

			builder.setTitle(R.string.error_title).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.read_file_error).setNegativeButton(R.string.ok, null);

			break;

		case FIND_UPDATE_DIALOG:

			builder.setTitle(R.string.find_update).setCancelable(false).setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(R.string.find_update_msg).setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

									Intent intent = new Intent(GetTimeActivity.this, DownloadActivity.class);
									startActivity(intent);

								}
							}).setNegativeButton(R.string.cancel, null);

			break;

		case NO_SERVERS:

			builder.setTitle(R.string.error_title).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.no_ntp_server).setPositiveButton(R.string.ok, null);

			break;

		case GET_TIME_FIRST:

			builder.setTitle(R.string.notify_no_time_titile).setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.notify_no_time_msg)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							mHandler.sendEmptyMessage(UPDATE_TIME);
						}
					}).setNegativeButton(R.string.cancel, null);

			break;

		default:

			break;

		}

		// No dialog is built while the activity is finishing.
		if (GetTimeActivity.this.isFinishing())
			return null;
		else
			return builder.create();
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case UPDATE_TIME:

				// Foreground fetch: the clocks and date are blanked, shared counters reset and the
				// buttons locked before any server is contacted.
				DownloadObj.BACKGROUND_TO_GETTIME = false;
				System.out.println("better server == >" + server);

				DownloadObj.first = false;

				clock.stop();

				analogClock.stop();

				date.setText(R.string.no_date);

				week.setText("");

				DownloadObj.reveiveResponse = 0;
				DownloadObj.OFFSET_TO_LOCAL = 0;

				isRunning = true;
				setClickState(false);

				DownloadObj.useMobileTime = false;

				// readFromFile returns true both when the file is missing (mServers null, built-in
				// list) and when it lists servers.
				if (readFromFile()) {

					// For example 4 servers with a PROGRESSEACH of 10 give a maximum of 40;
					// without a file the previous PROGRESS_MAX is kept.
					DownloadObj.PROGRESS_MAX = (mServers != null) ? mServers.length * DownloadObj.PROGRESSEACH : DownloadObj.PROGRESS_MAX;

					progress.setMax(DownloadObj.PROGRESS_MAX);

					progress.setProgress(0);

					redBar.setMax(DownloadObj.PROGRESS_MAX);

					redBar.setProgress(0);

					if (PublicUtils.checkNet(GetTimeActivity.this)) {
												 
						// The saved server is passed along with the file's list, or the ntpserver
						// resource array when no file exists.
						getTime = new GetTimeThread(mHandler, server, (mServers == null) ? getResources()

						.getStringArray(R.array.ntpserver) : mServers);

						getTime.start();

					} else {
						
						mHandler.sendEmptyMessage(NO_NETWORK);

						isRunning = false;
						setClickState(true);

					}
				} else {
					
					// Reading the file failed: an empty list means there are no servers, anything
					// else is reported as a read error.
					if (mServers != null && mServers.length == 0) {
						// The no-servers case is told apart from a read error by mServers being an
						// empty array rather than null.
						showDialog(NO_SERVERS);
					} else {
						showDialog(READ_FAIL);
					}

					isRunning = false;
					setClickState(true);

					// After a failed read the red bar is shown, as when device time is in use.
					progress.setVisibility(View.GONE);

					redBar.setVisibility(View.VISIBLE);

				}
				break;

			case BACKGROUND_GET_TIME:

				// Background refresh: unlike UPDATE_TIME it leaves the clocks, bars and buttons
				// untouched and does nothing when offline.
				if (PublicUtils.checkNet(GetTimeActivity.this)) {

					DownloadObj.BACKGROUND_TO_GETTIME = true;
					getTime = new GetTimeThread(mHandler, server, (mServers == null) ? getResources()

					.getStringArray(R.array.ntpserver) : mServers);

					getTime.start();

				}

				break;

			case DISPLAY_TIME:

				// A successful or fallback result fills both bars and unlocks the buttons.
				isRunning = false;

				setClickState(true);

				progress.setProgress(DownloadObj.PROGRESS_MAX);

				redBar.setProgress(DownloadObj.PROGRESS_MAX);

				clock.start();

				Calendar calendar = Calendar.getInstance();

				if (DownloadObj.useMobileTime) {

					clock.setStartTime(0, true);
					// Device-time branch: the date comes from the local Calendar, whose months
					// start at 0, hence the +1.
					date.setText(calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-"
							+ calendar.get(Calendar.DATE));

					week.setText(getWeek(System.currentTimeMillis()));

					progress.setVisibility(View.GONE);

					redBar.setVisibility(View.VISIBLE);

				} else {

					// NTP branch: the clock starts from NtpTime, and the date is built from a Date
					// whose year counts from 1900 and month from 0; for example month 0 prints as
					// 1.
					clock.setStartTime(DownloadObj.NtpTime, false);

					Date date2 = new Date(DownloadObj.NtpTime);

					date.setText(date2.getYear() + 1900 + "-" + (date2.getMonth() + 1) + "-" + date2.getDate());

					week.setText(getWeek(DownloadObj.NtpTime));

					redBar.setVisibility(View.GONE);

					progress.setVisibility(View.VISIBLE);

				}

				analogClock.start();


				getTime = null;
				break;

			case UPDATE_PROGRESS:

				// Each step adds PROGRESSEACH to the blue bar and copies its value to the red bar,
				// so both stay in step whichever is visible.
				progress.setProgress(progress.getProgress() + DownloadObj.PROGRESSEACH);

				redBar.setProgress(progress.getProgress());

				// An optional obj of "blue" or "red" switches which bar is visible while the fetch
				// continues.
				if (msg.obj != null) {

					if (msg.obj.equals("blue")) {

						redBar.setVisibility(View.GONE);
						progress.setVisibility(View.VISIBLE);

					} else if (msg.obj.equals("red")) {

						progress.setVisibility(View.GONE);
						redBar.setVisibility(View.VISIBLE);

					}
				}

				break;

			case GET_TIME_ERROR:

				// Both bars are filled before the error dialog, whose OK falls back to device
				// time.
				progress.setProgress(DownloadObj.PROGRESS_MAX);

				redBar.setProgress(DownloadObj.PROGRESS_MAX);

				showDialog(GET_TIME_ERROR);

				isRunning = false;
				setClickState(true);

				getTime = null;
				break;

			case NO_NETWORK:

				showDialog(NO_NETWORK);
				break;

			case DIALOG_CANCEL:

				// Ends the fetch with a full red bar; only the digital clock is stopped here.
				progress.setProgress(DownloadObj.PROGRESS_MAX);

				redBar.setProgress(DownloadObj.PROGRESS_MAX);

				progress.setVisibility(View.GONE);
				redBar.setVisibility(View.VISIBLE);
				isRunning = false;
				setClickState(true);

				clock.stop();

				break;

			case FIND_UPDATE:

				showDialog(FIND_UPDATE_DIALOG);

				mCheckUpdate = null;

				break;

			case CHECK_UPDATE:

				mCheckUpdate = new CheckUpdateThread(GetTimeActivity.this, mHandler);
				mCheckUpdate.start();

				break;

			case WRITE_SERVER:

				// msg.obj must be non-null; commit writes the preference synchronously on the main
				// thread.
				server = msg.obj.toString();

				betterServer.edit().putString(SERVER_KEY, server).commit();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 获得当前所在星期，并显示位数组
	 */
	private String getWeek(long pTime) {

		// DAY_OF_WEEK runs from 1 for Sunday to 7, so the weekday array needs seven entries
		// starting with Sunday; Monday, 2, maps to index 1.
		String[] week = getResources().getStringArray(R.array.weekday);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(pTime));
		int weekIndex = calendar.get(Calendar.DAY_OF_WEEK);
		return week[weekIndex - 1];
	}

	/**
	 * 从本地服务器文件读取数据
	 */
	public boolean readFromFile() {

		FileInputStream fis = null;

		// Reset first so that a missing file leaves null, which callers read as "use the built-in
		// list".
		mServers = null;

		File file = new File("/data/data/com.ixtemex.timecalibrator/Servers.ini");

		try {

			if (!file.exists()) {

				// A missing file counts as success, not as an error.
				return true;
			}

			fis = new FileInputStream(file);

			// The whole file is read in one go.
			byte[] buffer = new byte[(int) file.length()];
			fis.read(buffer);

			String server = new String(buffer).trim();

			if (!server.equals("")) {

				// Entries are separated by CRLF; for example "a\r\nb" yields two servers.
				mServers = server.split("\r\n");
			} else {
				mServers = new String[0];
			}

			fis.close();

			// A file whose trimmed content is empty leaves an empty list, which shows NO_SERVERS.
			if (mServers.length == 0) {

				fis.close();

				return false;
			}

			fis.close();

		} catch (Exception e) {

			e.printStackTrace();

			if (fis != null) {

				try {
					fis.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

			// Any exception returns false, and UPDATE_TIME then shows READ_FAIL unless mServers is
			// an empty array.
			return false;
		}
		return true;
	}

	/**
	 * True from the start of UPDATE_TIME until DISPLAY_TIME, GET_TIME_ERROR, DIALOG_CANCEL or a
	 * failed start clears it; onStart checks it.
	 */
	public boolean isRunning = false;
	public TextView date;
	public TextView week;
	private String server;
	/**
	 * null means the resource list is used; an empty array means the file held no servers.
	 */
	public String[] mServers;
	public CheckUpdateThread mCheckUpdate;
	public MyDigitalClock clock;
	public GetTimeThread getTime;
	public ProgressBar progress;
	private ProgressBar redBar;
	private LinearLayout lay;
	public MyAnalogClock analogClock;
	public Button update, calibrator;

	public String getTopActivityName(Context context) {

		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		// Asks for at most one running task and returns the class name of its top activity, or
		// null when the list is null.
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);

		String running;

		if (runningTaskInfos != null) {
			running = (runningTaskInfos.get(0).topActivity).getClassName();
		} else {
			running = null;
		}

		return running;
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			Log.d("", "Screen on");

			// A fresh fetch starts only when this activity is in front and no update thread is
			// running.
			if (getTopActivityName(GetTimeActivity.this).equals("com.ixtemex.timecalibrator.GetTimeActivity")) {
				if (!DownloadObj.isUpdateTimeThreadRunning) {
					removeMyDialog();
					mHandler.sendEmptyMessage(UPDATE_TIME);
				}
			}

		}
	};

}
