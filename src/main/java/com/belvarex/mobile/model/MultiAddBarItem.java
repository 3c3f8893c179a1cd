/*
 * An item in the multi-add bar, made of an id, a secondary id, a model type and an origin; the
 * copy constructor copies all four.
 */
package com.belvarex.mobile.model;

import com.belvarex.mobile.ModelOrigin;
import com.belvarex.mobile.ModelType;

import java.io.Serializable;

public class MultiAddBarItem implements Serializable {

	public long id;
	public ModelType modelType;
	public ModelOrigin origin;
	public long secondaryId;

	public MultiAddBarItem(final MultiAddBarItem multiAddBarItem) {
		this.id = multiAddBarItem.id;
		this.modelType = multiAddBarItem.modelType;
		this.origin = multiAddBarItem.origin;
		this.secondaryId = multiAddBarItem.secondaryId;
	}

	public MultiAddBarItem(long id, long secondaryId, ModelOrigin origin, ModelType modelType) {
		this.id = id;
		this.origin = origin;
		this.modelType = modelType;
		this.secondaryId = secondaryId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Origin is not compared, so two items that differ only in origin are equal.
		if ((o == null) || !(o instanceof MultiAddBarItem)) {
			return false;
		}
		MultiAddBarItem that = (MultiAddBarItem) o;
		return (this.id == that.id) &&
				(this.modelType == that.modelType) &&
				(this.secondaryId == that.secondaryId);
	}

	@Override
	public int hashCode() {
		// Hashes only the id, folding its high 32 bits into the low 32 the same way Long.hashCode
		// does. Equal items always share an id, so equal items hash the same.
		return (int) (id ^ (id >>> 32));
	}
}
