package com.welvitix.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ConcurrentModificationException;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * <p>Class provides convenient static methods to access commonly 
 * used Android business logic: logging entry points, file writing,
 * string formatting, dialogs and resource id lookups by name.</p>
 * 
 * <p><b>Logging methods</b>: e, w, i, d, v (console levels), c (core),
 * f (file), s (secure), and the combined dc, ec, sc calls.</p>
 */
public class InterAppUtility {

	/*
	 * <p>Commonly used logging Levels ranked accordingly (highest level [maj, 1st] to lowest message [min, last]).</p>
	 */
	public enum LOGGING_LEVEL {
		/**
		 * The declared order is the rank: ERROR has ordinal 0 and VERBOSE has ordinal 7.
		 */
		ERROR,
		CORE,
		FILE,
		SECURE,
		WARN,
		INFO,
		DEBUG,
		VERBOSE
	}

	/**
	 * <p>Static java.util.logging logger shared by all instances; 
	 * used by the file logger.</p>
	 */
	private static final Logger logger = Logger.getLogger(InterAppUtility.class.getName());

	//TO TOGGLE THE LOGGING ON-OFF 
	public enum LOGGING_MODE {
		ON,
		OFF
	}
	
	/**
	 * Should allow messages to log accordingly!
	 * Default = ON.
	 */
	private LOGGING_MODE loggingMode = LOGGING_MODE.ON;
	
	/*
	 * TO CHANGE THE LOGGING LEVEL(S) USED THROUGHOUT THE APPLICATION.
	 */
	private LOGGING_LEVEL loggingLevel = LOGGING_LEVEL.DEBUG;
	
	/**
	 * Core messages by tag.
	 * <p>Static so messages persist across instances.</p>
	 */
	private static ConcurrentHashMap<String, String> coreMessages = null;
	
	/**
	 * Tag set at construction.
	 */
	private String tag = InterAppUtility.class.getName();
	
	/**
	 * Context used by the instance resource lookups (sID, bID, dID, iID, lID).
	 */
	public Context Ctx = null;//Default null - must be set before using the instance resource lookups.
	
	/**
	 * The shared core map is created by the first constructor that runs, and later instances reuse
	 * it.
	 */
	public InterAppUtility() {
		if (coreMessages == null)
			coreMessages = new ConcurrentHashMap<String, String>();
	}
	
	/**
	 * <p>Will set the default logger tag.  Manually set.</p>
	 * 
	 * @param tag - a value to identify the caller
	 */
	public InterAppUtility(String tag) {
		this.tag = tag;
		if (coreMessages == null)
			coreMessages = new ConcurrentHashMap<String, String>();
	}
	
	/**
	 * Error log entry point; output is disabled.
	 */
	public void e(String tag, String message) {
		if (this.loggingMode != LOGGING_MODE.OFF) {
		}
	}
	
	/**
	 * Core-message entry point; output is disabled.
	 * @param tag - context
	 * @param msgs - one or more messages
	 */
	public void c(String tag, String... msgs) {
		if (this.loggingMode != LOGGING_MODE.OFF) {
		}
	}
	
	/**
	 * Core stack-trace entry point; output is disabled.
	 * 
	 * @param tag
	 * @param stackTrace
	 */
	public void c(String tag, StackTraceElement[] stackTrace) {
		if (this.loggingMode != LOGGING_MODE.OFF) {
		}
	}
	
	/**
	 * Will standardize passing of the following message(s) as debug/core messages.<br />
	 * Shorthand method to standardize commonly written logging components together
	 * in one convenient method call.
	 * @param tag - Context of the Error(s)
	 * @param message - Messages each on supplied on their own line
	 */
	public void dc(String tag, String... message) {
		// At least one message must be passed, and only the first is checked for null. A null tag
		// drops the call silently.
		if (tag == null) {
			// DO NOTHING
		} else if ((message == null) || (message[0] == null)) {
			d(tag, "Argument was NULL!!!");
			c(tag, "Argument was NULL!!!");
		} else {
			d(tag, message[0]);//always the first msg.
			c(tag, message);
		}
	}
	
