/*
 * Static helpers shared by local queries: a filter that keeps only rows with a local id, a LIKE
 * shortcut, a check for sends that have run past a five-minute limit measured on server time, and
 * Gson conversion of attachment lists to and from a JSON column.
 */
package com.garsadex.pocket.common.dao;

import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地查询的公共条件，以及附件列表与 JSON 列之间的转换。
 */
public class WhereHelper {

	/** 发送中的记录超过这么久还没有结果，就算发送失败 */
	private static final long SEND_TIMEOUT = 5 * 60 * 1000L;

	/**
	 * 默认条件：只取本地已入库（有本地 id）的记录。where 里已有完整的条件时用 AND 接在后面，
	 * 否则作为第一个条件（之后由调用方用 and() 接上其它条件）。
	 */
	public static void applyDefaultFilter(Where<?, ?> where) throws SQLException {
		boolean hasClause;
		// getStatement throws IllegalStateException when the Where is empty or ends with a pending
		// operator, so it works as a probe for whether an AND is needed.
		try {
			where.getStatement();
			hasClause = true;
		} catch (IllegalStateException e) {
			// 还没有条件，或者前面的 and() 正等着右边的条件
			hasClause = false;
		}
		if (hasClause) {
			where.and();
		}
		where.isNotNull("id");
	}

	/**
	 * 列 column 匹配 LIKE 模式（如 "%li%"）。
	 */
	public static void addLike(Where<?, ?> where, String column, String pattern) throws SQLException {
		where.like(column, pattern);
	}

	/**
	 * 发送中、且创建已超过发送超时的记录。
	 */
	public static boolean isStale(SendStatus status, long createdTime) {
		// For example, a SENDING row created 300001 ms before the current server time is stale; at
		// exactly 300000 ms it is not.
		return status == SendStatus.SENDING && ServerClock.getServerTime() - createdTime > SEND_TIMEOUT;
	}

	public static String toJsonAttachments(List<Attachment> attachments) {
		// Null becomes an empty list, so the column holds [] instead of null.
		return new Gson().toJson(attachments == null ? new ArrayList<Attachment>() : attachments);
	}

	/**
	 * JSON 列还原成附件列表；空或格式不对时为空列表。
	 */
	public static List<Attachment> parseAttachments(String json) {
		List<Attachment> list = null;
		if (json != null && json.length() > 0) {
			try {
				list = new Gson().fromJson(json, new TypeToken<List<Attachment>>() {
				}.getType());
			} catch (JsonSyntaxException e) {
				list = null;
			}
		}
		// Also covers the JSON literal null, which Gson parses to null.
		return list == null ? new ArrayList<Attachment>() : list;
	}
}
