package com.dratanex.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

public class MiscUtil {

	private static SecureRandom random = new SecureRandom();
	
	/**
	 * Copy the content behind the given uri into a local file and return its uri,
	 * suitable for saving or manipulating the image
	 * 
	 * @param parentContext
	 * @param targetUri
	 * @return
	 */
	public static final Uri createLocalUri(Context parentContext, Uri targetUri) {
		Uri localUri = null;

		File rootFilesFolder = new File(parentContext.getFilesDir().getAbsolutePath());
		
		if (!rootFilesFolder.exists()) {
			rootFilesFolder.mkdirs();
		}

		// Fixed name: every call overwrites the same file, and all returned uris point to it.
		File tempPhotoFile = new File(rootFilesFolder, "WW_Cropped_Image");

		try {
			// Returns false if the file already exists; the copy then overwrites it.
			tempPhotoFile.createNewFile();
			IOUtil.copyAndClose(parentContext.getContentResolver().openInputStream(targetUri), new FileOutputStream(tempPhotoFile));

			localUri = Uri.fromFile(tempPhotoFile);
		}
		catch (IOException e) {
			Log.e("MiscUtil", e.toString());
		}

		// null when opening or copying failed.
		return localUri;
	}

}