	/**
	 * Will standardize passing of the following message(s) as error/core messages.<br />
	 * Shorthand method to standardize commonly written logging components together
	 * in one convenient method call.
	 * @param tag - Context of the Error(s)
	 * @param message - Messages each on supplied on their own line
	 */
	public void ec(String tag, String... message) {
		if (tag == null) {
			// DO NOTHING
		} else if ((message == null) || (message[0] == null)) {
			e(tag, "Argument was NULL!!!");
			c(tag, "Argument was NULL!!!");
		} else {
			// This writes through android.util.Log directly, so the first message is emitted even
			// when the mode is OFF.
			Log.e(tag, message[0]);//always the first msg.
			c(tag, message);
		}
	}
	
	/**
	 * Will standardize passing of the following message(s) as secure/core messages.<br />
	 * Shorthand method to standardize commonly written logging components together
	 * in one convenient method call.
	 * @param tag - Context of the Error(s)
	 * @param message - Messages each on supplied on their own line
	 */
	public void sc(String tag, String... message) {
		if (tag == null) {
			// DO NOTHING
		} else if ((message == null) || (message[0] == null)) {
			s(tag, "Argument was NULL!!!");
			c(tag, "Argument was NULL!!!");
		} else {
			s(tag, message[0]);//always the first msg.
			c(tag, message);
		}
	}
	
	/**
	 * Warning log entry point; output is disabled.
	 */
	public void w(String tag, String message) {
		if (this.loggingMode != LOGGING_MODE.OFF) {
		}
	}
	
	/**
	 * Information log entry point; output is disabled.
	 */
	public void i(String tag, String message) {
		if (this.loggingMode != LOGGING_MODE.OFF) {
		}
	}
	
	/**
	 * Debug log entry point; output is disabled.
	 */
	public void d(String tag, String message) {
		if (this.loggingMode != LOGGING_MODE.OFF) {
		}
	}
	
	/**
	 * Verbose log entry point; output is disabled.
	 */
	public void v(String tag, String message) {
		if (this.loggingMode != LOGGING_MODE.OFF) {
		}
	}
	
	/**
	 * File log entry point; output is disabled.
	 */
	public void f(String tag, String message) {
		if (this.loggingMode != LOGGING_MODE.OFF) {
		}
	}
	
	/**
	 * Secure log entry point; output is disabled.
	 */
	public void s(String tag, String message) {
		if (this.loggingMode != LOGGING_MODE.OFF) {
		}
	}

	/**
	 * Static so that the single file handler is shared by every instance in the process.
	 */
	private static int counter = 0;
	private static boolean loggerInitialized = false;
	
	/**
	 * Private method to initialize the global file logger once.
	 */
	private void initFileLogger() {
		if (!loggerInitialized) {
			// The flag is set before the file is opened, so a failed open is never retried.
			loggerInitialized = true;
			// FINE lets the INFO records written by _Log through.
			logger.setLevel(Level.FINE); // change log level
			FileHandler theFileHandler;
			try {
				// single log file, 200000 bytes limit
				theFileHandler = new FileHandler("/sdcard/iacomponent/Debug/code_execution.log", 200000, 1);
				logger.addHandler(theFileHandler);

				// the following statement is used to log any messages
				logger.log(Level.INFO, "code_execution.log - Logger initialized");
			} catch (Exception e) {
				// File logging is optional; failures are ignored.
			}
		}
	}
	
	
	/**
	 * Writes the message to the file logger, initializing it on first use.
	 * @param msg - pass the message object
	 */
	public void _Log(String tag, String msg) {
		initFileLogger();//instantiate the file logger if not initiated
		logger.log(Level.INFO, " - " + msg);
	}
	
