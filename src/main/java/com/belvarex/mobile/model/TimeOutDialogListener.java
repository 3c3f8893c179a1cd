package com.belvarex.mobile.model;

/**
 * Callback methods exposed by the activity for showing time out dialogs.
 */
public interface TimeOutDialogListener {
	/**
	 * Hidden before a time-out dialog appears, and shown again after Continue.
	 */
	public void hideProgressDialog();
	public void onClickHangOn();
	public void showProgressDialog();
}
