/*
 * Gives subclasses typed read and write helpers over whatever SharedPreferences their
 * getPreferences returns. Every helper tolerates a null SharedPreferences: reads fall back to the
 * passed default, or to empty string, 0, 0L or false when none is passed, and writes and clear do
 * nothing. Writes use apply, so they finish asynchronously and report no errors.
 */
package com.zalvovan.pushnotification.preference;

import android.content.SharedPreferences;

import java.util.Set;

abstract class BaseSharedPreferences {

	/**
	 * May return null; every helper checks that first and calls it again for the real access, so
	 * it should return the same instance each time.
	 */
	abstract SharedPreferences getPreferences();

	String getString(String key) {
		if (getPreferences() != null) {
			return getPreferences().getString(key, "");
		}
		return "";
	}

	String getString(String key, String defaultValue) {
		if (getPreferences() != null) {
			return getPreferences().getString(key, defaultValue);
		}
		return defaultValue;
	}
	
	void setString(String key, String value) {
		if (getPreferences() != null) {
			getPreferences().edit().putString(key, value).apply();
		}
	}

	Long getLong(String key) {
		return getPreferences() != null ? getPreferences().getLong(key, 0) : 0L;
	}

	Long getLong(String key, Long defaultValue) {
		// defaultValue is unboxed for getLong when preferences exist, so it must not be null
		// there.
		return getPreferences() != null ? getPreferences().getLong(key, defaultValue) : defaultValue;
	}

	void setLong(String key, Long value) {
		if (getPreferences() != null) {
			// value is unboxed for putLong, so a null value cannot be stored.
			getPreferences().edit().putLong(key, value).apply();
		}
	}

	int getInt(String key) {
		if (getPreferences() != null) {
			return getPreferences().getInt(key, 0);
		}
		return 0;
	}

	int getInt(String key, int defaultValue) {
		if (getPreferences() != null) {
			return getPreferences().getInt(key, defaultValue);
		} else {
			return defaultValue;
		}
	}

	void setInt(String key, int value) {
		if (getPreferences() != null) {
			getPreferences().edit().putInt(key, value).apply();
		}
	}

	boolean getBoolean(String key) {
		if (getPreferences() != null) {
			// Delegates to the two-argument overload with false, which checks for null preferences
			// again.
			return getBoolean(key, false);
		}
		return false;
	}

	boolean getBoolean(String key, boolean defaultValue) {
		if (getPreferences() != null) {
			return getPreferences().getBoolean(key, defaultValue);
		}
		return defaultValue;
	}

	void setBoolean(String key, boolean value) {
		if (getPreferences() != null) {
			getPreferences().edit().putBoolean(key, value).apply();
		}
	}

	Set<String> getStringSet(String key, Set<String> defaultValue) {
		if (getPreferences() != null) {
			return getPreferences().getStringSet(key, defaultValue);
		}
		// With null preferences the caller's defaultValue object itself is returned.
		return defaultValue;
	}

	void setStringSet(String key, Set<String> value) {
		if (getPreferences() != null) {
			getPreferences().edit().putStringSet(key, value).apply();
		}
	}


	void clearAllSharedPrefData() {
		if (getPreferences() != null) {
			// Removes every key in the preferences file, not only keys written through these
			// helpers.
			getPreferences().edit().clear().apply();
		}
	}
}
