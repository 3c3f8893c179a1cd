/*
 * Adds a progress dialog to the background task, shown on the starting activity while the work
 * runs. The done runnable dismisses the dialog on the main thread before the subclass's done()
 * runs, and a dismissal by the user cancels the task.
 */
package com.dratanex.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.belvarex.mobile.dialog.WWProgressDialog;

public abstract class ProgressBackgroundTask extends BackgroundTask {

	private ProgressDialog dialog;

	public ProgressBackgroundTask(Activity activity) {
		super(activity);
		createNewDialog(activity);
	}

	@Override
	public void cancel () {
		dismissDialog();
		super.cancel();
	}

	public void createNewDialog(Activity activity) {

		// A finishing activity gets no dialog, and dismissDialog handles the null.
		if (!activity.isFinishing()) {

			dialog = new WWProgressDialog(activity);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					ProgressBackgroundTask.this.cancel();
				}
			});

			dialog.setOwnerActivity(activity);
			dialog.show();
		}
		else {
			dialog = null;
		}
	}

	public void dismissDialog() {
		// The owner activity may already be finishing by the time the task completes,
		// so only dismiss a dialog that is showing and whose activity is not finishing
		if (dialog != null && dialog.isShowing() && !dialog.getOwnerActivity().isFinishing()) {
			// Clears the listener first so this dismissal does not call cancel(), which would mark
			// a completed task as failed.
			dialog.setOnDismissListener(null);
			dialog.dismiss();
		}
	}

	protected class ProgressDoneRunnable extends DoneRunnable {
		protected ProgressDoneRunnable() {
			super();
		}

		@Override
		public void run() {
			dismissDialog();
			super.run();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DoneRunnable getDoneRunnable() {
		return new ProgressDoneRunnable();
	}
}
