/*
 * Keeps one version number per model class in a private SharedPreferences file, keyed by the fully
 * qualified class name.
 */
package com.garsadex.pocket.common.db.version;

import android.content.Context;
import android.content.SharedPreferences;

import com.garsadex.pocket.MoaApplication;

import java.sql.SQLException;

/**
 * 各类同步数据的本地版本号, 按数据类名保存; 没有保存过时为 0
 */
public class SyncVersionDao {

	private static final String PREFS = "sync_version";

	private static SharedPreferences prefs() {
		return MoaApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static long getVersion(Object model) throws SQLException {
		return prefs().getLong(model.getClass().getName(), 0);
	}

	public static void saveVersion(Object model, int version) throws SQLException {
		// The int is widened to long; apply writes to disk in the background, but the new value
		// can be read at once.
		prefs().edit().putLong(model.getClass().getName(), version).apply();
	}
}
