/*
 * SharedPreferences wrapper whose reads do not throw when the store is unreadable: reads go
 * through a copy from getAll, a failed copy becomes an empty map, and a stored value of the wrong
 * type yields the caller's default. Errors go to ErrorReporter with limits, so a read failure is
 * reported only when it follows a success, and type mismatches at most once per key and for at
 * most 16 keys. Editing and listener registration go straight to the wrapped preferences.
 */
package app.update;

import android.content.SharedPreferences;

import com.pelvilia.receiver.airplay.AirPlayStatusCodes;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public final class SafePreferences implements SharedPreferences {
	/**
	 * Latest snapshot failure, cleared by the next successful snapshot.
	 */
	public volatile RuntimeException lastError;
	/**
	 * Keys whose type mismatch getTyped already reported; it stops growing at 16 entries.
	 */
	public final HashSet reportedKeys = new HashSet();
	/**
	 * True after a failing snapshot until one succeeds again.
	 */
	public volatile boolean failed;
	
	public final SharedPreferences delegate;


	public SafePreferences(SharedPreferences delegate) {
		this.delegate = delegate;
	}

	/**
	 * Reports and returns true at the first key present in values whose value is not an instance
	 * of its expected class, in the map's iteration order; keys absent from values are skipped.
	 */
	public static boolean hasTypeMismatch(HashMap values, HashMap expectedTypes) {
		Set entries = expectedTypes.entrySet();
		Iterator iterator = entries.iterator();

		while (iterator.hasNext()) {
			Entry entry = (Entry) iterator.next();
			if (values.containsKey(entry.getKey()) && !((Class) entry.getValue()).isInstance(values.get(entry.getKey()))) {
				String key = (String) entry.getKey();
				reportTypeMismatch(values.get(entry.getKey()), key);
				return true;
			}
		}

		return false;
	}

	public static void reportTypeMismatch(Object value, String key) {
		StringBuilder message;
		String type;
		if (key == null) {
			key = "unknown";
		} else {
			// Characters outside letters, digits and _ : . - become underscores and the key is cut
			// to 96 characters, e.g. "user name" becomes "user_name".
			key = key.replaceAll("[^a-zA-Z0-9_:.-]", "_");
		}

		if (key.length() > 96) {
			key = key.substring(0, 96);
		}
		message = AirPlayStatusCodes.newBuilder("preferences-type/", key, "/");
		if (value == null) {
			type = "null";
		} else {
			type = value.getClass().getSimpleName();
		}

		// A new ClassCastException is created only to carry a stack trace for the report.
		ErrorReporter.logError(message.append(type).toString(), new ClassCastException());
	}

	public HashMap snapshot() {
		RuntimeException error;
		try {
			Map all = this.delegate.getAll();
			if (all == null) {
				throw new IllegalStateException("preferences snapshot unavailable");
			}

			this.failed = false;
			this.lastError = null;
			// Returns a new HashMap, so callers never hold the delegate's map; success resets the
			// failure state so a later failure is reported again.
			return new HashMap(all);
		} catch (RuntimeException e) {
			error = e;
		}

		boolean wasFailed = this.failed;
		this.failed = true;
		this.lastError = error;
		// Only the first failure in a row is reported.
		if (!wasFailed) {
			ErrorReporter.logError("preferences-read", error);
		}

		// Rethrown after recording; getAll turns it into an empty map.
		throw error;
	}

	@Override
	public boolean contains(String key) {
		// A failed read makes every key look absent.
		return this.getAll().containsKey(key);
	}

	/**
	 * Missing or null values give the default silently; a present value of another type gives the
	 * default and is reported once per key, e.g. a stored Integer read by getLong returns the
	 * default rather than being widened.
	 */
	public Object getTyped(String key, Class type, Object defaultValue) {
		Object value = this.getAll().get(key);
		if (value != null && !type.isInstance(value)) {
			boolean report = false;
			HashSet keys = this.reportedKeys;
			synchronized (keys) {
				// add returns false for a key already reported, so each key is reported at most
				// once.
				if (this.reportedKeys.size() < 16 && this.reportedKeys.add(key)) {
					report = true;
				}
			}

			if (report) {
				reportTypeMismatch(value, key);
			}
		}

		return type.isInstance(value) ? type.cast(value) : defaultValue;
	}

	@Override
	public Editor edit() {
		return this.delegate.edit();
	}

	@Override
	public Map getAll() {
		try {
			return this.snapshot();
		} catch (RuntimeException e) {
			return Collections.emptyMap();
		}
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return ((Boolean) this.getTyped(key, Boolean.class, defaultValue)).booleanValue();
	}

	public float getFloat(String key, float defaultValue) {
		return ((Float) this.getTyped(key, Float.class, defaultValue)).floatValue();
	}

	public int getInt(String key, int defaultValue) {
		return ((Integer) this.getTyped(key, Integer.class, defaultValue)).intValue();
	}

	public long getLong(String key, long defaultValue) {
		return ((Long) this.getTyped(key, Long.class, defaultValue)).longValue();
	}

	public String getString(String key, String defaultValue) {
		return (String) this.getTyped(key, String.class, defaultValue);
	}

	@Override
	public Set getStringSet(String key, Set defaultValue) {
		Object value = this.getAll().get(key);
		if (!(value instanceof Set)) {
			return defaultValue;
		} else {
			HashSet result = new HashSet();
			Iterator iterator = ((Set) value).iterator();

			while (iterator.hasNext()) {
				Object item = iterator.next();
				if (!(item instanceof String)) {
					return defaultValue;
				}

				result.add(item);
			}

			return result;
		}
	}

	@Override
	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		this.delegate.registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		this.delegate.unregisterOnSharedPreferenceChangeListener(listener);
	}
}
