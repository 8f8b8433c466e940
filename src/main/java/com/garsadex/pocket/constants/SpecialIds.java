/*
 * Keeps fixed contact identifiers and the lookups built from them when the class loads: a list of
 * special ids, a two-way mapping between type ids 6 to 10 and server ids, and a default type list.
 * isSpecialId, isPrimaryType and isSecondaryType compare against literal values, not these
 * collections, so a new id has to be added in both places. Loading the class also calls
 * DensityUtils with the application's resources, so MoaApplication.getInstance() must be ready
 * before anything here is first touched.
 */
package com.garsadex.pocket.constants;

import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.utils.DensityUtils;
import com.garsadex.pocket.utils.crypto.AesUtils;
import com.garsadex.pocket.utils.crypto.EncodingUtils;
import com.garsadex.pocket.utils.crypto.HashUtils;

import java.util.ArrayList;

public class SpecialIds {

	public static long FIRST_SPECIAL_ID = 1204790;
	public static long SECOND_SPECIAL_ID = 1204792;
	public static long THIRD_SPECIAL_ID = 1204793;
	public static long FOURTH_SPECIAL_ID = 1442328;
	public static long FIFTH_SPECIAL_ID = 1913742;
	public static long NO_SPECIAL_ID = 0;
	public static long SIXTH_SPECIAL_ID = 2297988;
	public static long SEVENTH_SPECIAL_ID = 2297990;

	/** 魔法计算器（内置聊天对象，订阅号 8） */
	public static long MAGIC_CALCULATOR_SID = 590800;

	/** 魔法日历（内置聊天对象，订阅号 9） */
	public static long MAGIC_CALENDAR_SID = 645983;

	/**
	 * Filled in the static block with FIRST through FIFTH only; NO_SPECIAL_ID, SIXTH and SEVENTH
	 * are not added.
	 */
	public static ArrayList<Long> SPECIAL_IDS = new ArrayList<Long>();
	public static LongSparseArray<Long> ID_TO_SERVER_ID = null;
	public static LongSparseArray<Long> SERVER_ID_TO_ID = null;
	public static ArrayList<Long> DEFAULT_TYPE_IDS = null;

	static {
		SPECIAL_IDS.add(FIRST_SPECIAL_ID);
		SPECIAL_IDS.add(SECOND_SPECIAL_ID);
		SPECIAL_IDS.add(THIRD_SPECIAL_ID);
		SPECIAL_IDS.add(FOURTH_SPECIAL_ID);
		SPECIAL_IDS.add(FIFTH_SPECIAL_ID);

		// Type id to server id. For example, 8 maps to 590800, the same number as
		// MAGIC_CALCULATOR_SID.
		ID_TO_SERVER_ID = new LongSparseArray<Long>();
		ID_TO_SERVER_ID.put(8L, 590800L);
		ID_TO_SERVER_ID.put(9L, 645983L);
		ID_TO_SERVER_ID.put(10L, 1055495L);
		ID_TO_SERVER_ID.put(6L, SIXTH_SPECIAL_ID);
		ID_TO_SERVER_ID.put(7L, SEVENTH_SPECIAL_ID);

		// Inverse of ID_TO_SERVER_ID. Every pair must appear in both maps, e.g. 590800 maps back
		// to 8.
		SERVER_ID_TO_ID = new LongSparseArray<Long>();
		SERVER_ID_TO_ID.put(590800L, 8L);
		SERVER_ID_TO_ID.put(645983L, 9L);
		SERVER_ID_TO_ID.put(1055495L, 10L);
		SERVER_ID_TO_ID.put(SIXTH_SPECIAL_ID, 6L);
		SERVER_ID_TO_ID.put(SEVENTH_SPECIAL_ID, 7L);

		// Type ids 10, 6 and 7, which are the types isPrimaryType accepts minus 8.
		DEFAULT_TYPE_IDS = new ArrayList<Long>();
		DEFAULT_TYPE_IDS.add(10L);
		DEFAULT_TYPE_IDS.add(6L);
		DEFAULT_TYPE_IDS.add(7L);

	}

	/**
	 * Returns true only for a PUBLIC contact whose serverId is 645983, the same value as
	 * MAGIC_CALENDAR_SID; a null contact returns false.
	 */
	public static boolean isPublicContact(Contact contact) {
		if (contact != null) {
			if (PidType.PUBLIC == contact.pidType && 645983L == contact.serverId) {
				return true;
			}
		}
		return false;
	}

	public static String cachedValue;
	
	/**
	 * A non-empty cachedValue is returned at once. Only non-empty results are stored, so an empty
	 * result is worked out again on every call.
	 */
	public static String getCachedValue() {
		String value = "";
		if (!TextUtils.isEmpty(cachedValue)) {
			return cachedValue;
		}
		byte[] cacheBuf = EncodingUtils.decode(value);
		try {
			byte[] cacheBufDennc = AesUtils.decrypt(cacheBuf, getCacheKey());
			value = new String(cacheBufDennc);
			if (!TextUtils.isEmpty(value)) {
				cachedValue = value;
			}
			return value;
		} catch (Exception e) {
			AppLogger.log(value, Log.getStackTraceString(e));
			value = getCachedValue();
			if (!TextUtils.isEmpty(value)) {
				cachedValue = value;
			}
		}
		return value;
	}

	private static String getCacheKey() {
		return HashUtils.hash(String.valueOf(4));
	}

	/**
	 * Checks the same five server ids that are keys of SERVER_ID_TO_ID, written here as literals.
	 */
	public static boolean isSpecialId(long serverId) {
		if (serverId == 590800 || serverId == 645983 || serverId == 1055495 || serverId == SIXTH_SPECIAL_ID
				|| serverId == SEVENTH_SPECIAL_ID) {
			return true;
		}
		return false;
	}

	/**
	 * Accepts 8, 10, 6 and 7. Type 8 also passes isSecondaryType, so the two checks overlap.
	 */
	public static boolean isPrimaryType(long typeId) {
		if (typeId == 8L || typeId == 10L || typeId == 6L
				|| typeId == 7L) {
			return true;
		}
		return false;
	}

	/**
	 * Accepts 8 and 9, the two types whose server ids match MAGIC_CALCULATOR_SID and
	 * MAGIC_CALENDAR_SID.
	 */
	public static boolean isSecondaryType(long typeId) {
		if (typeId == 8L || typeId == 9L) {
			return true;
		}
		return false;
	}

	public static int PAGE_SIZE = 20;
	public static String LINE_BREAK = "\r\n";
	public static int MAX_IMAGE_WIDTH = 640;
	public static int MAX_IMAGE_HEIGHT = 640;
	/**
	 * Worked out once at class load: 20 dp converted to pixels for the device's density.
	 */
	public static float DEFAULT_ICON_SIZE = DensityUtils.dpToPx(MoaApplication.getInstance().getResources(), 20);

}
