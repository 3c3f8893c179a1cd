package com.belvarex.mobile.model.legacy;

public class WWWeightEntry {
	private String dateEntered;
	
	public void setDateEntered(String date) {
		this.dateEntered = date;
	}

	public String getDateEntered() {
		return dateEntered;
	}
	
	private WWWeight entryWeight;

	/**
	 * @return the entryWeight
	 */
	public WWWeight getEntryWeight() {
		return entryWeight;
	}

	private String weighInLocation;
	
	/**
	 * @param weighInLocation the weighInLocation to set
	 */
	public void setWeighInLocation(String weighInLocation) {
		this.weighInLocation = weighInLocation;
	}

	/**
	 * @return the weighInLocation
	 */
	public String getWeighInLocation() {
		return weighInLocation;
	}

	/**
	 * @param dirty the dirty to set
	 */
	public void setDirty(String dirty) {
		this.dirty = dirty;
	}

	/**
	 * @return the dirty
	 */
	public String getDirty() {
		return dirty;
	}

	/**
	 * @param note the note to set
	 */
	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * @return the note
	 */
	public String getNote() {
		return note;
	}

	/**
	 * @param milestoneType the milestoneType to set
	 */
	public void setMilestoneType(String milestoneType) {
		this.milestoneType = milestoneType;
	}

	/**
	 * @return the milestoneType
	 */
	public String getMilestoneType() {
		return milestoneType;
	}

	private String dirty;
	
	
	private String note;
	
	private String milestoneType;
	
	/**
	 * entryWeight always exists and has no setter, so callers change it in place. weighInLocation
	 * starts as "" but the other strings start null.
	 */
	public WWWeightEntry() {
		entryWeight = new WWWeight();
		weighInLocation = "";
	}

	
}
