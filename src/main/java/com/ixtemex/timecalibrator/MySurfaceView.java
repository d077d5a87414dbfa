/*
 * Flashes a bit string on a SurfaceView as full-screen white ('1') or black (any other character)
 * frames on a fixed schedule, then sends a finish message to the supplied handler. run first
 * aligns the shared static DownloadObj.StartTime to a whole second, and drawBackground posts each
 * frame at StartTime plus CALIBRATOR_DIFFER times its index, busy-waiting on uptime plus
 * OFFSET_TO_LOCAL.
 */
package com.ixtemex.timecalibrator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixtemex.timecalibrator.model.DownloadObj;

public class MySurfaceView extends SurfaceView implements  Drawable.Callback, Runnable {
	

	private Canvas canvas;
	private SurfaceHolder surfaceHolder;
	private String dataString;
	private int num;
	private final int FINISH_SURFACEVIEW = 6;
	private long nowTime = 0;
	private long diffTime = 0;
	private Handler mHandler;

	public MySurfaceView(Context context, SurfaceHolder surfaceholder,
			Handler handler, String data) {
		super(context);
		this.surfaceHolder = surfaceholder;
		this.mHandler = handler;
		dataString = data;
		// The loop stops at length()-1, so every input character is drawn and the appended '0' is
		// not.
		dataString=dataString+'0';
		num = 0;
		this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
	}

	/**
	 * 绘制线程入口：先等待到整秒，再逐位绘制数据图案。
	 */
	public void run() 
	{		
		waitToIntegerTime();//等待时间至整1s
		drawBackground();
	}


	private void waitToIntegerTime()
	{
		// Next whole second after StartTime: 12345 gives 13000, and an exact 12000 also gives
		// 13000, so the wait lasts from a few ms up to one second; the spin overwrites StartTime,
		// which becomes the drawing reference.
		long intdiff=DownloadObj.StartTime+1000-(DownloadObj.StartTime % 1000);
		while (true) 
		{
			DownloadObj.StartTime = SystemClock.uptimeMillis()+DownloadObj.OFFSET_TO_LOCAL;			
			if (DownloadObj.StartTime>= intdiff) {
				return;
			}
		}
	}
	
	/**
	 * 画背景图
	 */
	public void drawBackground()
	{
		while (true) 
		{
			try {
				canvas = surfaceHolder.lockCanvas();
				// When lockCanvas gives null the bit is neither drawn nor waited for, so the loop
				// moves straight to the next bit.
				if (null != canvas) {
					synchronized (surfaceHolder) {
						if (dataString.charAt(num) == '1') {
							canvas.drawColor(Color.WHITE);							
						} else {
							canvas.drawColor(Color.BLACK);
						}
					}
					// 忙等直到该位的显示时刻
					while (true) {						
						nowTime = SystemClock.uptimeMillis()+DownloadObj.OFFSET_TO_LOCAL;
						// Each frame is posted at its slot start: frame 0 at once, frame 2 once
						// now reaches StartTime plus twice CALIBRATOR_DIFFER.
						diffTime = nowTime - DownloadObj.StartTime- DownloadObj.CALIBRATOR_DIFFER * num;						
						if (diffTime >= 0) {
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (null != canvas) {
					synchronized (surfaceHolder) {
						surfaceHolder.unlockCanvasAndPost(canvas);
					}
				}
			}

			// 绘制完成
			num++;
			// Empty data still runs once, drawing the appended '0' as black.
			if (num >= dataString.length()-1) {
				break;
			}
		}		

		// 添加黑色背景，等到校准总时长结束后发送结束消息。
		try {
			canvas = surfaceHolder.lockCanvas();
			if (null != canvas) {
				synchronized (surfaceHolder) {
					canvas.drawColor(Color.BLACK);  
				}
				while (true)
				{
					nowTime = SystemClock.uptimeMillis()+DownloadObj.OFFSET_TO_LOCAL;
					if(nowTime >= DownloadObj.StartTime + DownloadObj.CALIBRATOR_TOTAL)
					{
						break;							
					}
				}
			}	
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
		finally 
		{
			if (null != canvas) {
				synchronized (surfaceHolder) {
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
			// Sent in every case, also when the surface gave no canvas, so the screen comes back.
			mHandler.sendEmptyMessage(FINISH_SURFACEVIEW);
		}

	}

}
