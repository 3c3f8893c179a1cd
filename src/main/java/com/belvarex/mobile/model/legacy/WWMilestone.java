/*
 * Milestone record with a display order, milestone text and name, where equality depends on the
 * name alone.
 */
package com.belvarex.mobile.model.legacy;

import android.graphics.Bitmap;

public class WWMilestone {

	private int displayOrder;
	private String milestone;
	private String name;
	private Bitmap bitmap = null;

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	public void setMilestone(String milestone) {
		this.milestone = milestone;
	}

	public String getMilestone() {
		return milestone;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object object) {

		boolean sameSame = false;

		if (object != null && object instanceof WWMilestone) {
			// Order and text are ignored; a null name on this object throws NullPointerException,
			// while a null argument or another type gives false.
			sameSame = this.name.equals(((WWMilestone) object).name);
		}
		return sameSame;
	}
}
