package com.belvarex.mobile.coachmarks;

import android.view.View;

import com.belvarex.mobile.coachmarks.target.Target;

/**
 * Contract for an overlay popup that points at a Target on screen.
 */
public interface Coachmark {

	/**
	 * Which view the coachmark is currently targeting.
	 * 
	 * @return
	 */
	public Target getTarget();

	/**
	 * A view containing the actual "popup".
	 * 
	 * @return
	 */
	public View getView();
}
