package com.calrirex.util;

import android.text.TextUtils;

/**
 * Small pieces of HTML for the HTML export and share.
 */
public class HtmlUtils {

	/**
	 * A heading of the given level, kept within h1 to h6.
	 */
	public static String getHtmlHeader(String text, int level) {
		int h = Math.max(1, Math.min(6, level));
		return "<h" + h + ">" + TextUtils.htmlEncode(String.valueOf(text)) + "</h" + h + ">";
	}

	public static String getHtmlRef(String title, String url) {
		return "<a href=\"" + url + "\">" + TextUtils.htmlEncode(String.valueOf(title)) + "</a>";
	}

	/**
	 * For "html" each line break becomes a br tag; other formats are left as they are.
	 */
	public static String insertLineBreak(String text, String format) {
		return "html".equals(format) ? text.replace("\n", "<br>") : text;
	}
}
