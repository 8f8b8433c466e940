/*
 * Saves and reads typed values in one SharedPreferences file, encrypting on write through
 * EncryptedEditor and decrypting on read through ConcealUtil. Every save opens a fresh editor and
 * commits synchronously, returning the commit result. Every read first looks under the Base64 form
 * of the key and decrypts what it finds. If that entry is missing or empty, the read falls back to
 * the plain key with the native typed getter, so values stored without encryption stay readable.
 * Numbers and booleans are kept as encrypted text and parsed on read.
 */
package com.garsadex.pocket.utils.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garsadex.pocket.log.AppLogger;

/**
 * 读取时先查找编码后的键并解密其值，找不到时回退到明文键
 */
public class SharePreferenceUtil {

	/**
	 * Reads go straight to this instance, while writes go through an EncryptedEditor built on it.
	 */
	private final SharedPreferences prefs;
	
    public SharePreferenceUtil(Context context) {
        // Mode 0 is Context.MODE_PRIVATE, and the default file name is "shp".
        this.prefs = context.getSharedPreferences("shp", 0);
    }

    public SharePreferenceUtil(Context context, String preferenceName) {
        this.prefs = context.getSharedPreferences(preferenceName, 0);
    }

    public SharePreferenceUtil(Context context, String preferenceName, int mode) {
        this.prefs = context.getSharedPreferences(preferenceName, mode);
    }
    
    /**
     * 保存一个字符串
     */
    public boolean saveString(String key, String value) {
        EncryptedEditor editor = new EncryptedEditor(prefs);
        editor.putString(key, value);
        return editor.commit();
    }

    /**
     * 读取一个字符串
     * @return  如果查找不到返回null
     */
    public String getString(String key) {
        // The lookup uses the encoded key; for example, key "a" is searched as "YQ==".
        String stringInSp = prefs.getString(ConcealUtil.encodeText(key), null);
        String result = null;
        // An empty value also covers an entry stored as "" after an empty or failed encryption.
        if(TextUtils.isEmpty(stringInSp)){
        	result = prefs.getString(key, null);
        }else{
        	try {
        		byte[] resultByte = ConcealUtil.decrypt(stringInSp);
        		// A failed decryption yields null, so result stays null instead of an exception
        		// being thrown.
        		if(resultByte != null && resultByte.length > 0){
        			result = new String(resultByte);
        		}
			} catch (Exception e) {
				// Any exception here is logged together with the key, and null is returned.
				AppLogger.log("SharePreferenceUtil", e.toString() + " key:" + key);
			}
        }
        return result;
    }

    /**
     * 读取一个字符串
     * @return 如果查找不到返回defaultStr
     */
    public String getStringOrDefault(String key, String defaultStr) {
        String stringInSp = prefs.getString(ConcealUtil.encodeText(key), null);
        // The default comes back both when nothing is stored and when decryption fails.
        String result = defaultStr;
        if(TextUtils.isEmpty(stringInSp)){
        	result = prefs.getString(key, defaultStr);
        }else{
        	try {
        		byte[] resultByte = ConcealUtil.decrypt(stringInSp);
        		if(resultByte != null && resultByte.length > 0){
        			result = new String(resultByte);
        		}
			} catch (Exception e) {
				AppLogger.log("SharePreferenceUtil", e.toString() + " key:" + key);
			}
        }
        return result;
    }
    
    /**
     * 保存一个整型值
     */
    public boolean saveInt(String key, int value) {
    	EncryptedEditor editor = new EncryptedEditor(prefs);
    	editor.putInt(key, value);
    	return editor.commit();
    }
    
    /**
     * 读取一个整型值
     * @return 如果查找不到返回0
     */
    public int getInt(String key) {
		int result = 0;
		String stringInSp = prefs.getString(ConcealUtil.encodeText(key), null);

		if (TextUtils.isEmpty(stringInSp)) {
			// If the plain key holds a value that is not an int, SharedPreferences itself throws
			// ClassCastException.
			result = prefs.getInt(key, result);
		} else {
			try {
				byte[] resultByte = ConcealUtil.decrypt(stringInSp);
				if (resultByte != null && resultByte.length > 0) {
					// For example, a stored 42 decrypts to "42" and parses to 42; text that is not
					// a decimal int fails to parse.
					result = Integer.parseInt(new String(resultByte));
				}
			} catch (NumberFormatException e) {
				// A parse failure surfaces as ClassCastException, the same exception
				// SharedPreferences throws for a wrong stored type.
				throw new ClassCastException(e.getMessage());
			}
		}
		return result;
	}
    