	/**
	 * Sets the logging mode.
	 * @param mode
	 */
	public void setMode(LOGGING_MODE mode) { this.loggingMode = mode; }
	
	/**
	 * Will allow overriding of the logging level.
	 * Default is at DEBUG.
	 * @param level - a logging level to display messages.
	 */
	public void setLevel(LOGGING_LEVEL level) { this.loggingLevel = level; }
	
	/**
	 * Will write the string contents to the file / fole path specified.
	 * PRECONDITION: Check File.exists() 'unique path' first - please note
	 * this behavior will overwrite the file.
	 * @param path
	 * @param fileText
	 * @return true if the file was written.
	 */
	public static boolean writeFileContents(String path, String fileText) {
		boolean success = false;
		FileOutputStream fos = null;
		try {
			File theFile = new File(path);
			// createNewFile leaves an existing file alone, and the stream below truncates it, so
			// old content is replaced.
			theFile.createNewFile();//ensure a file will always be returned.
			fos = new FileOutputStream(theFile);
			// Uses the platform default charset.
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			osw.append(fileText);
			osw.close();
			fos.close();
			success = true;
		} catch (Exception e) {
			// Only failures on paths containing "Debug" produce a report; other failures just
			// return false.
			if (path.contains("Debug")) 
			{
				String debugText = "";
				if (path != null) debugText += path + "\r\n";
				if (fileText != null) debugText += fileText + "\r\n";
				if (e != null) {
					debugText += e.getClass().toString() + "\r\n";
					if (e.getMessage() != null) debugText += e.getMessage() + "\r\n";
				}
				writeFileContents(
						Environment.getExternalStorageDirectory().getPath() 
						, debugText
						);
			}
		} finally {
			if (fos != null) {
				try { fos.close(); } catch (Exception ignored) { }
			}
		}
		return success;
	}
	
	/**
	 * Will return all of the properties included in the 
	 * Properties object passed in, one "key=value" per line.
	 * @param prop - pass the system properties object.
	 */
	public static String Stringify(Properties prop) {
		String result = "";
		for (Object key : prop.keySet()) {
			// Order follows the hash table, not insertion, and a blank line closes the block.
			// Example: {a=1} gives "a=1\r\n\r\n".
			result += key.toString() + "=" + prop.getProperty(key.toString()).toString() + "\r\n";
		}
		result += "\r\n";
		return result;
	}
	
	/**
	 * Will split the concurrentHashMap messages into one string [where each
	 * message is on its own line].
	 * @param messages - passed concurrent hash map.
	 * @return result - compiled string.
	 */
	public static String Stringify(ConcurrentHashMap<String, String> messages) {
		String result;
		try {
			result = "";
			// ConcurrentHashMap iteration is weakly consistent, so entries added meanwhile may or
			// may not appear. Example: {t=m} gives "t: m\r\n".
			for (String param : messages.keySet()) {
				result += param + ": " + messages.get(param) + "\r\n";
			}
		} catch (ConcurrentModificationException cme) {
			try {
				result = InterAppUtility.Stringify(cme);
			} catch (Exception e) {
				result = "Unexpected Failure / Exception not handled!";
			}
		}
		return result;
	}
	
	/**
	 * Will join the string array parameter into one string,
	 * each value followed by a space.
	 * @param messages - passed strings.
	 * @return result - compiled string.
	 */
	public static String Stringify(String... messages) {
		String result = "";
		for (String param : messages) {
			// Every value gets a trailing space and null elements print as "null". Example:
			// ("a","b") gives "a b ".
			result += param + " ";
		}
		return result;
	}
	
