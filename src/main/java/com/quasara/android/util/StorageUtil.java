package com.quasara.android.util;

import com.quasara.android.Quasara;

import java.io.File;

/**
 * File helpers for the thumbnail and gallery folders.
 */
public class StorageUtil {

	/**
	 * Deletes a file or a whole folder; a missing path is fine.
	 */
	public static boolean deleteDirectory(File path) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion there.
		File[] files = path.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDirectory(file);
			}
		}
		return path.delete();
	}

	public static long sizeDirectory(File path) {
		File[] files = path.listFiles();
		if (files == null) {
			// A plain file counts its own length. A missing path counts as 0.
			return path.length();
		}
		long size = 0;
		for (File file : files) {
			size += sizeDirectory(file);
		}
		return size;
	}

	/**
	 * The thumbnail of a post: the default folder, then the slug, then the URL's file name.
	 */
	public static String getImageFilePath(String url, String slug) {
		File folder = new File(Quasara.getInstance().getDefaultFolder(), slug);
		return new File(folder, getFileName(url)).getAbsolutePath();
	}

	public static String getImageName(String url, String slug) {
		// The slug "post" with a URL ending in "/b.jpg" gives "post_b.jpg".
		return slug + "_" + getFileName(url);
	}

	private static String getFileName(String url) {
		// Everything after the last '/'. A URL with no '/' is used whole.
		return url.substring(url.lastIndexOf('/') + 1);
	}
}
