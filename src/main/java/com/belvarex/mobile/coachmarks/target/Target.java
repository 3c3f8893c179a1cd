package com.belvarex.mobile.coachmarks.target;

import android.graphics.Point;

public abstract class Target {

	/**
	 * Every target starts as CIRCLE until setTargetStyle changes it.
	 */
	protected TargetStyle targetStyle = TargetStyle.CIRCLE;
	
	/**
	 * A Point references a destination within the CoachmarkView (that this is a target for).
	 * 
	 * @return
	 */
	public abstract Point getPoint();

	/**
	 * @return Circular target of this height.
	 */
	public abstract int getHeight();

	/**
	 * @return Circular target of this width.
	 */
	public abstract int getWidth();

	/**
	 * @return Shape of the target.
	 */
	public TargetStyle getTargetStyle() {
		return targetStyle;
	}

	public void setTargetStyle(TargetStyle targetStyle) {
		this.targetStyle = targetStyle;
	}

	/**
	 * Chooses how the target outline is shaped.
	 */
	public enum TargetStyle {
		CIRCLE, RECT
	}
}
