/*
 * Wraps a SharedPreferences.Editor so that, unless plain is set, each key is stored under its
 * Base64 form and each value is turned into text, encrypted, Base64-encoded and written as a
 * String. Every put only stages changes on the delegate, and nothing reaches storage until commit
 * or apply. Numbers and booleans therefore end up as Strings under the encoded key, and readers
 * must fetch them with getString and parse them.
 */
package com.garsadex.pocket.utils.prefs;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

/**
 * 保存前对键进行Base64编码、对值进行加密的Editor
 */
public class EncryptedEditor implements SharedPreferences.Editor {
	
	private SharedPreferences.Editor delegate;
    /**
     * When true, puts pass keys and values through unchanged and keep their native types.
     */
    private boolean plain = false;

    public EncryptedEditor(SharedPreferences prefs) {
        delegate = prefs.edit();
    }

    @Override
    public SharedPreferences.Editor putString(String key, String value) {
        if (this.plain) {
            delegate.putString(key, value);
        } else {
            // A null or empty value encrypts to null and is stored as an empty string, which the
            // readers in SharePreferenceUtil treat as absent.
            delegate.putString(ConcealUtil.encodeText(key), ConcealUtil.encodeBytes(ConcealUtil.encrypt(value)));
        }

        return this;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        // A null set throws NullPointerException here. Each element is encrypted separately, and
        // the plain flag is not consulted.
        Set<String> finalSet = new HashSet<String>(values.size());
        for (String value : values) {
            finalSet.add(ConcealUtil.encodeBytes(ConcealUtil.encrypt(value)));
        }
        delegate.putStringSet(ConcealUtil.encodeText(key), finalSet);
        return this;
    }

    @Override
    public SharedPreferences.Editor putInt(String key, int value) {
        if (this.plain) {
            delegate.putInt(key, value);
        } else {
            // The int is stored as decimal text before encryption, e.g. 42 becomes "42", so the
            // delegate holds a String.
            delegate.putString(ConcealUtil.encodeText(key), ConcealUtil.encodeBytes(ConcealUtil.encrypt(Integer.toString(value))));
        }
        return this;
    }

    @Override
    public SharedPreferences.Editor putLong(String key, long value) {
        if (this.plain) {
            delegate.putLong(key, value);
        } else {
            delegate.putString(ConcealUtil.encodeText(key), ConcealUtil.encodeBytes(ConcealUtil.encrypt(Long.toString(value))));
        }
        return this;
    }

    @Override
    public SharedPreferences.Editor putFloat(String key, float value) {
        if (this.plain) {
            delegate.putFloat(key, value);
        } else {
            delegate.putString(ConcealUtil.encodeText(key), ConcealUtil.encodeBytes(ConcealUtil.encrypt(Float.toString(value))));
        }
        return this;
    }

    @Override
    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        if (this.plain) {
            delegate.putBoolean(key, value);
        } else {
            delegate.putString(ConcealUtil.encodeText(key), ConcealUtil.encodeBytes(ConcealUtil.encrypt(Boolean.toString(value))));
        }
        return this;
    }

    @Override
    public SharedPreferences.Editor remove(String key) {
        // Remove both the encrypted and clear text versions of the key.
        delegate.remove(ConcealUtil.encodeText(key));
        // Removing the plain key as well drops values written in either mode.
        delegate.remove(key);
        return this;
    }

    @Override
    public SharedPreferences.Editor clear() {
        // This drops every entry of the underlying file, whether encoded or plain.
        delegate.clear();
        return this;
    }

    @Override
    public boolean commit() {
        return delegate.commit();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void apply() {
        // Devices older than GINGERBREAD lack apply, so they fall back to a synchronous commit.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            commit();
        } else {
            delegate.apply();
        }
    }

}
