package com.zenmetor.util;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.CookieStore;

public class CommonFunction {

	/**
	 * Saved-state bundles kept across activity instances, keyed by activity class name.
	 */
	public static Map<String, Bundle> ActivityBundleCache = new HashMap<String, Bundle>();

	/**
	 * GB2312 codes of the first level-1 hanzi of each pinyin initial; level-1 hanzi (0xB0A1 to
	 * 0xD7F9) are ordered by pinyin, so a code falls under the last initial not above it.
	 */
	private static final int[] GB2312_INITIAL_CODES = {0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1,
			0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA,
			0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA};
	private static final String GB2312_INITIALS = "ABCDEFGHJKLMNOPQRSTWXYZ";

	private static boolean sNewCookieSession = false;

	/**
	 * Now as "yyyy-MM-dd HH:mm:ss", the text form create_date and the record dates are stored
	 * and compared in.
	 */
	public static String getCurDateToStr() {
		synchronized (DatabaseHelper.sqlitDateFormat) {
			return DatabaseHelper.sqlitDateFormat.format(new Date());
		}
	}

	/**
	 * Shortens a stored "yyyy-MM-dd HH:mm:ss" date for a conversation list: "HH:mm" for today,
	 * "MM-dd" for an earlier day; text that does not parse is returned as it is.
	 */
	public static String getTimeFromDate(String date) {
		if (date == null) {
			return "";
		}
		Date d;
		try {
			synchronized (DatabaseHelper.sqlitDateFormat) {
				d = DatabaseHelper.sqlitDateFormat.parse(date);
			}
		} catch (ParseException e) {
			return date;
		}
		Calendar then = Calendar.getInstance();
		then.setTime(d);
		Calendar now = Calendar.getInstance();
		if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
			return date.substring(11, 16);
		}
		return date.substring(5, 10);
	}

	/**
	 * True for a dotted IPv4 address such as "127.0.0.1", false for a host name.
	 */
	public static boolean isIP(String host) {
		if (host == null || !host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
			return false;
		}
		for (String part : host.split("\\.")) {
			if (Integer.parseInt(part) > 255) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The contact-list index letter of a name: an ASCII letter gives itself in upper case, a
	 * common (GB2312 level-1) hanzi the initial of its pinyin; anything else gives null.
	 */
	public static String encodeHanZiToIndex(String name) {
		if (name == null || name.length() == 0) {
			return null;
		}
		char first = name.charAt(0);
		if ((first >= 'a' && first <= 'z') || (first >= 'A' && first <= 'Z')) {
			return String.valueOf(Character.toUpperCase(first));
		}
		byte[] gb = String.valueOf(first).getBytes(Charset.forName("GB2312"));
		if (gb.length != 2) {
			return null;
		}
		int code = ((gb[0] & 0xFF) << 8) | (gb[1] & 0xFF);
		for (int i = 0; i < GB2312_INITIALS.length(); i++) {
			if (code >= GB2312_INITIAL_CODES[i] && code < GB2312_INITIAL_CODES[i + 1]) {
				return String.valueOf(GB2312_INITIALS.charAt(i));
			}
		}
		return null;
	}

	/**
	 * Called with the cookie store of a session that has just authenticated: the cookies added
	 * next replace those saved for the previous session.
	 */
	public static void setCookieStore(CookieStore store) {
		sNewCookieSession = true;
	}

	/**
	 * Saves one session cookie, as text, in the app's cookie file.
	 */
	public static void addCookieToFile(Context context, String cookie) {
		int mode = sNewCookieSession ? Context.MODE_PRIVATE : Context.MODE_APPEND;
		sNewCookieSession = false;
		try {
			FileOutputStream out = context.openFileOutput(Config.CookieFileName, mode);
			try {
				out.write((cookie + "\n").getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Whether the cookie file holds the given cookie text; "" asks whether any session cookie is
	 * saved.
	 */
	public static boolean checkCookieIsInFile(Context context, String cookie) {
		if (context == null) {
			return false;
		}
		File f = new File(context.getFilesDir(), Config.CookieFileName);
		String content = DiskUtil.getContentFromFile(f.getPath());
		return content != null && content.length() > 0 && content.contains(cookie);
	}
}
