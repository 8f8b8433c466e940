/*
 * Keeps the list of birthday blessing texts for a settings screen and reports each change through
 * Callback. load replaces the in-memory cache with the server's list. The select, add, edit and
 * delete methods change that cache locally and mark it as changed. save sends a copy to the server
 * and clears the mark on success. Server replies are posted to the main thread, while local edits
 * call back at once on the caller's thread. getCacheJson and restoreCache carry the cache across
 * screen recreation.
 */
package com.garsadex.pocket.storefunction.birthdaybless;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.storefunction.birthdaybless.vo.BirthdayBlessVo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 生日祝福语的设置：载入、选用一条、添加、编辑、删除、保存。
 * 结果都在主线程上通过 Callback 告诉界面。
 */
public class BlessSettingController {

	private static final String TAG = "BlessSettingController";

	public interface Callback {
		/** type 大于 0 时显示进度（值为提示文字的资源），否则只隐藏内容 */
		void onLoading(int type);

		void onLoaded(List<BirthdayBlessVo> data);

		void onEmpty();

		void onLoadFailed(int errorCode);

		/** 请求退出；changed 为有未保存的修改 */
		void onExitRequested(boolean changed);

		void onItemsChanged(List<BirthdayBlessVo> list);

		void onItemsRemoved(List<Integer> removed);

		void onSaved();

		void onSaveFailed(int errorCode);

		boolean isAlive();

		/** 保存时一条祝福语也没选 */
		void onNoneSelected();
	}

	/**
	 * Gson serialises this object, so its fields make up the saved-state format.
	 */
	private static class Cache {
		List<BirthdayBlessVo> items = new ArrayList<BirthdayBlessVo>();
		boolean changed;
	}

	private final Callback callback;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Cache cache = new Cache();

	public BlessSettingController(Callback callback) {
		this.callback = callback;
	}

	public void load(Context context) {
		callback.onLoading(0);
		StoreService.fetchBlessTemplates(new StoreCallback<List<BirthdayBlessVo>>() {
			@Override
			public void onSuccess(final List<BirthdayBlessVo> data) {
				post(new Runnable() {
					@Override
					public void run() {
						// A fresh cache drops local edits and the changed mark; a null reply
						// counts as an empty list.
						cache = new Cache();
						if (data != null) {
							cache.items.addAll(data);
						}
						if (cache.items.isEmpty()) {
							callback.onEmpty();
						} else {
							// List callbacks get copies of the list, but the items inside are the
							// same objects.
							callback.onLoaded(new ArrayList<BirthdayBlessVo>(cache.items));
						}
					}
				});
			}

			@Override
			public void onError(final int errorCode, String message) {
				post(new Runnable() {
					@Override
					public void run() {
						callback.onLoadFailed(errorCode);
					}
				});
			}
		});
	}

	/**
	 * 选用第 position 条（只能选用一条）
	 */
	public void selectItem(int position) {
		if (position < 0 || position >= cache.items.size()) {
			return;
		}
		for (int i = 0; i < cache.items.size(); i++) {
			// Exactly one item ends up selected. For example, with three items and position 1,
			// only the middle one is valid.
			cache.items.get(i).getState().isvalid = i == position;
		}
		cache.changed = true;
		callback.onItemsChanged(new ArrayList<BirthdayBlessVo>(cache.items));
	}

	/**
	 * 添加一条自己的祝福语；内容为空时不添加
	 */
	public void addBless(String content) {
		if (content == null || content.trim().length() == 0) {
			return;
		}
		// An item added to an empty list is selected at once, so save will accept it. Later
		// additions start unselected, and every added item is editable.
		cache.items.add(new BirthdayBlessVo(content, cache.items.isEmpty(), true));
		cache.changed = true;
		callback.onItemsChanged(new ArrayList<BirthdayBlessVo>(cache.items));
	}

	/**
	 * 修改第 position 条；位置无效、内容为空或不可编辑时不改
	 */
	public void editBless(int position, String content) {
		if (position < 0 || position >= cache.items.size() || content == null || content.trim().length() == 0) {
			return;
		}
		BirthdayBlessVo vo = cache.items.get(position);
		if (!vo.getState().isedit) {
			return;
		}
		vo.setContent(content);
		cache.changed = true;
		callback.onItemsChanged(new ArrayList<BirthdayBlessVo>(cache.items));
	}

	/**
	 * 删除第 position 条；删掉的是选用的一条时改为选用第一条
	 */
	public void deleteBless(int position) {
		if (position < 0 || position >= cache.items.size()) {
			return;
		}
		BirthdayBlessVo removed = cache.items.remove(position);
		// If the removed item was the selected one, the first remaining item becomes selected. For
		// example, deleting the selected position 0 of three moves the choice to the old position
		// 1. Deleting the only item leaves nothing selected, and save then reports onNoneSelected.
		if (removed.getState().isvalid && !cache.items.isEmpty()) {
			cache.items.get(0).getState().isvalid = true;
		}
		cache.changed = true;
		callback.onItemsRemoved(Collections.singletonList(position));
		// The whole list is reported again only when the selection moved, because the new first
		// item changed state.
		if (removed.getState().isvalid && !cache.items.isEmpty()) {
			callback.onItemsChanged(new ArrayList<BirthdayBlessVo>(cache.items));
		}
	}

	/**
	 * 保存祝福语；一条也没选时不保存
	 */
	public void save() {
		boolean selected = false;
		for (BirthdayBlessVo vo : cache.items) {
			if (vo.getState().isvalid) {
				selected = true;
			}
		}
		if (!selected) {
			callback.onNoneSelected();
			return;
		}
		callback.onLoading(0);
		// A copy of the list is sent, so later adds or deletes do not change what is being saved.
		StoreService.saveBlessTemplates(new ArrayList<BirthdayBlessVo>(cache.items), new StoreCallback<Boolean>() {
			@Override
			public void onSuccess(Boolean data) {
				post(new Runnable() {
					@Override
					public void run() {
						cache.changed = false;
						callback.onSaved();
					}
				});
			}

			@Override
			public void onError(final int errorCode, String message) {
				post(new Runnable() {
					@Override
					public void run() {
						callback.onSaveFailed(errorCode);
					}
				});
			}
		});
	}

	public void requestExit() {
		callback.onExitRequested(cache.changed);
	}

	/**
	 * 当前的列表与修改状态（界面回收时保存）
	 */
	public String getCacheJson() {
		// Returns null when nothing is loaded and nothing has changed, for example before load
		// finishes.
		return cache.items.isEmpty() && !cache.changed ? null : new Gson().toJson(cache);
	}

	public void restoreCache(String json) {
		if (json == null || json.length() == 0) {
			return;
		}
		try {
			Cache restored = new Gson().fromJson(json, new TypeToken<Cache>() {
			}.getType());
			// A bad or empty restore keeps the current cache; parse errors are logged instead of
			// thrown.
			if (restored != null && restored.items != null) {
				cache = restored;
				callback.onLoaded(new ArrayList<BirthdayBlessVo>(cache.items));
			}
		} catch (RuntimeException e) {
			AppLogger.error(TAG, e);
		}
	}

	private void post(final Runnable r) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The check runs on the main thread at delivery time, so a screen closed while the
				// request was in flight receives nothing.
				if (callback.isAlive()) {
					r.run();
				}
			}
		});
	}
}
