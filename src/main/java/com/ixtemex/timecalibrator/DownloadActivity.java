/*
 * Downloads update.apk from the update URL into the app's external files directory on a background
 * thread. It reports percent progress through mHandler, then starts the package installer on the
 * file. If the output file cannot be opened, it sends NO_SD. Any failure during the transfer sends
 * DOWNLOAD_ERROR. Both become managed dialogs through showDialog and onCreateDialog, and the error
 * dialog offers a retry that calls startDownload again. isCanceled is shared by the UI and the
 * download thread. The cancel button sets it, which stops the read loop and suppresses the finish
 * and error messages.
 */
package com.ixtemex.timecalibrator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtemex.timecalibrator.model.AbstractTemplateActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new package with progress, then hands it to the installer.
 */
public class DownloadActivity extends AbstractTemplateActivity implements View.OnClickListener {

	private final int DOWNLOAD_PROGRESS = 1;
	private final int DOWNLOAD_FINISH = 2;
	private final int DOWNLOAD_ERROR = 3;
	private final int NO_SD = 4;

	private ProgressBar progress;
	private TextView process;
	private Button cancel;
	private File apkFile;
	/**
	 * Volatile so the download thread sees the cancel written on the main thread.
	 */
	private volatile boolean isCanceled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
		progress = (ProgressBar) findViewById(R.id.download_progress);
		process = (TextView) findViewById(R.id.download_process);
		cancel = (Button) findViewById(R.id.cancel_download);
		cancel.setOnClickListener(this);
		// Every attempt, retries included, writes to this same file.
		apkFile = new File(getExternalFilesDir(null), "update.apk");
		startDownload();
	}

	private void startDownload() {
		progress.setProgress(0);
		process.setText(R.string.downloading);
		new Thread() {
			public void run() {
				download();
			}
		}.start();
	}

	private void download() {
		FileOutputStream out;
		try {
			// Opening the stream empties any earlier partial file. If it cannot be opened, the
			// user gets the no-storage dialog and no connection is made.
			out = new FileOutputStream(apkFile);
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(NO_SD);
			return;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(getString(R.string.update_url)
					+ "update.apk").openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			// This is -1 when the server sends no length; progress then stays at 0 while the bytes
			// still arrive.
			int total = connection.getContentLength();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[4096];
			int read, done = 0;
			while (!isCanceled && (read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				done += read;
				// Progress is computed in long so done*100 cannot overflow int for files past
				// about 21 MB. For example, 2048 of 8192 bytes gives 25.
				mHandler.obtainMessage(DOWNLOAD_PROGRESS, total > 0 ? (int) (done * 100L / total) : 0, 0).sendToTarget();
			}
			in.close();
			out.close();
			// After a cancel, neither the installer nor a dialog follows.
			if (!isCanceled) {
				mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				out.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// An exception raised after cancel is only printed, with no error dialog.
			if (!isCanceled) {
				mHandler.sendEmptyMessage(DOWNLOAD_ERROR);
			}
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_PROGRESS:
				progress.setProgress(msg.arg1);
				process.setText(msg.arg1 + "%");
				break;
			case DOWNLOAD_FINISH:
				process.setText(R.string.dowload_finish);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				break;
			// NO_SD and DOWNLOAD_ERROR land here, and their message codes double as dialog ids. A
			// finishing activity, for example after cancel, shows no dialog.
			default:
				if (!isFinishing()) {
					// showDialog keeps the dialog built for each id, so onCreateDialog runs once
					// per id and later errors reuse it.
					showDialog(msg.what);
				}
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		// The flag is set before finish, so the thread stops at its next loop check.
		isCanceled = true;
		finish();
	}

	@Override
	public Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.error_title)
				.setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert);
		DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
		if (id == NO_SD) {
			builder.setMessage(R.string.no_sd_cannot_write).setPositiveButton(R.string.ok, close);
		} else {
			builder.setMessage(R.string.download_error).setNegativeButton(R.string.cancel, close)
					.setPositiveButton(R.string.redownload, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// A retry starts again from zero and overwrites update.apk.
							startDownload();
						}
					});
		}
		return builder.create();
	}
}