    /**
     * 保存浮点型数据
     */
    public boolean saveFloat(String key, float value) {
    	EncryptedEditor editor = new EncryptedEditor(prefs);
        editor.putFloat(key, value);
        return editor.commit();
    }
    
    /**
     * 读取一个浮点值
     * @return 如果查找不到返回0.0f
     */
    public float getFloat(String key) {
		float result = 0.0f;
		String stringInSp = prefs.getString(ConcealUtil.encodeText(key), null);

		if (TextUtils.isEmpty(stringInSp)) {
			result = prefs.getFloat(key, result);
		} else {
			try {
				byte[] resultByte = ConcealUtil.decrypt(stringInSp);
				if (resultByte != null && resultByte.length > 0) {
					// Float.toString on write and parseFloat here round-trip the value, e.g. 1.5f
					// becomes "1.5" and then 1.5f again.
					result = Float.parseFloat(new String(resultByte));
				}
			} catch (NumberFormatException e) {
				throw new ClassCastException(e.getMessage());
			}
		}
		return result;
	}
    
    /**
     * 保存一个长正整数
     */
    public boolean saveLong(String key, long value) {
        EncryptedEditor editor = new EncryptedEditor(prefs);
        editor.putLong(key, value);
        return editor.commit();
    }

    /**
     * 读取一个长正整数
     * @return 如果查找不到返回0L
     */
    public long getLong(String key) {
		long result = 0L;
		String stringInSp = prefs.getString(ConcealUtil.encodeText(key), null);

		if (TextUtils.isEmpty(stringInSp)) {
			result = prefs.getLong(key, result);
		} else {
			try {
				byte[] resultByte = ConcealUtil.decrypt(stringInSp);
				if (resultByte != null && resultByte.length > 0) {
					result = Long.parseLong(new String(resultByte));
				}
			} catch (NumberFormatException e) {
				throw new ClassCastException(e.getMessage());
			}
		}
		return result;
	}
    
    /**
     * 读取一个整型值
     * @return 如果查找不到返回defaultValue
     */
    public int getIntOrDefault(String key, int defaultValue) {
		// The default is kept when nothing is stored or when decryption fails, but an unparsable
		// value throws ClassCastException.
		int result = defaultValue;
		String stringInSp = prefs.getString(ConcealUtil.encodeText(key), null);

		if (TextUtils.isEmpty(stringInSp)) {
			result = prefs.getInt(key, result);
		} else {
			try {
				byte[] resultByte = ConcealUtil.decrypt(stringInSp);
				if (resultByte != null && resultByte.length > 0) {
					result = Integer.parseInt(new String(resultByte));
				}
			} catch (NumberFormatException e) {
				throw new ClassCastException(e.getMessage());
			}
		}

		return result;
	}
    
    /**
     * 保存一个boolean值
     */
    public boolean saveBoolean(String key, boolean value){
    	EncryptedEditor editor = new EncryptedEditor(prefs);
    	editor.putBoolean(key, value);
    	return editor.commit();
    }
    
	/**
	 * 读取一个boolean值
	 * @return 如果查找不到返回false
	 */
	public boolean getBoolean(String key) {
		return getBooleanOrDefault(key, false);
	}

    /**
     * 读取一个boolean值
     * @return 如果查找不到返回defaultValue
     */
    public boolean getBooleanOrDefault(String key, boolean defaultValue) {
        boolean result = defaultValue;
        String stringInSp = prefs.getString(ConcealUtil.encodeText(key), null);

        if (TextUtils.isEmpty(stringInSp)) {
        	result = prefs.getBoolean(key, result);
        } else {
        	try {
        		byte[] resultByte = ConcealUtil.decrypt(stringInSp);
        		if(resultByte != null && resultByte.length > 0){
        			// Any decrypted text other than "true", ignoring case, gives false.
        			result = Boolean.parseBoolean(new String(resultByte));
        		}
			} catch (NumberFormatException e) {
				throw new ClassCastException(e.getMessage());
			}
        }

        return result;
    }

    /**
     * 移除一个相应的键值对
     * @return 如果移除成功返回true，否则返回false
     */
    public boolean remove(String key) {
    	EncryptedEditor editor = new EncryptedEditor(prefs);
        // Both the encoded and the plain key are removed, so the entry is gone whichever way it
        // was written.
        editor.remove(key);
        return editor.commit();
    }
    
    /**
     * 清除全部键值对
     */
    public boolean clear() {
    	EncryptedEditor editor = new EncryptedEditor(prefs);
    	// This empties the whole preferences file, not only the entries written through this
    	// class.
    	editor.clear();
    	return editor.commit();
    }
}
