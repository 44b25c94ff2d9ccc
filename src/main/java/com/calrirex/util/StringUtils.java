package com.calrirex.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Helpers for file names, dates, file links and their MIME types.
 */
public class StringUtils {

	/**
	 * Longest title used in a backup file name.
	 */
	public static final int MAX_NAME_LENGTH = 30;

	private static final HashMap<String, String> mimeTypes = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{
			put("jpg", "image/jpeg");
			put("jpeg", "image/jpeg");
			put("png", "image/png");
			put("gif", "image/gif");
			put("mp4", "video/mp4");
			put("3gp", "video/3gpp");
			put("mp3", "audio/mpeg");
			put("m4a", "audio/mp4");
			put("amr", "audio/amr");
			put("wav", "audio/x-wav");
			put("pdf", "application/pdf");
			put("txt", "text/plain");
			put("html", "text/html");
			put("xml", "text/xml");
		}
	};

	/**
	 * The name part of a path, with every character that is not a letter, digit, dot, dash or
	 * underscore replaced by "_"; the extension stays.
	 */
	public static String cleanFileNameKeepExtension(String path) {
		return new File(path).getName().replaceAll("[^A-Za-z0-9._-]", "_");
	}

	public static String cutoffNTrim(String text) {
		String result = text == null ? "" : text.trim();
		if (result.length() > MAX_NAME_LENGTH) {
			result = result.substring(0, MAX_NAME_LENGTH).trim();
		}
		return result;
	}

	/**
	 * The cleaned name followed by the current date and time, e.g. "calriRex_Root_20261217_094000".
	 */
	public static String getCleanDatedFilesName(String name) {
		String clean = String.valueOf(name).trim().replaceAll("[^A-Za-z0-9_-]", "_");
		return clean + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	}

	public static String getFormatedDate(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	/**
	 * A blank path gives null.
	 */
	public static Uri getFromFilePath(Context context, String path) {
		if (path == null || path.trim().length() == 0) {
			return null;
		}
		return Uri.fromFile(new File(path.trim()));
	}

	/**
	 * An unknown extension gives the match-anything type.
	 */
	public static String getMimeFromExtension(String fileName) {
		String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		String mime = mimeTypes.get(extension);
		return mime == null ? "*/*" : mime;
	}

	/**
	 * The item type for a local file: photo, video, music, or document for anything else.
	 */
	public static String getTypeFromFile(Context context, File file) {
		String mime = getMimeFromExtension(file.getName());
		if (mime.startsWith("image/")) {
			return "photo";
		} else if (mime.startsWith("video/")) {
			return "video";
		} else if (mime.startsWith("audio/")) {
			return "music";
		}
		return "document";
	}

	/**
	 * A content Uri is looked up in the media store; any other Uri gives its path.
	 */
	public static String getUriFilePath(Context context, Uri uri) {
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst() && cursor.getString(0) != null) {
						return cursor.getString(0);
					}
				} finally {
					cursor.close();
				}
			}
		}
		return uri.getPath();
	}

	public static String nameRemoveExtension(String name) {
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
