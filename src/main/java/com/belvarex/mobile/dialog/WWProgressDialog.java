/*
 * An indeterminate, cancelable progress dialog with its own layout that never displays message
 * text. A back press dismisses it and tells a WWActivity context that progress was cancelled.
 */
package com.belvarex.mobile.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.belvarex.mobile.activity.WWActivity;
import com.belvarex.mobile.nlnl.R;

public class WWProgressDialog extends ProgressDialog {

	public WWProgressDialog(Context context) {
		super(context, R.style.Theme_UpdateDialog);
		setCancelable(true);
		setIndeterminate(true);

		// The owner is set only for Activity contexts; dismissAndNotify skips the dismiss when
		// that owner is finishing.
		if (context instanceof Activity) {
			this.setOwnerActivity((Activity) context);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.updatingdialog);
	}

	@Override
	public void setMessage(CharSequence message) {
		// messages are not shown by this dialog
	}

	@Override
	public void onBackPressed() {
		if (isShowing()) {
			dismissAndNotify();
		}
	}


	private void dismissAndNotify() {
		//dismiss the dialog
		if (getOwnerActivity() == null || !getOwnerActivity().isFinishing() )
			dismiss();

		//notify the app
		Context context = getContext();
		if (context instanceof WWActivity) {
			((WWActivity) context).progressDialogCancelled();
		}
	}
}
