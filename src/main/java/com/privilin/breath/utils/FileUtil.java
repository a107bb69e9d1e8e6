/*
 * Saves a bitmap into the cache folder and records that file in a static field, so deleteFile
 * removes only the file from the latest successful saveFile.
 */
package com.privilin.breath.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a picture to a temporary file (the cropped avatar before upload) and removes it again.
 */
public class FileUtil {
	/** The file written by the last saveFile, removed by deleteFile. */
	private static File savedFile;

	/**
	 * Writes the bitmap as JPEG into the app's cache folder and returns the file's path.
	 */
	public static String saveFile(Context context, String fileName, Bitmap bitmap) throws IOException {
		File file = new File(context.getCacheDir(), fileName);
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} finally {
			out.close();
		}
		// Recorded only after the write succeeds; a second save before deleteFile replaces the
		// record, so only the newer file gets removed.
		savedFile = file;
		return file.getAbsolutePath();
	}

	public static void deleteFile() {
		if (savedFile != null) {
			savedFile.delete();
			savedFile = null;
		}
	}
}
