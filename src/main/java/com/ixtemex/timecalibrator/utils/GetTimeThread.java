/*
 * Asks mServer for the time first, unless it is null or empty, then each entry of mServers,
 * stopping at the first SNTP answer. Every attempt posts UPDATE_PROGRESS with "blue" for an answer
 * or "red" for none. A success stores NtpTime and OFFSET_TO_LOCAL in DownloadObj, then posts
 * WRITE_SERVER with the host and DISPLAY_TIME. GET_TIME_ERROR comes only when no server answers.
 * isUpdateTimeThreadRunning is true for the length of run.
 */
package com.ixtemex.timecalibrator.utils;

import android.os.Handler;

import com.ixtemex.timecalibrator.model.DownloadObj;

/**
 * Asks the preferred server, then each server of the list, for the time until one answers.
 */
public class GetTimeThread extends Thread {

	private final int UPDATE_PROGRESS = 1;
	private final int DISPLAY_TIME = 2;
	private final int GET_TIME_ERROR = 4;
	private final int WRITE_SERVER = 14;
	private final int TIMEOUT = 3000;

	private final Handler mHandler;
	private final String mServer;
	private final String[] mServers;

	public GetTimeThread(Handler handler, String server, String[] servers) {
		mHandler = handler;
		mServer = server;
		mServers = servers;
	}

	@Override
	public void run() {
		DownloadObj.isUpdateTimeThreadRunning = true;
		boolean answered = mServer != null && !mServer.equals("") && request(mServer);
		// With mServer "a" and mServers {"a","b"}: "a" is asked, and if it fails, index 0 is
		// skipped and "b" is asked.
		for (int i = 0; !answered && i < mServers.length; i++) {
			// The preferred server was asked already.
			if (!mServers[i].equals(mServer)) {
				answered = request(mServers[i]);
			}
		}
		if (!answered) {
			mHandler.sendEmptyMessage(GET_TIME_ERROR);
		}
		DownloadObj.isUpdateTimeThreadRunning = false;
	}

	private boolean request(String host) {
		SntpClient client = new SntpClient();
		// Each host gets TIMEOUT ms to answer.
		boolean answered = client.requestTime(host, TIMEOUT);
		mHandler.obtainMessage(UPDATE_PROGRESS, answered ? "blue" : "red").sendToTarget();
		if (answered) {
			DownloadObj.NtpTime = client.getNtpTime();
			DownloadObj.OFFSET_TO_LOCAL = client.getOffset();
			mHandler.obtainMessage(WRITE_SERVER, host).sendToTarget();
			mHandler.sendEmptyMessage(DISPLAY_TIME);
		}
		return answered;
	}
}
