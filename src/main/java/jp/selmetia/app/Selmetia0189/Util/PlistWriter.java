package jp.selmetia.app.Selmetia0189.Util;

import android.content.Context;
import android.text.TextUtils;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Writes a HashMap / ArrayList / String tree as an XML property list into the app's internal
 * storage, in the form PlistParser reads. Returns false when the file can't be written.
 */
public class PlistWriter {

	public boolean write(Context context, Object root, String fileName) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
		sb.append("<plist version=\"1.0\">\n");
		append(sb, root);
		sb.append("</plist>\n");
		try (OutputStream os = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			os.write(sb.toString().getBytes("UTF-8"));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void append(StringBuilder sb, Object value) {
		if (value instanceof Map) {
			sb.append("<dict>\n");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				sb.append("<key>").append(TextUtils.htmlEncode(String.valueOf(entry.getKey()))).append("</key>\n");
				append(sb, entry.getValue());
			}
			sb.append("</dict>\n");
		} else if (value instanceof List) {
			sb.append("<array>\n");
			for (Object item : (List<?>) value) append(sb, item);
			sb.append("</array>\n");
		} else {
			sb.append("<string>").append(TextUtils.htmlEncode(String.valueOf(value))).append("</string>\n");
		}
	}
}
