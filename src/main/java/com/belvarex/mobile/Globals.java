package com.belvarex.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

import com.belvarex.mobile.nlnl.R;

public class Globals {

	public enum DirtyState
	{
	    ADD(1),
	    UPDATE(2),
	    DELETE(3);
	    
	    private final int code;
	    
	    DirtyState(int val) {
	        code = val;
	    }
	    
	    public int getValue() {
	        return code;
	    }
	    
	    @Override
	    public String toString() {
	        return Integer.toString(code);
	    }
	}
	
	// Date of last data update (or creation)
	public static long lastDataUpdate;

	public static String scrubHtmlTags(String instr) {

		if((instr == null) || (instr.length() == 0)) { return instr; }

		instr = instr.replaceAll("&lt;", "<");
		instr = instr.replaceAll("&gt;", ">");

		return Html.fromHtml(instr).toString();

	}

	/**
	 * Transforms a numeric difficulty to a human-readable difficulty.
	 * 
	 * @param diff
	 *            the numeric difficulty as provided by the server.
	 * 
	 * @return the string resource id of the human readable difficulty
	 */
	public static int getDifficultyId(int diff) {
	    switch (diff) {
	        case 1:
	            return R.string.easy;
	        case 2:
	            return R.string.moderate;
	        default:
	            return R.string.difficult;
	    }
	}

	/**
	 * Transforms a numeric time of the day to a human-readable time of day.
	 * 
	 * @param in
	 *            the numeric time of the day as provided by the server.
	 * 
	 * @return the string resource id of the human readable time of the day
	 */
	public static int getTimeOfDayResourceIdFromInt(int in) {
	    switch (in) {
	        case 1:
	            return R.string.morning;
	        case 2:
	            return R.string.midday;
	        case 3:
	            return R.string.anytime;
	        default:
	            return R.string.evening;
	    }
	}

	public static AlertDialog serverUnavailableDialog(Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(ctx.getString(R.string.serverIssue)).setNegativeButton(
				ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						return;
					}
				});

		return builder.create();
	}

	public static AlertDialog internetUnavailableDialog(Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(ctx.getString(R.string.noInternet)).setNegativeButton(
				ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						return;
					}
				});

		return builder.create();
	}

	public static AlertDialog alertDialog(Context ctx, String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(msg);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setNegativeButton(ctx.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						return;
					}
				});

		return builder.create();
	}
}
