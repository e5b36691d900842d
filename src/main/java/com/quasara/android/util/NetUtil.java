/*
 * Static helpers over java.net.URL streams. getJSON reads a whole response into memory, while
 * downloadImage and saveImageGallery both go through save, which streams a URL into a file. All
 * three share copy. isConnected reports whether an active network is connected.
 */
package com.quasara.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;

/**
 * Network helpers: JSON requests, connectivity and image downloads.
 */
public class NetUtil {

	/**
	 * Returns the body of a GET on url, read as UTF-8.
	 */
	public static String getJSON(String url) throws ClientProtocolException, IOException {
		InputStream in = new URL(url).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			// The bytes are collected first and decoded once, so a multi-byte UTF-8 character
			// split across two reads is decoded whole.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null with no network, hence the null check before
		// isConnected.
		return info != null && info.isConnected();
	}

	/**
	 * Saves the image where StorageUtil.getImageFilePath(url, slug) points.
	 */
	public static void downloadImage(String url, String slug) {
		save(url, new File(StorageUtil.getImageFilePath(url, slug)));
	}

	public static void saveImageGallery(String url, String folderPath, String fileName) {
		save(url, new File(folderPath, fileName));
	}

	/**
	 * A failed download leaves no file behind.
	 */
	private static void save(String url, File file) {
		// Parent folders are created first so the FileOutputStream below can be opened.
		file.getParentFile().mkdirs();
		try {
			InputStream in = new URL(url).openStream();
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					copy(in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// Handles failures both while opening and while copying, and removes any partly
			// written file. The exception is not passed on, so callers learn of a failure only
			// from the missing file.
			file.delete();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Reads up to 8 KB per pass until read returns -1, writing only the n bytes read so the
		// last short chunk is not padded.
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
