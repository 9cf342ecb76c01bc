/*
 * Forwards error codes and events to FlurryAgent through static methods; logCode does exactly what
 * logError does, and the three-argument logEvent sends one name and value as a single-entry map.
 */
package com.tallelio.remotedesktoplib;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports events and error codes to the analytics service, as FEvent and FError do.
 */
final class DebugLog {

	static final class Code {
		static final String ERROR = "iaperr";
	}

	static final class Event {
		static final String BILLING_ERROR = "berr";
	}

	private DebugLog() {
	}

	/**
	 * The code is used as both the error id and the message.
	 */
	static void logError(String code) {
		FlurryAgent.onError(code, code, DebugLog.class.getName());
	}

	static void logCode(String code) {
		logError(code);
	}

	static void logEvent(String id) {
		FlurryAgent.logEvent(id);
	}

	static void logEvent(String id, String param, String value) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(param, value);
		FlurryAgent.logEvent(id, params);
	}
}
