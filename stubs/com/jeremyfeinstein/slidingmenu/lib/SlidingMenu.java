/*
 * Stand-in for the SlidingMenu library, which no registry serves: only the members that MainActivity
 * calls. The menu lies behind the activity's content; toggle moves the content aside, leaving the
 * behind offset of it in sight with the shadow at its edge, and back again.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	private View content;
	private View behind;
	private Drawable shadow;
	private int shadowWidth;
	private int behindOffset;
	private boolean open;

	public SlidingMenu(Activity activity) {
		super(activity);
	}

	/** The menu here opens by toggle alone, so there is no drag to set a mode for. */
	public void setTouchModeAbove(int mode) {
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		shadow = getContext().getDrawable(resId);
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
	}

	/** The menu only rests fully open or shut here, where the fade is none. */
	public void setFadeDegree(float degree) {
	}

	/** Moves the activity's content into this view, which takes its place in android.R.id.content. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		content = parent.getChildAt(0);
		parent.removeView(content);
		addView(content);
		parent.addView(this);
	}

	public void setMenu(int layoutId) {
		behind = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.rightMargin = behindOffset;
		behind.setVisibility(INVISIBLE);
		addView(behind, 0, params);
	}

	/**
	 * The state switches at once here, whereas the library's toggle() animates the content sliding
	 * across.
	 */
	public void toggle() {
		open = !open;
		behind.setVisibility(open ? VISIBLE : INVISIBLE);
		content.setTranslationX(open ? getWidth() - behindOffset : 0);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (open && shadow != null) {
			int edge = (int) content.getTranslationX();
			shadow.setBounds(edge - shadowWidth, 0, edge, getHeight());
			shadow.draw(canvas);
		}
	}
}
