package jp.selmetia.app.Selmetia0189.Util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads an XML property list. A dict becomes a HashMap<String, Object>, an array an
 * ArrayList<Object>, and every scalar (string, integer, real, date, true, false) its text as a
 * String. A stream that can't be read or parsed gives null, and the stream is closed either way.
 */
public class PlistParser {

	public Object parse(InputStream inputStream) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputStream, "UTF-8");
			int event = parser.next();
			// plist の中の最初の要素がルート
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG && !parser.getName().equals("plist")) {
					return readValue(parser);
				}
				event = parser.next();
			}
		} catch (Exception e) {
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {}
		}
		return null;
	}

	// 現在の開始タグから対応する終了タグまでを読む
	private Object readValue(XmlPullParser parser) throws Exception {
		String tag = parser.getName();
		if (tag.equals("dict")) {
			HashMap<String, Object> dict = new HashMap<String, Object>();
			String key = null;
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				if (parser.getName().equals("key")) {
					key = parser.nextText();
				} else {
					dict.put(key, readValue(parser));
				}
			}
			return dict;
		} else if (tag.equals("array")) {
			ArrayList<Object> array = new ArrayList<Object>();
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				array.add(readValue(parser));
			}
			return array;
		} else if (tag.equals("true") || tag.equals("false")) {
			parser.nextTag();
			return tag;
		}
		return parser.nextText();
	}
}
