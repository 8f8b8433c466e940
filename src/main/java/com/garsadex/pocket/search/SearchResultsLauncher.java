/*
 * Starts search screens. open launches the main search, narrowed by a category-name extra when a
 * category is given. openSearchResults passes its records and keyword through static fields rather
 * than the intent. The records screen reads them with the take methods, and each take hands a
 * value over once and then clears it.
 */
package com.garsadex.pocket.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garsadex.pocket.search.activity.SearchImRecordsActivity;
import com.garsadex.pocket.search.activity.SearchMainActivity;
import com.garsadex.pocket.search.category.SearchCategory;
import com.garsadex.pocket.search.vo.SearchImLineVo;
import com.garsadex.pocket.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开搜索界面: 指定分类的全局搜索, 或一个会话中命中的各条聊天记录。
 */
public class SearchResultsLauncher {

	private static List<SearchImLineVo> pendingRecords;
	private static String pendingKeyword;

	/** 打开只搜 category 的全局搜索 */
	public static void open(Activity activity, SearchCategory category) {
		Intent intent = new Intent(activity, SearchMainActivity.class);
		if (category != null) {
			intent.putExtra("target_search", category.name());
		}
		activity.startActivity(intent);
		AndroidUtils.applyEnterAnimation(activity);
	}

	/** 列出一个会话中命中的聊天记录(同一进程内交给记录界面) */
	public static void openSearchResults(Context context, ArrayList<SearchImLineVo> records, String keyword) {
		// Uses the class lock, the same one the static synchronized take methods hold.
		synchronized (SearchResultsLauncher.class) {
			pendingRecords = records;
			pendingKeyword = keyword;
		}
		Intent intent = new Intent(context, SearchImRecordsActivity.class);
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** 记录界面取走交给它的记录; 没有时为空列表 */
	public static synchronized List<SearchImLineVo> takeRecords() {
		List<SearchImLineVo> records = pendingRecords == null ? new ArrayList<SearchImLineVo>() : pendingRecords;
		// Cleared so that a second take gets an empty list rather than the same records.
		pendingRecords = null;
		return records;
	}

	public static synchronized String takeKeyword() {
		String keyword = pendingKeyword == null ? "" : pendingKeyword;
		pendingKeyword = null;
		return keyword;
	}
}
