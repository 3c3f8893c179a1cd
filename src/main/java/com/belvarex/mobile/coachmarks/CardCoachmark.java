package com.belvarex.mobile.coachmarks;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvarex.mobile.coachmarks.target.Target;

/**
 * A coachmark shown as a card, a title above a text, placed at a fixed position of the
 * CoachmarkView and joined to its target by a line of the given SegmentPath.
 */
public class CardCoachmark implements Coachmark {

	private final Target target;
	private final PathGenerator.SegmentPath segmentPath;
	private final LinearLayout card;
	private final TextView titleText;
	private final TextView contentText;

	public CardCoachmark(Context context, Target target, PathGenerator.SegmentPath segmentPath) {
		this.target = target;
		this.segmentPath = segmentPath;

		int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
		card = new LinearLayout(context);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setBackgroundColor(Color.WHITE);
		card.setPadding(padding, padding, padding, padding);
		card.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		titleText = new TextView(context);
		titleText.setTextColor(Color.BLACK);
		titleText.setTypeface(Typeface.DEFAULT_BOLD);
		card.addView(titleText);

		contentText = new TextView(context);
		contentText.setTextColor(Color.DKGRAY);
		card.addView(contentText);
	}

	public void setTitle(String title) {
		titleText.setText(title);
	}

	public void setContent(String content) {
		contentText.setText(content);
	}

	/**
	 * Place the card's top left corner, in pixels from the top left of the CoachmarkView.
	 */
	public void setPosition(float x, float y) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) card.getLayoutParams();
		params.leftMargin = Math.round(x);
		params.topMargin = Math.round(y);
		card.setLayoutParams(params);
	}

	/**
	 * The card's widest extent in pixels; longer texts wrap.
	 */
	public void setMaxWidth(float maxWidth) {
		int textWidth = Math.round(maxWidth) - card.getPaddingLeft() - card.getPaddingRight();
		titleText.setMaxWidth(textWidth);
		contentText.setMaxWidth(textWidth);
	}

	@Override
	public Target getTarget() {
		return target;
	}

	@Override
	public View getView() {
		return card;
	}

	PathGenerator.SegmentPath getSegmentPath() {
		return segmentPath;
	}
}
