/*
 * Groups stateless static helpers for text: decoding and tidying strings, pulling values from
 * small XML fragments and URL queries, and formatting timestamps, hashes and joins. The methods
 * share no state, so they can be called in any order.
 */
package com.bellevio.utils;

import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class StringUtils {

	public static String unescape(String s) {
		int len = s.length();
		StringBuffer sb = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			// A lone trailing backslash fails this test and is kept as is. Any other escaped
			// character is kept without its backslash, so \n gives a plain n.
			if ((c == '\\') && (i + 1 < len)) {
				c = s.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
					i += 4;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public static String stripHfpTags(String mXml) {
		String tagStart = "<hfp_response>";
		String tagEnd = "</hfp_response>";
		if (mXml.contains(tagStart)) {
			// Occurrences are removed anywhere in the string, not only at its ends.
			mXml = mXml.replace(tagStart, "");
		}
		if (mXml.contains(tagEnd)) {
			mXml = mXml.replace(tagEnd, "");
		}
		return mXml;
	}
	
	
	public static String formatVerbSayTextForRecordTitle(String strIn) {
		if (strIn == null) return "";
		// For example, "Record your name after the beep." becomes "Record your name " and then
		// "Record Your Name ".
		String mRet = strIn.replace("after the beep", "");
		mRet = mRet.replace(".", "");
		mRet = capitalizeString(mRet);
		return (mRet);
	}

	public static String capitalizeString(String string) {
		char[] chars = string.toLowerCase().toCharArray();
		boolean found = false;
		for (int i = 0; i < chars.length; i++) {
			// A letter is uppercased only as the first letter after the start, whitespace, a
			// period or an apostrophe. For example, "o'NEIL jr." gives "O'Neil Jr.", and "3rd"
			// gives "3Rd".
			if (!found && Character.isLetter(chars[i])) {
				chars[i] = Character.toUpperCase(chars[i]);
				found = true;
			} else if (Character.isWhitespace(chars[i]) || chars[i] == '.'
					|| chars[i] == '\'') {
				found = false;
			}
		}
		return String.valueOf(chars);
	}

	public static String getTimeStamp() {
		java.util.Date today = new java.util.Date();
		// Timestamp.toString gives local time as yyyy-mm-dd hh:mm:ss.f with the fraction.
		java.sql.Timestamp SQLNow = new java.sql.Timestamp(today.getTime());
		return SQLNow.toString();

	}

	/**
	 * Serializes an object to an XML string
	 */
	public static String toXml(Object mObjectToSerialize) {
		Serializer serial = new Persister();
		StringWriter sw = new StringWriter();
		try {
			serial.write(mObjectToSerialize, sw);
		} catch (Exception e) {
			// On failure the writer's partial output, possibly empty, is still returned.
			Logger.e("exception trying to serialize object "
					+ mObjectToSerialize.getClass() + " to xml", e);
			e.printStackTrace();
		}
		return sw.toString();
	}

	public static String join(String[] mArray, String mJoinChar) {
		String mRet = "";
		int mLength = mArray.length;
		// An empty array gives ""; otherwise {"a","b"} with "," gives "a,b".
		if (mLength > 0) {
			StringBuilder out = new StringBuilder();
			out.append(mArray[0]);
			for (int x = 1; x < mLength; ++x) {
				out.append(mJoinChar).append(mArray[x]);
			}
			mRet = out.toString();
		}
		return mRet;
	}

	public static String join(ArrayList<String> mList, String mJoinChar) {
		String mRet = "";
		int mLength = mList.size();
		if (mLength > 0) {
			StringBuilder out = new StringBuilder();
			out.append(mList.get(0));
			for (int x = 1; x < mLength; ++x) {
				out.append(mJoinChar).append(mList.get(x));
			}
			mRet = out.toString();
		}
		return mRet;
	}

	/**
	 * pulls a param value out of a long url code
	 */
	public static String getParamValueFromUrl(String url, String param) {
		if (url.contains("?")) {
			// The query is taken between the first and second '?'. The first matching name wins,
			// and its value ends at the next '='. For example, "p?id=7&x=1" with "id" gives "7".
			String[] strArray = url.split("\\?", -1);
			String[] paramsArray = strArray[1].split("&");
			for (String item : paramsArray) {
				if (item.contains("=")) {
					String[] arrayNameValue = item.split("=", -1);
					if (arrayNameValue[0].equals(param)) {
						return arrayNameValue[1];
					}
				}
			}
		}
		return null;
	}

	/**
	 * returns MD5 hash for any string
	 */
	public static String getMD5HashFromString(String mString) {
		MessageDigest algorithm;
		try {
			algorithm = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Logger.e("Cannot find digest algorithm");
			return "";
		}
		// Bytes use the platform default charset.
		byte[] defaultBytes = mString.getBytes();
		algorithm.reset();
		algorithm.update(defaultBytes);
		byte messageDigest[] = algorithm.digest();

		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < messageDigest.length; i++) {
			// The 0xFF mask turns the signed byte into 0 to 255, and the padding below keeps two
			// digits per byte (0x0A gives "0a").
			String hex = Integer.toHexString(0xFF & messageDigest[i]);
			if (hex.length() == 1) {
				hexString.append('0');
			}
			hexString.append(hex);
		}
		String md5val = hexString.toString();
		Logger.d("MD5 (" + mString + ") = " + md5val);
		return md5val;
	}

	static public String getDefaultIconName(String mName) {
		// For example, "My Icon" gives "my_icon".
		return mName.toLowerCase().replaceAll(" ", "_");
	}

	static public String parseSimpleXMLElementFromString(String tagName,
			String stringToParse) {
		// Uses the first occurrence of each tag, and a tag written with attributes does not match.
		// For example, tag "a" in "<a>x</a>" gives "x", and in "<b>x</b>" gives "".
		int iStart = stringToParse.indexOf("<" + tagName + ">");
		int iEnd = stringToParse.indexOf("</" + tagName + ">");
		// A closing tag found before the opening one makes substring throw.
		if (iStart < 0 || iEnd < 0)
			return "";
		return (stringToParse.substring(("<" + tagName + ">").length()
				+ iStart, iEnd));

	}

	public static String expand(String[] whereArgs) {
		String ret = "";
		for (String arg : whereArgs) {
			// Each argument, including the last, is followed by a newline.
			ret += arg + "\n";
		}
		return ret;
	}

	public static int convertToIntOrZero(String mTmp) {
		int i = 0;
		try {
			// Null, non-numeric or out-of-range input leaves 0; "1.5" gives 0.
			i = new Integer(mTmp);
		} catch (Exception e) {
		}
		return (i);

	}
}
