package com.belvarex.mobile.coachmarks;

import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;

/**
 * Creates the line that leads from a coachmark's popup to its target.
 */
public class PathGenerator {

	/**
	 * The shape of the line, named after the side of the popup it leaves from.
	 */
	public enum SegmentPath {
		/**
		 * From the middle of the popup's right side straight to the right until above or below the
		 * target, then straight up or down to the target's edge.
		 */
		RIGHT {
			@Override
			Path createPath(RectF popup, Point target, float targetRadius) {
				Path path = new Path();
				path.moveTo(popup.right, popup.centerY());
				path.lineTo(target.x, popup.centerY());
				path.lineTo(target.x, target.y + (target.y > popup.centerY() ? -targetRadius : targetRadius));
				return path;
			}
		};

		/**
		 * @param popup        the popup's bounds
		 * @param target       the centre of the target
		 * @param targetRadius half the target's height; the line stops there, at its outline
		 * @return the line, in the coordinates of the popup and target given
		 */
		abstract Path createPath(RectF popup, Point target, float targetRadius);
	}
}
