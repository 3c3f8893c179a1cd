/*
 * Turns horizontal flings on a Gallery into one-step selection changes. Each listener feeds its
 * touches to its own GestureDetector and publishes that detector through a static field. It also
 * seeds the gallery tag with -1 for the tag-based branch of onFling.
 */
package com.belvarex.mobile.listener;

import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

public class GalleryFlingListener implements View.OnTouchListener {

	private Gallery gallery;
	private static GestureDetector gestureDetector;
	private GestureDetector ownGestureDetector;

	public GalleryFlingListener(Gallery _gallery) {

		this.gallery = _gallery;
		ownGestureDetector = new GestureDetector(new GalleryGestureDetector());
		gestureDetector = ownGestureDetector;
		this.gallery.setTag(-1);
	}

	public boolean onTouch(View v, MotionEvent event) {
		return ownGestureDetector.onTouchEvent(event);
	}

	public static GestureDetector getGestureDetector() {
		return gestureDetector;
	}

	/**
	 * Private helper class extending SimpleOnGestureListener. Will handle the
	 * onFling event.
	 */
	class GalleryGestureDetector extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Position counter for the SDK_INT branch. It is kept apart from the gallery tag and
		 * bounded by 0 and getCount() - 1.
		 */
		int mSelection = 0;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			boolean result = false;
			if (e1 != null && e2 != null) {
				// Moving left by more than 50 pixels at a horizontal speed above 100 in either
				// direction steps forward; for example, x going from 300 to 200 at -400 px/s.
				if ((e1.getX() - e2.getX()) > 50 && Math.abs(velocityX) > 100) {
					if (Build.VERSION.SDK_INT > 4.0) {
						if (this.mSelection != gallery.getCount() - 1) {
							this.mSelection++;
							gallery.setSelection(mSelection, true);
						}
					} else {
						// Starting from the initial tag of -1, a forward fling selects item 0;
						// going past the end clamps the index to the last item.
						int currentitem = (Integer) gallery.getTag();
						currentitem++;
						if (currentitem < gallery.getCount()) {
							gallery.setSelection(currentitem);
						} else {
							currentitem = gallery.getCount() - 1;
							gallery.setSelection(currentitem);
						}
						result = true;
					}
				} else if ((e2.getX() - e1.getX()) > 50 && Math.abs(velocityX) > 100) {
					if (Build.VERSION.SDK_INT > 4.0) {
						if (this.mSelection != 0) {
							this.mSelection--;
							gallery.setSelection(mSelection, true);
						}
					} else {
						int currentitem = (Integer) gallery.getTag();
						currentitem--;
						if (currentitem >= 0) {
							gallery.setSelection(currentitem);
						} else {
							currentitem = 0;
							gallery.setSelection(currentitem);
						}
						result = true;
					}
				}
			}
			return result;
		}
	}
}
