/*
 * Wraps the private SharedPreferences file named system in a lazily created singleton. save writes
 * a String, Integer, Boolean, Long or Float under a key and commits it asynchronously with apply.
 * Other value types and null are not stored, and most getters read back with a default supplied by
 * the caller.
 */
package com.ry.unionshop.seller.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;

/**
 * SharedPreferences存储，Key为系统key；
 */
public class StoreHelper {
	private static StoreHelper instance;
	private SharedPreferences spSystem;

	private StoreHelper(Context context) throws IOException {
		spSystem = context.getSharedPreferences("system", Context.MODE_PRIVATE);
	}

	/**
	 * The first caller's context fixes the preferences file for the process; contexts passed later
	 * are ignored.
	 */
	public synchronized static StoreHelper getInstance(Context context) {
		if (instance == null) {
			try {
				instance = new StoreHelper(context);
			} catch (IOException e) {
				Log.e("--PropertiesHelper--", e.getMessage());
			}
		}
		return instance;
	}

	public SharedPreferences getPreferences() {
		return spSystem;
	}

	/**
	 * Returns this so saves can be chained; each call opens and applies its own editor.
	 */
	public StoreHelper save(String name, Object value) {
		if (value != null) {
			_saveEditDepartType(spSystem.edit(), name, value);
		}
		return this;
	}

	public int getInt(String name, int defaultVal) {
		return spSystem.getInt(name, defaultVal);
	}

	public float getFloat(String name, float defaultVal) {
		return spSystem.getFloat(name, defaultVal);
	}

	/**
	 * Returns null when the key is absent; SharedPreferences throws ClassCastException if the key
	 * holds a non-String.
	 */
	public String getString(String name) {
		return spSystem.getString(name, null);
	}

	public boolean getBoolean(String name, boolean defaultVal) {
		return spSystem.getBoolean(name, defaultVal);
	}

	public long getLong(String name, long defaultVal) {
		return spSystem.getLong(name, defaultVal);
	}

	/**
	 * Reads from the map of all entries, so the value keeps its stored type, e.g. an Integer after
	 * save(name, 5).
	 */
	public Object get(String name) {
		return spSystem.getAll().get(name);
	}

	/**
	 * The instanceof chain picks the typed put; a Double matches none of the types, so apply
	 * commits an empty edit.
	 */
	private void _saveEditDepartType(SharedPreferences.Editor editor, String name, Object value) {
		if (value instanceof String) {

			editor.putString(name, (String) value);

		} else if (value instanceof Integer) {

			editor.putInt(name, (Integer) value);

		} else if (value instanceof Boolean) {

			editor.putBoolean(name, (Boolean) value);

		} else if (value instanceof Long) {

			editor.putLong(name, (Long) value);

		} else if (value instanceof Float) {

			editor.putFloat(name, (Float) value);
		}
		editor.apply();
	}
}
