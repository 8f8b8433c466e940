/*
 * Keeps a fixed table linking subscription sids to public account sids, filled once in the static
 * block. It offers lookups in both directions plus opening the screen for a given subscription
 * sid. Lookups return -1 and log an error for a non-positive or unmapped sid.
 */
package com.garsadex.pocket.subscribe.model;

import android.app.Activity;

import com.garsadex.pocket.constants.SpecialIds;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.subscribe.SubscribeHelper;

import java.util.HashMap;
import java.util.HashSet;

/**
 * 订阅号以及它的公共账号SID
 */
public class SubscribeAccountHelper {

	/**
	 * 订阅号特有的SID
	 */
	public static HashSet<Long> subscribeSids = new HashSet<Long>();

	/**
	 * 订阅号 和 公共账号SID 对应表
	 */
	private static final HashMap<Long, Long> subscribeToPublicAccount = new HashMap<Long, Long>();

	static {
		// subscribeSids is public and mutable, and starts with the same eight sids that are the
		// keys of subscribeToPublicAccount.
		subscribeSids.add(1L);
		subscribeSids.add(2L);
		subscribeSids.add(3L);
		subscribeSids.add(5L);
		subscribeSids.add(6L);
		subscribeSids.add(7L);
		subscribeSids.add(8L);
		subscribeSids.add(10L);

		subscribeToPublicAccount.put(1L, SpecialIds.SECOND_SPECIAL_ID);
		subscribeToPublicAccount.put(2L, SpecialIds.THIRD_SPECIAL_ID);
		subscribeToPublicAccount.put(3L, SpecialIds.FIRST_SPECIAL_ID);
		subscribeToPublicAccount.put(5L, SpecialIds.FIFTH_SPECIAL_ID);
		subscribeToPublicAccount.put(6L, SpecialIds.SIXTH_SPECIAL_ID);
		subscribeToPublicAccount.put(7L, SpecialIds.SEVENTH_SPECIAL_ID);
		subscribeToPublicAccount.put(8L, 590800L);
		subscribeToPublicAccount.put(10L, 1055495L);

	}

	/**
	 * 是否是一个特殊的订阅号
	 * 
	 * @param sid
	 * @return
	 */
	public static boolean isSpecialSid(long sid) {
		// Answers from its own literals, not from subscribeSids: 4, 6, 8 and 9 give true, and for
		// example 3 gives false.
		return sid == 6 || sid == 8 || sid == 9
				|| sid == 4;
	}

	/**
	 * 打开此类订阅号 <br />
	 * 
	 * @param sid
	 */
	public static void openSubscribe(Activity currentActivity, long sid) {
		// Only 1, 2, 3, 5, 7 and 10 open a screen; any other sid, such as 6 or 8, returns without
		// doing anything.
		if (sid == 3) {
			SubscribeHelper.openCommunicationAssistant(currentActivity);
		} else if (sid == 1) {
			SubscribeHelper.openSystemNotice(currentActivity);
		} else if (sid == 2) {
			SubscribeHelper.openAppNotice(currentActivity);
		} else if (sid == 5) {
			SubscribeHelper.openWorkReport(currentActivity);
		} else if (sid == 7) {
			SubscribeHelper.openTask(currentActivity);
		} else if (sid == 10) {
			SubscribeHelper.openRevisit(currentActivity);
		}
	}

	/**
	 * 通过订阅号sid 来获取对应的 公共账号的sid
	 * 
	 * @param subSId
	 *            订阅号的sid
	 * @return
	 */
	public static long getPublicAccountSid(long subSId) {
		if (subSId <= 0) {
			AppLogger.log("error", "error: subSId = " + subSId);
			return -1;
		}
		// For example 8 gives 590800, while 4, which has no entry, gives -1.
		Long sid = subscribeToPublicAccount.get(subSId);
		if (sid == null) {
			AppLogger.log("error", "error: subSId = " + subSId + " 没有找到相应的公共账号");
			return -1;
		}
		return sid;
	}

	/**
	 * 通过公共账号sid 来获取对应的 订阅号 的sid
	 * 
	 * @param publicAccountSid
	 *            公共账号的sid
	 * @return
	 */
	public static long getSubscribeSid(long publicAccountSid) {
		if (publicAccountSid > 0) {
			// Linear scan over the keys, where the Long from get is unboxed for the comparison; if
			// several keys map to the same value, HashMap iteration order decides which key is
			// returned.
			for (long sid : subscribeToPublicAccount.keySet()) {
				if (subscribeToPublicAccount.get(sid) == publicAccountSid) {
					return sid;
				}
			}
		} else {
			AppLogger.log("error", "error: publicAccountSid = " + publicAccountSid);
			return -1;
		}
		AppLogger.log("error", "error: publicAccountSid = " + publicAccountSid + " 没有找到相应的订阅号");
		return -1;
	}
}
