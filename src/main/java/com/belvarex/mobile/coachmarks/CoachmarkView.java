package com.belvarex.mobile.coachmarks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dratanex.util.DeviceUtil;
import com.belvarex.mobile.coachmarks.target.Target;
import com.belvarex.mobile.manager.PreferencesManager;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay above the whole screen that dims it and shows coachmarks: for each one its popup, an
 * outline around its target and the line between the two. A tap on the dimmed area does nothing,
 * the overlay stays until hide() is called.
 * <p/>
 * Built with a {@link Builder}, which shows a set of coachmarks once per coachmark id, and only in
 * the app versions it is meant for.
 */
public class CoachmarkView extends FrameLayout {

	private static final String SHOWN_PREFIX = "coachmark_shown_";

	private final List<Coachmark> coachmarks = new ArrayList<Coachmark>();
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float targetPadding;

	public CoachmarkView(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		targetPadding = 4 * density;

		linePaint.setColor(0xFFFFFFFF);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(2 * density);

		setBackgroundColor(0xB3000000);
		// Clickable, so touches stop here instead of reaching the screen below.
		setClickable(true);
		setWillNotDraw(false);
	}

	/**
	 * Put the title bar at the top of the overlay.
	 *
	 * @param titleView   the title bar
	 * @param titleTextId the id of the TextView in it that holds the title, read out by
	 *                    accessibility services when the overlay is shown
	 */
	protected void setTitleView(View titleView, int titleTextId) {
		addView(titleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		final TextView titleText = (TextView) titleView.findViewById(titleTextId);
		addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				announceForAccessibility(titleText.getText());
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
			}
		});
	}

	/**
	 * Take the overlay off the screen.
	 */
	public void hide() {
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			parent.removeView(this);
		}
	}

	void addCoachmark(Coachmark coachmark) {
		coachmarks.add(coachmark);
		addView(coachmark.getView());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Targets give window coordinates; the overlay may not start at the window's corner.
		int[] origin = new int[2];
		getLocationInWindow(origin);

		for (Coachmark coachmark : coachmarks) {
			Target target = coachmark.getTarget();
			Point point = target.getPoint();
			point.offset(-origin[0], -origin[1]);
			float halfWidth = target.getWidth() / 2f + targetPadding;
			float halfHeight = target.getHeight() / 2f + targetPadding;

			if (target.getTargetStyle() == Target.TargetStyle.RECT) {
				canvas.drawRect(point.x - halfWidth, point.y - halfHeight, point.x + halfWidth, point.y + halfHeight, linePaint);
			} else {
				halfHeight = Math.max(halfWidth, halfHeight);
				canvas.drawCircle(point.x, point.y, halfHeight, linePaint);
			}

			if (coachmark instanceof CardCoachmark) {
				View popup = coachmark.getView();
				RectF bounds = new RectF(popup.getLeft(), popup.getTop(), popup.getRight(), popup.getBottom());
				canvas.drawPath(((CardCoachmark) coachmark).getSegmentPath().createPath(bounds, point, halfHeight), linePaint);
			}
		}
	}

	/**
	 * Builds a CoachmarkView of the given class, which needs a constructor taking just a Context.
	 */
	public static class Builder<T extends CoachmarkView> {

		private final Context context;
		private final Class<T> viewClass;
		private final List<Coachmark> coachmarks = new ArrayList<Coachmark>();
		private List<String> validAppVersions = new ArrayList<String>();
		private int coachmarkId;

		/**
		 * @param context   the activity the overlay is shown over
		 * @param viewClass the class of the overlay
		 */
		public Builder(Context context, Class<T> viewClass) {
			this.context = context;
			this.viewClass = viewClass;
		}

		public Builder<T> addCoachmark(Coachmark coachmark) {
			coachmarks.add(coachmark);
			return this;
		}

		/**
		 * The app versions the coachmarks are shown in; a "*" stands for any rest of the version,
		 * so "3.6.*" takes 3.6.0 and 3.6.12.
		 */
		public Builder<T> setValidAppVersions(List<String> validAppVersions) {
			this.validAppVersions = validAppVersions;
			return this;
		}

		/**
		 * The id under which it is remembered that the coachmarks were shown.
		 */
		public Builder<T> setCoachmarkId(int coachmarkId) {
			this.coachmarkId = coachmarkId;
			return this;
		}

		/**
		 * Creates the overlay and shows it over the activity if it has coachmarks, the app
		 * version is a valid one and the coachmarks of this id were never shown before.
		 *
		 * @return the overlay, shown or not
		 */
		public T build() {
			T view;
			try {
				view = viewClass.getConstructor(Context.class).newInstance(context);
			} catch (Exception e) {
				throw new IllegalArgumentException(viewClass.getName() + " needs a public constructor taking a Context", e);
			}
			for (Coachmark coachmark : coachmarks) {
				view.addCoachmark(coachmark);
			}

			PreferencesManager preferences = new PreferencesManager(context);
			String shownKey = SHOWN_PREFIX + coachmarkId;
			if (!coachmarks.isEmpty() && isValidAppVersion() && !preferences.getBoolean(shownKey, false)) {
				preferences.putBoolean(shownKey, true);
				((Activity) context).addContentView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			return view;
		}

		private boolean isValidAppVersion() {
			String appVersion = DeviceUtil.getAppVersion(context);
			for (String validVersion : validAppVersions) {
				String regex = ("\\Q" + validVersion + "\\E").replace("*", "\\E.*\\Q");
				if (appVersion.matches(regex)) {
					return true;
				}
			}
			return false;
		}
	}
}
