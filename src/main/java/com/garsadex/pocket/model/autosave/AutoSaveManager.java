/*
 * Stores and restores per-screen form drafts in one private SharedPreferences file, keyed by the
 * activity's class name plus a caller key. A draft is a JSON object of field name to text, taken
 * from FormUtils and given back to it. save writes one only when the form reports a change and
 * otherwise removes any old draft. load restores it, and clear removes it.
 */
package com.garsadex.pocket.model.autosave;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.garsadex.pocket.common.annotation.FormUtils;
import com.garsadex.pocket.log.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 表单草稿：界面被回收时把 @Backup 项的文字存下（表单改过才存），重新打开时放回。
 * 每个界面类按 key 各存一份。
 */
public class AutoSaveManager {

	private static final String TAG = "AutoSaveManager";
	private static final String PREFS = "auto_save_drafts";

	public static void save(Activity host, String key) {
		try {
			// An unchanged form removes the draft rather than keeping an older one.
			if (!FormUtils.isChanged(host)) {
				clear(host, key);
				return;
			}
			// Any exception here, including one while building the JSON, is logged, and the
			// previous draft stays as it was.
			JSONObject json = new JSONObject(FormUtils.backupValues(host));
			// apply commits in the background without blocking the caller.
			prefs(host).edit().putString(name(host, key), json.toString()).apply();
		} catch (Exception e) {
			AppLogger.error(TAG, e);
		}
	}

	/**
	 * 有草稿时放回表单并返回 true。
	 */
	public static boolean load(Activity host, String key) {
		// With no stored string nothing is touched and false is returned.
		String saved = prefs(host).getString(name(host, key), null);
		if (saved == null) {
			return false;
		}
		try {
			JSONObject json = new JSONObject(saved);
			Map<String, String> values = new HashMap<String, String>();
			Iterator<String> it = json.keys();
			while (it.hasNext()) {
				String k = it.next();
				// Non-string values come back as text; for example, 12 becomes "12".
				values.put(k, json.optString(k, ""));
			}
			FormUtils.restoreBackup(host, values);
			return true;
		} catch (JSONException e) {
			AppLogger.error(TAG, e);
		} catch (Exception e) {
			AppLogger.error(TAG, e);
		}
		// A corrupt draft is logged and reported as absent, but it stays stored until clear or the
		// next save.
		return false;
	}

	public static void clear(Activity host, String key) {
		prefs(host).edit().remove(name(host, key)).apply();
	}

	private static SharedPreferences prefs(Context context) {
		// Uses the application context; all drafts share the one file named by PREFS.
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static String name(Activity host, String key) {
		// For example, key "edit" on com.x.FooActivity gives "com.x.FooActivity#edit".
		return host.getClass().getName() + "#" + key;
	}
}
