/*
 * Fetches the version file under the update URL and parses its first line as an integer. It
 * compares that number with the installed versionCode. Only a strictly greater number sets
 * DownloadObj.HAS_UPDATE and sends FIND_UPDATE. Any failure, such as no connection, an empty reply
 * or a non-number, is printed and ends the thread with no message. So the handler cannot tell "no
 * update" from "no answer".
 */
package com.ixtemex.timecalibrator.utils;

import android.content.Context;
import android.os.Handler;

import com.ixtemex.timecalibrator.R;
import com.ixtemex.timecalibrator.model.DownloadObj;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the latest version code from the update server and tells the handler when it is newer.
 */
public class CheckUpdateThread extends Thread {

	private final int FIND_UPDATE = 8;

	private final Context mContext;
	private final Handler mHandler;

	public CheckUpdateThread(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	public void run() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(mContext.getString(R.string.update_url)
					+ "version").openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			// Surrounding spaces are dropped, so a line " 12 " reads as 12.
			int latest = Integer.parseInt(reader.readLine().trim());
			reader.close();
			int installed = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
			if (latest > installed) {
				DownloadObj.HAS_UPDATE = true;
				mHandler.sendEmptyMessage(FIND_UPDATE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
