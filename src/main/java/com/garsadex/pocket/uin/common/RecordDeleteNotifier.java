package com.garsadex.pocket.uin.common;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Tells the open screens that a record was deleted, by a local broadcast carrying its type
 * ("legwrk", ...) and server id, so lists can drop the row.
 */
public class RecordDeleteNotifier {

	public static final String ACTION_RECORD_DELETED = "com.garsadex.pocket.action.RECORD_DELETED";
	public static final String EXTRA_TYPE = "record_type";
	public static final String EXTRA_SERVER_ID = "record_server_id";

	public static void notifyDeleted(Context context, String type, long serverId) {
		Intent intent = new Intent(ACTION_RECORD_DELETED);
		intent.putExtra(EXTRA_TYPE, type);
		intent.putExtra(EXTRA_SERVER_ID, serverId);
		LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
	}
}
