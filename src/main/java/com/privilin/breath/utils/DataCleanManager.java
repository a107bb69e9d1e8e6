/*
 * Two recursive walks over a java.io.File tree: one adds up file sizes, the other deletes depth
 * first. The clean methods point the delete walk at the context's internal or external cache
 * folder.
 */
package com.privilin.breath.utils;

import android.content.Context;

import java.io.File;

/**
 * Measures and empties the app's cache folders for the settings screen.
 */
public class DataCleanManager {

	/**
	 * Total size in bytes of every file under the folder; 0 when it does not exist.
	 */
	public static long getFilesLengthByDirectory(File directory) {
		long length = 0;
		if (directory != null && directory.exists()) {
			File[] files = directory.listFiles();
			// listFiles gives null for a plain file or an unreadable folder, so a file passed in
			// is counted as its own length.
			if (files == null) {
				return directory.length();
			}
			for (File file : files) {
				if (file.isDirectory()) {
					length += getFilesLengthByDirectory(file);
				} else {
					length += file.length();
				}
			}
		}
		return length;
	}

	/**
	 * 清除内部缓存 /data/data/<package>/cache
	 */
	public static void cleanInternalCache(Context context) {
		deleteFilesByDirectory(context.getCacheDir());
	}

	/**
	 * 清除外部缓存 /sdcard/Android/data/<package>/cache
	 */
	public static void cleanExternalCache(Context context) {
		deleteFilesByDirectory(context.getExternalCacheDir());
	}

	/**
	 * Deletes everything inside the folder; the folder itself stays.
	 */
	public static void deleteFilesByDirectory(File directory) {
		if (directory != null && directory.exists() && directory.isDirectory()) {
			File[] files = directory.listFiles();
			if (files == null) {
				return;
			}
			for (File file : files) {
				if (file.isDirectory()) {
					// Children go first because File.delete fails on a folder that still has
					// entries; the result of delete is not checked.
					deleteFilesByDirectory(file);
				}
				file.delete();
			}
		}
	}
}
