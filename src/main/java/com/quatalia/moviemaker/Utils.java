/*
 * Builds file paths inside named folders under the external storage root, creating the folder on
 * demand. Names are either given or taken from the current time, down to the second. When
 * formatting the time throws, the name falls back to the hex hash of a random UUID. Two calls
 * within the same second return the same time-based name.
 */
package com.quatalia.moviemaker;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

public class Utils {

	private static final String FILE_NAME_FORMAT = "yyyy-MM-dd-HH-mm-ss";
	
	/**
	 * The path is folder, then timestamp, then the extension with a dot added, e.g.
	 * folder/name.mp4 for type mp4.
	 */
	public static String getFullFileName(String folderName, String typeFile) {
		String fullFileName = getFolderPath(folderName) + "/";
		fullFileName += getDateFileName();
		fullFileName += "." + typeFile;
		return fullFileName;
	}
	
	public static String getFullFileName(String folderName, String fileName, String typeFile) {
		String fullFileName = getFolderPath(folderName) + "/";
		fullFileName += fileName;
		fullFileName += "." + typeFile;
		return fullFileName;
	}

	public static String getFolderPath(String folderName) {
		String folderPath = null;
		// A null folder name gives a null path, and no directory is touched.
		if (folderName != null) {
			File rootFolder = Environment.getExternalStorageDirectory();
			File folder = new File(rootFolder, folderName);
			// Creates any missing parent folders as well. The result of mkdirs is ignored, so the
			// path is returned even if creation failed.
			if (!folder.exists()) {
				folder.mkdirs();
			}
			folderPath = folder.getAbsolutePath();
		}
		return folderPath;
	}
	
	public static String getDateFileName() {
		String fileName;
		try {
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat(FILE_NAME_FORMAT);
			fileName = sdf.format(cal.getTime());
		}catch (Exception e) {
			UUID id = UUID.randomUUID();
			fileName = Integer.toHexString(id.hashCode());
		}
		return fileName;
	}
	
	
	
}
