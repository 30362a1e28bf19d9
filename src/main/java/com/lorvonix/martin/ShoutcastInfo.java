package com.lorvonix.martin;

import java.util.Locale;

/**
 * Status of a Shoutcast v1 stream as given by its /7.html page.
 */
class ShoutcastInfo {

	private static final ShoutcastInfo UNKNOWN = new ShoutcastInfo();

	int online;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	private String streamTitle = "";

	/**
	 * The shared "no info" instance; callers compare it by identity.
	 */
	static ShoutcastInfo unknown() {
		return UNKNOWN;
	}

	String getStreamTitle() {
		return streamTitle;
	}

	/**
	 * Parses "current,status,peak,max,unique,bitrate,title" (inside <body> when present); the title
	 * is everything after the sixth comma. Null when the text does not have that form.
	 */
	static ShoutcastInfo parse(String html) {
		String text = html;
		String lower = html.toLowerCase(Locale.US);
		int start = lower.indexOf("<body");
		if (start >= 0) {
			start = lower.indexOf('>', start) + 1;
			int end = lower.indexOf("</body>", start);
			text = end >= 0 ? html.substring(start, end) : html.substring(start);
		}

		String[] fields = text.trim().split(",", 7);
		if (fields.length < 7) return null;
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException e) {
			return null;
		}
		info.streamTitle = fields[6];
		return info;
	}
}