	/**
	 * Will return the exception stack trace as one string.
	 * Very useful when displaying exceptions.
	 * @param e - the exception.
	 * @return result - compiled string.
	 */
	public static String Stringify(Exception e) {
	    StringWriter exceptionWriter = new StringWriter();
	    e.printStackTrace(new PrintWriter(exceptionWriter));
	    String completeErrorMessage  = exceptionWriter.toString();
		return completeErrorMessage;
	}
	
	
	/**
	 * Creates (without showing) an alert dialog with the given title, icon and message.
	 */
	public static AlertDialog CreateDialog(Context ctx, String title, int iconId, String message, boolean isCancelable) {
		// create() does not show the dialog; the caller sets buttons and calls show() on the UI
		// thread.
		AlertDialog d = new AlertDialog.Builder(ctx).create();
		d.setTitle(title);
		d.setIcon(iconId);
		d.setMessage(message);
		d.setCancelable(isCancelable);
		// The same flag also controls touch-outside cancelling, so a non-cancelable dialog ignores
		// outside taps.
		d.setCanceledOnTouchOutside(isCancelable);
		return d;
	}
	
	/**
	 * Will show a custom alert dialog to display simple text
	 * values in a display.
	 * @param activity - MUST use the Activity Context 'this';
	 * Failure to do so will cause a fatal error with AlertDialog.Builder.
	 * @param title - text to be used as the dialog title
	 * @param message - text to be dispalyed inside the AlertDialog
	 * @param buttonTitle - text for the ok-button; i.e. 'Ok'
	 * @param image - an image from the resources to display beside the dialog.
	 */
	public static void popupStartupAlertDialog(final Activity activity, String title, String message, 
			String buttonTitle, int image) {
		try {
			// Any failure is logged and swallowed: no dialog appears and the activity stays open.
			AlertDialog errorDialog = new AlertDialog.Builder(activity).create();
			errorDialog.setTitle(title);
			errorDialog.setIcon(image);
			errorDialog.setMessage(message);
			// Not cancelable, so the button, which finishes the activity, is the only way to
			// dismiss it.
			errorDialog.setCancelable(false);
			errorDialog.setCanceledOnTouchOutside(false);
			errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, buttonTitle, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// kill the activity.
					activity.finish();
				}
			});
			errorDialog.show();
		} catch (Exception e) {
			Log.d("InterAppUtility", "Show Alert Dialog: " + e.getMessage());
		}
	}
	
	/**
	 * Shown when the activity's startup operation failed.
	 * Will show a custom alert dialog to display simple
	 * text values in a display.
	 * @param activity - MUST use the Activity Context 'this';
	 * Failure to do so will cause a fatal error with AlertDialog.Builder.
	 * @param title - text to be used as the dialog title
	 * @param message - text to be dispalyed inside the AlertDialog
	 * @param buttonTitle - text for the ok-button; i.e. 'Ok'
	 * @param image - an image from the resources to display beside the dialog.
	 */
	public static void popupStartupFailedAlertDialog(final Activity activity, String title, String message, 
			String buttonTitle, int image) {
		try {
			// Same behavior as popupStartupAlertDialog: failures are swallowed, and the button is
			// the only exit and finishes the activity.
			AlertDialog startUpErrorDialog = new AlertDialog.Builder(activity).create();
			startUpErrorDialog.setTitle(title);
			startUpErrorDialog.setIcon(image);
			startUpErrorDialog.setMessage(message);
			startUpErrorDialog.setCancelable(false);
			startUpErrorDialog.setCanceledOnTouchOutside(false);
			startUpErrorDialog.setButton(AlertDialog.BUTTON_POSITIVE, buttonTitle, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// kill the activity.
					activity.finish();
				}
			});
			startUpErrorDialog.show();
		} catch (Exception e) {
			Log.d("InterAppUtility", "Show Alert Dialog: " + e.getMessage());
		}
	}
	
	/**
	 * Will get the core messages as a formatted string.
	 * @return data - string of core messages and their tags.
	 */
	public static String getCoreMessages() {
		// Reads the static field on every call, so it reflects clearCoreMessages immediately.
		return InterAppUtility.Stringify(coreMessages);
	}
	
	/**
	 * Use in extreme cases ONLY!
	 */
	public static void clearCoreMessages() {
		// Replaces the shared map instead of clearing it; every instance reads the static field,
		// so all of them see the new empty map.
		coreMessages = new ConcurrentHashMap<String, String>();
	}
	
	/**
	 * Debug entry point; does nothing.
	 * @param message
	 */
	public static void debug(String message) {
		// "???" marks a call made without a tag.
		debug(message, "???");
	}
	
	/**
	 * Debug entry point; does nothing.
	 * @param message
	 */
	public static void debug(String message, String tag) {
	}
	
	
	/*
	 * COMMONLY USED RESOURCE ID LOOKUPS BY NAME (STRING, BOOL, DRAWABLE, ID, LAYOUT).
	 * THE INSTANCE VARIANTS USE Ctx.
	 */
	public int sID(String resourceName) {
		// Ctx must be set first, or the static lookup fails on a null context. getIdentifier
		// returns 0 when no resource has that name, so callers must treat 0 as missing.
		return sID(Ctx, resourceName);
	}
	
	/**
	 * Will allow for dynamic access to the string resources - mapping.
	 * @param context - the context whose resources are searched.
	 * @param resourceName - pass the name of the string resource.
	 * @return reference - the resource string id-mapping.
	 */
	public static int sID (Context context, String resourceName) {
		return context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
	}
	
	public int bID(String resourceName) {
		return bID(Ctx, resourceName);
	}

	/**
	 * Will allow for dynamic access to the bool resources - mapping.
	 * @param context - the context whose resources are searched.
	 * @param resourceName - pass the name of the bool resource.
	 * @return reference - the resource bool id-mapping.
	 */
	public static int bID (Context context, String resourceName) {
		return context.getResources().getIdentifier(resourceName, "bool", context.getPackageName());
	}
	
	/**
	 * Will allow for dynamic access to the drawable resources - mapping.
	 * @param resourceName - pass the name of the drawable resource.
	 * @return reference - the resource drawable id-mapping.
	 */
	public int dID(String resourceName) {
		return dID(Ctx, resourceName);
	}
	
	/**
	 * Will allow for dynamic access to the drawable resources - mapping.
	 * @param ctx - the context whose resources are searched.
	 * @param resourceName - pass the name of the drawable resource.
	 * @return reference - the resource drawable id-mapping.
	 */
	public static int dID(Context ctx, String resourceName) {
		return ctx.getResources().getIdentifier(resourceName, "drawable", ctx.getPackageName());
	}
	
	/**
	 * Will allow for dynamic access to the id resources - mapping.
	 * @param resourceName - pass the name of the id resource.
	 * @return reference - the resource id-mapping.
	 */
	public int iID(String resourceName) {
		return iID(Ctx, resourceName);
	}
	
	/**
	 * Will allow for dynamic access to the id resources - mapping.
	 * @param ctx - the context whose resources are searched.
	 * @param resourceName - pass the name of the id resource.
	 * @return reference - the resource id-mapping.
	 */
	public static int iID(Context ctx, String resourceName) {
		return ctx.getResources().getIdentifier(resourceName, "id", ctx.getPackageName());
	}
	
	/**
	 * Will allow for dynamic access to the layout resources - mapping.
	 * @param resourceName - pass the name of the layout resource.
	 * @return reference - the resource layout id-mapping.
	 */
	public int lID(String resourceName) {
		return lID(Ctx, resourceName);
	}
	
	/**
	 * Will allow for dynamic access to the layout resources - mapping.
	 * @param ctx - the context whose resources are searched.
	 * @param resourceName - pass the name of the layout resource.
	 * @return reference - the resource layout id-mapping.
	 */
	public static int lID(Context ctx, String resourceName) {
		return ctx.getResources().getIdentifier(resourceName, "layout", ctx.getPackageName());
	}
	
}
