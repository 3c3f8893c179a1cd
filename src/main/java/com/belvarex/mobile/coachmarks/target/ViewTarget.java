package com.belvarex.mobile.coachmarks.target;

import android.graphics.Point;
import android.view.View;

/**
 * Targets a view on screen. Its point is the centre of the view in window coordinates, read each
 * time it is asked for, so the target follows the view through layout changes.
 */
public class ViewTarget extends Target {

	private final View view;

	public ViewTarget(View view) {
		this.view = view;
	}

	@Override
	public Point getPoint() {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		return new Point(location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2);
	}

	@Override
	public int getHeight() {
		return view.getHeight();
	}

	@Override
	public int getWidth() {
		return view.getWidth();
	}
}
