/*
 * Loads a resource of key/value lines into a hashtable on the first get and answers lookups from
 * it. Keys end at '=' or a newline, and values end at a newline; values are decoded by hand as
 * one- to three-byte UTF-8. readKey and readValue reuse one StringBuffer and the corrupted flag.
 * Once a load throws, failed stays set and every later get returns an empty string.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Hashtable;

import multime.MultiME;

public final class StringTable {
	private Hashtable strings;
	private StringBuffer sb;
	private boolean corrupted, loaded, failed;
	private String stringsResource;

	static {
		MultiME.classLoaded("o");
	}

	public StringTable(String stringsResource) {
		sb = new StringBuffer();
		corrupted = false;
		loaded = false;
		failed = false;
		this.stringsResource = stringsResource;
	}

	/**
	 * A missing key and a failed load both give an empty string, never null.
	 */
	public final String get(String key) {	    
		if (!loaded) {
			if (!load()) {
				return "";
			}
		}
		String value = (String) strings.get(key);
		if (value == null) {
            return "";
		}
		return value;
	}

	private void reset() {
		strings = null;
		loaded = false;
		corrupted = true;
		sb = null;
	}

	public final boolean load() {
		if (failed) {
			return false;
		}
		DataInputStream dis = null;
		try {
			InputStream is = openResource();
			if (is == null) {
				return false;
			}
			dis = new DataInputStream(is);
			strings = new Hashtable();
			corrupted = false;
			sb = new StringBuffer();
			String key;
			// Only end of stream makes readKey return null, so a final value with no newline is
			// still stored.
			while ((key = readKey(dis)) != null) {
				key = key.trim();
				// An empty or blank key skips readValue, so the next line is read as a key; "\n"
				// followed by "a=b\n" stores a→b.
				if (key.length() > 0) {
					String value;
					if ((value = readValue(dis)) != null) {
						strings.put(key, value.trim());
					}
				}
			}
			dis.close();
			loaded = true;
			return true;
		} catch (Exception e) {
			// Any exception, including malformed UTF-8, sets failed for good; reset drops the
			// partial table.
			failed = true;
			reset();
			return false;
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private InputStream openResource() {
		if (failed) {
			return null;
		}
		return MultiME.getResourceAsStream(getClass(), stringsResource, "o");
	}

	private String readKey(DataInputStream dis) throws IOException {
		if (corrupted) {
			return null;
		}
		sb.setLength(0);
		int b;
		// A zero byte also ends the key, but only -1 marks the stream as ended.
		while (((b = dis.read()) > 0) && (b != '\n') && (b != '=')) {
			sb.append((char) b);
		}
		if (b == -1) {
			corrupted = true;
			return null;
		}

		return sb.toString();
	}

	private String readValue(InputStream is) throws IOException {
		if (corrupted) {
			return null;
		}
		sb.setLength(0);
		int b;
		while (((b = is.read()) > 0) && (b != '\n')) {
			int x = b & 0xff;
			// The high nibble picks the sequence length: 0–7 is one byte, 12–13 two, and 14 three.
			// Continuation nibbles 8–11 and 15 throw.
			switch (x >> 4) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				sb.append((char) x);
				continue; // onebyte
			case 12:
			case 13: {
				int y;
				// two bytes
				if (((y = readUtfByte(is)) & 0xC0) != 0x80) {
					throw new UTFDataFormatException();
				}
				// For example, 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9.
				x = ((x & 0x1F) << 6) | ((y & 0x3F) << 0);
				sb.append((char) x);
				continue;
			}
			case 14: {
				// three bytes
				int y = readUtfByte(is);
				int z = readUtfByte(is);
				if (((y & 0xC0) != 0x80) || ((z & 0xC0) != 0x80)) {
					throw new UTFDataFormatException();
				}
				x = ((x & 0x0F) << 12) | ((y & 0x3F) << 6)
						| ((z & 0x3F) << 0);
				sb.append((char) x);
				continue;
			}
			default:
                throw new UTFDataFormatException();
			}
		}
		return sb.toString();
	}

	private int readUtfByte(InputStream is) 
	    throws IOException, UTFDataFormatException {
		int b;
		// A newline or end of stream inside a multi-byte sequence marks the data corrupted before
		// it throws.
		if (((b = is.read()) < 0) || (b == '\n')) {
			corrupted = true;
			throw new UTFDataFormatException();
		}
		return b;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("o");
	}

	public static void staticSuperCleaningRoutine() {
	}

}
