package com.tallelio.remotedesktoplib;

import android.util.Base64;

/**
 * Turns the engine's client configuration into text for the preferences ("pcc") and back.
 */
final class ConfigCodec {

	private ConfigCodec() {
	}

	static String encode(byte[] data) {
		// NO_WRAP keeps the encoded configuration on one line with no line breaks.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	static byte[] decode(String text) throws DesktopException {
		try {
			return Base64.decode(text, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// Any text that is not Base64 becomes DesktopException, so callers only handle the one
			// checked type.
			throw new DesktopException("Bad client configuration");
		}
	}
}
