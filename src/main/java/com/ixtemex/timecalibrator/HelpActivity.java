/*
 * Shows a two-topic help screen. Tapping a topic button hides the buttons and fills the
 * ViewFlipper with that topic's image pages. Horizontal flings then move between pages, and each
 * move calls showTextOfView to refresh the caption and the page dots. HelpId records the loaded
 * topic and selects both the caption set and the dot pattern. Back, from the key or the on-screen
 * button, first clears the pages and restores the buttons; only with no pages loaded does it pop
 * the activity from the application's activity manager and defer to default handling.
 */
package com.ixtemex.timecalibrator;

import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixtemex.timecalibrator.model.AbstractTemplateActivity;
import com.ixtemex.timecalibrator.model.DownloadObj;

public class HelpActivity extends AbstractTemplateActivity implements
		GestureDetector.OnGestureListener ,View.OnClickListener {
	private ViewFlipper viewFlipper;
	private GestureDetector mGestureDetector;
	private TextView textView;
	private int FlipCounter = 0;
	private Button helpc1Button;
	private Button helpc2Button;
	private TextView helpc2texTextView;
	/**
	 * Topic currently loaded: 0 after helpC1ButtonClicked, 1 after helpC2ButtonClicked; read by
	 * showTextOfView and initPoint.
	 */
	private int HelpId;
	private ImageButton back;
	/**
	 * Dots of the loaded topic, rebuilt on every initPoint call; hideAllPoints needs it set, which
	 * holds because onKeyDown reaches it only when pages exist, and pages only come from a topic
	 * click.
	 */
	private ImageView[] points;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		//返回按钮
		back=(ImageButton) findViewById(R.id.help_back);
		back.setOnClickListener(this);
		mGestureDetector = new GestureDetector(this);
		viewFlipper = (ViewFlipper) this.findViewById(R.id.ViewFlipper01);
		FlipCounter = viewFlipper.getChildCount();
		Log.d("FlipCounter", FlipCounter+"\t");
		textView = (TextView) super.findViewById(R.id.text1);
		helpc1Button = (Button) this.findViewById(R.id.helpC1);
		helpc2Button = (Button) this.findViewById(R.id.helpC2);
		helpc2texTextView =(TextView) this.findViewById(R.id.helpC2Text);
	}

	private View addImageView(int Rid) {
		ImageView newFlipperView = new ImageView(this);
		newFlipperView.setImageResource(Rid);
		viewFlipper.addView(newFlipperView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		return newFlipperView;
	}

	/**
	 * Loads topic 0 as four pages; the flipper is emptied first so pages never stack, and the
	 * caption is set for the first page before any swipe.
	 */
	public void helpC1ButtonClicked(View view) {
		Log.d("buttom", "helpC1ButtonClicked");
		helpc1Button.setVisibility(view.GONE);
		helpc2Button.setVisibility(view.GONE);
		helpc2texTextView.setVisibility(view.GONE);
		viewFlipper.removeAllViews();
		this.addImageView(R.drawable.help21);
		this.addImageView(R.drawable.help22);
		this.addImageView(R.drawable.help23);
		this.addImageView(R.drawable.help24);
		FlipCounter = viewFlipper.getChildCount();
		Log.d("FlipCounter", FlipCounter+"\t");
		HelpId=0;
		showTextOfView(HelpId);
	}

	/**
	 * Loads topic 1 as five pages, the last two reusing topic 0's final images, so it has five
	 * captions and five dots.
	 */
	public void helpC2ButtonClicked(View view) {
		Log.d("buttom", "helpC2ButtonClicked");
		helpc1Button.setVisibility(view.GONE);
		helpc2Button.setVisibility(view.GONE);
		helpc2texTextView.setVisibility(view.GONE);
		viewFlipper.removeAllViews();
		this.addImageView(R.drawable.help31);
		this.addImageView(R.drawable.help32);
		this.addImageView(R.drawable.help33);
		this.addImageView(R.drawable.help23);//重用上一页图片
		this.addImageView(R.drawable.help24);
		FlipCounter = viewFlipper.getChildCount();
		Log.d("FlipCounter", FlipCounter+"\t");
		HelpId=1;
		showTextOfView(HelpId);
	}

	/**
	 * Picks the caption from the topic id and the displayed index, e.g. topic 1 on child 3 gets
	 * help34 although its image is help23; indexes with no case leave the text unchanged.
	 */
	public void showTextOfView(int id) {
		initPoint(viewFlipper.getDisplayedChild(), id);
		if (id == 0) {
			switch (viewFlipper.getDisplayedChild()) {
			case 0:
				textView.setText(R.string.help21);
				break;
			case 1:
				textView.setText(R.string.help22);
				break;
			case 2:
				textView.setText(R.string.help23);
				break;
			case 3:
				textView.setText(R.string.help24);
				break;
						
			default:
				break;
			}
		} else if (id == 1) {
			switch (viewFlipper.getDisplayedChild()) {
			case 0:
				textView.setText(R.string.help31);
				break;
			case 1:
				textView.setText(R.string.help32);
				break;
			case 2:
				textView.setText(R.string.help33);
				break;
			case 3:
				textView.setText(R.string.help34);
				break;
			case 4:
				textView.setText(R.string.help35);
				break;
			
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Runs the same back logic as the hardware key, so a tap while pages are shown returns to
		// the topic buttons instead of leaving.
		this.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK, 0, 0, 158, 8));		
		if (viewFlipper.getChildCount() != 0) {
			this.finish();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Only horizontal travel counts: e1 at x=300 and e2 at x=150 gives 150 > 80, a leftward swipe
	 * showing the next page; -150 shows the previous one. Either direction returns true even at an
	 * end page, consuming the fling without a flip.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// 如果滑行距离小于80,返回false,不处理这个滑行
		if (e1.getX() - e2.getX() > 80) {
			// 如果没有超出最后一张
			if (viewFlipper.getDisplayedChild() < viewFlipper.getChildCount()-1) {
				// 从右移进
				viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.push_left_in));
				// 左移出
				viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.push_left_out));

				viewFlipper.showNext();
				showTextOfView(HelpId);
			} 
			return true;
		} 
		else if (e1.getX() - e2.getX() < -80) 
		{
			// 如果没有到达第一张
			if (viewFlipper.getDisplayedChild() !=0)
			{
				// 向右移动
				showTextOfView(HelpId);
				viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.push_right_in));
				viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.push_right_out));			
				this.viewFlipper.showPrevious();
				// Refreshes caption and dots after showPrevious, since the call before the flip
				// still reflects the old page.
				showTextOfView(HelpId);
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| event.equals(KeyEvent.KEYCODE_BACK)) 
		{
			// With no pages loaded the user is on the topic menu, so back leaves the screen;
			// otherwise it only returns to the menu.
			if (viewFlipper.getChildCount() == 0) 
			{
				DownloadObj downloadObj = (DownloadObj) this.getApplication();
				downloadObj.getActivityManager().popActivity(this);
				return super.onKeyDown(keyCode, event);
			}
			viewFlipper.removeAllViews();			
			textView.setText("");
			helpc1Button.setVisibility(View.VISIBLE);
			helpc2Button.setVisibility(View.VISIBLE);
			helpc2texTextView.setVisibility(View.VISIBLE);
			hideAllPoints();			
			return false;
		}
		DownloadObj downloadObj = (DownloadObj) this.getApplication();
		downloadObj.getActivityManager().popActivity(this);
		return super.onKeyDown(keyCode, event);
	}
	private void hideAllPoints()
	{
		for(int i=0;i<points.length;i++)
		{
			points[i].setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * The dot container has nine children: topic 0 uses odd indices (1,3,5,7), topic 1 even ones
	 * (0,2,4,6,8). The displayed page's dot is then disabled to mark it, e.g. topic 1 on page 2
	 * disables child 4.
	 */
	private void initPoint(int mDisplayID, int mHelpID) {
		int point_num=4;
		if (mHelpID==0)
		{
			point_num=4;
		}
		else
		{
			point_num=5;
		}
		LinearLayout bigScrollPoint=(LinearLayout) this.findViewById(R.id.smalldots);		
		points = new ImageView[point_num];
		int index=0;
		for (int i = 0; i < 9; i++) {
			ImageView point = (ImageView) bigScrollPoint.getChildAt(i);			
			point.setEnabled(true);
			if (mHelpID==0&&i%2!=0)
			{
				points[index] = point;
				points[index].setVisibility(View.VISIBLE);
				index++;
			}
			else if (mHelpID==1&&i%2==0)
			{
				points[index] = point;
				points[index].setVisibility(View.VISIBLE);
				index++;
			}
		}
		points[mDisplayID].setEnabled(false);
	}
	
	
	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {

	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

}
