/*
 * Hashtable of string settings read from a loose text format: load scans one character at a time,
 * skips whitespace, line breaks and '*', and stores each key with the rest of its line, a later
 * duplicate replacing the earlier one. keyEnumeration walks a copy taken under the table's lock,
 * so the table may change meanwhile.
 */
package app.monitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;

public class PropertyTable extends Hashtable {

	public long lastLoadTime;

	// Parses "key=value" or "key:value" entries; '!' starts a comment, '#' ends parsing
	public synchronized void load(Reader in) throws IOException {
		// Stamped before reading, so it is set even when load fails.
		lastLoadTime = System.currentTimeMillis();
		int bufferSize = 80;
		char[] buffer = new char[bufferSize];
		int cur = in.read();
		while (true) {
			switch (cur) {
			case -1:
			case '#':
				return;
			case '!':
				// The comment's ending character is left in cur and skipped as a separator on the
				// next pass.
				do {
					cur = in.read();
					if (cur < 0) {
						break;
					}
					if ((cur == 10) || (cur == 13) || (cur == 42)) {
						break;
					}
				} while (true);
				break;
			case '\r':
			case '*':
			case '\n':
			case ' ':
			case '\t':
				cur = in.read();
				break;
			default:
				int keySize = 0;
				// Key ends at '=', ':', space, tab, line break, '*', '#' or end of input.
				while ((cur >= 0) && (cur != 61) && (cur != 58) && (cur != 32) && (cur != 9) && (cur != 10) && (cur != 13) && (cur != 42) && (cur != 35)) {
					if (keySize >= bufferSize) {
						bufferSize *= 2;
						char[] newBuffer = new char[bufferSize];
						System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
						buffer = newBuffer;
					}
					buffer[(keySize++)] = ((char) cur);
					cur = in.read();
				}
				while ((cur == 32) || (cur == 9)) {
					cur = in.read();
				}
				// At most one '=' or ':' is dropped: a b gives value b, a==b gives =b, and a line
				// starting with '=' stores its value under the empty key.
				if ((cur == 61) || (cur == 58)) {
					cur = in.read();
				}
				while ((cur == 32) || (cur == 9)) {
					cur = in.read();
				}
				String key = new String(buffer, 0, keySize);
				int valueSize = 0;
				// Value keeps trailing blanks and stops at a line break, '*' or '#'; a '#' then
				// ends the whole load.
				while ((cur >= 0) && (cur != 10) && (cur != 13) && (cur != 42)) {
					if (cur == 35) {
						break;
					}
					if (valueSize >= bufferSize) {
						bufferSize *= 2;
						char[] newBuffer = new char[bufferSize];
						System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
						buffer = newBuffer;
					}
					buffer[(valueSize++)] = ((char) cur);
					cur = in.read();
				}
				put(key, new String(buffer, 0, valueSize));
			}
		}
	}

	public synchronized void load(InputStream in) throws IOException {
		// Decodes bytes with the platform's default charset.
		load(new InputStreamReader(in));
	}

	public String getValue(String key) {
		return ((String) super.get(key));
	}

	public String getValueOrDefault(String key, String defaultValue) {
		String value = getValue(key);
		return (value == null ? defaultValue : value);
	}

	public Enumeration keyEnumeration() {
		Hashtable props = new Hashtable();
		copyInto(props);
		return props.keys();
	}

	private synchronized void copyInto(Hashtable props) {
		Enumeration keys = keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			Object value = get(key);
			props.put(key, value);
		}
	}
}
