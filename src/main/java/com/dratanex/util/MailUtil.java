package com.dratanex.util;

import android.content.Context;
import android.content.Intent;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.nlnl.R;

public class MailUtil {

	/**
	 * Simple dialog showing the user an email intent for sending an e-mail to the company
	 * for support reasons or any other reasons
	 */
	public static void sendEmailToBelvaRex(Context context, String intro, String title) {
		// Four parts joined by dots, e.g. 3.2.10.1.
		String versionName = WWApplication.MAJOR_VERSION + "." + WWApplication.MINOR_VERSION + "." + WWApplication.BUILD_NUMBER + "." + WWApplication.BUILD_NUMBER_MINOR;

		// Product name, version and device each on their own line, then a blank line and the
		// contact text.
		String body = new StringBuilder().append(context.getString(R.string.productNameContactUs)).append("\n").append(context.getString(R.string.version, versionName)).append("\n")
				.append(context.getString(R.string.device, DeviceUtil.getDeviceName())).append("\n\n").append(context.getString(R.string.contactUsText)).append("\n").toString();

		// send to recipient
		sendEmail(context, intro, title, body);
	}

	/**
	 * Email without Cc we call this method
	 * @param context
	 * @param mailTo
	 * @param subject
	 * @param body
	 */
	public static void sendEmail(Context context, String mailTo, String subject, String body) {
		// Default chooser title when the caller gives none.
		sendEmail(context, mailTo, null, subject, body, "Sharing ...");
	}

	/**
	 * If Cc, we call this method
	 * @param context
	 * @param mailTo
	 * @param cc
	 * @param subject
	 * @param body
	 */
	public static void sendEmail(Context context, String mailTo, String cc, String subject, String body) {
		sendEmail(context, mailTo, cc, subject, body, "Sharing ...");
	}

	public static void sendEmail(Context context, String mailTo, String cc, String subject, String body, String chooser) {

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");

		// A null recipient or cc is left out, so the user fills it in the mail app; both extras
		// take arrays.
		if (mailTo != null) {
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mailTo });
		}
		if (cc != null) {
			emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[] { cc });
		}
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		// No FLAG_ACTIVITY_NEW_TASK is added, so context should be an Activity.
		context.startActivity(Intent.createChooser(emailIntent, chooser));
	}
}
