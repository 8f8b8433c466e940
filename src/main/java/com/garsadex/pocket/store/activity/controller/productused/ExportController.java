/*
 * Keeps an export product's staff list in step with the server and with the in-use list. start
 * fetches the saved ids; handleIntent builds ids from the app-wide chosen groups or contact
 * selection and saves them. Both paths end in showStaffs, which turns the ids into Contact objects
 * and, on the UI thread, stores them as the value of the row whose function type is productType
 * before refreshing the list. An id list holding only 1 means all members and is shown as a single
 * Contact with serverId 1.
 */
package com.garsadex.pocket.store.activity.controller.productused;

import android.content.Intent;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.store.activity.ProductInUseListActivity;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.store.entity.ProductType;
import com.garsadex.pocket.store.entity.ServerItemInfo;
import com.garsadex.pocket.store.service.StoreService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 导出类产品的导出人员：start 从服务端取出，选人界面返回（handleIntent）后保存到服务端。
 * 结果作为 List&lt;Contact&gt; 放进该产品行的 value；只有 serverId 为 1 的一项表示全体员工
 */
public class ExportController {

	private static final String TAG = "ExportController";
	/** 表示全体员工的 id */
	private static final long ALL_MEMBERS = 1L;

	private final ProductInUseListActivity activity;
	private final ProductType productType;
	/**
	 * Sent with every fetch and save to tell the server which export's staff list is meant.
	 */
	private final int exportType;

	public ExportController(ProductInUseListActivity activity, ProductType productType, int exportType) {
		this.activity = activity;
		this.productType = productType;
		this.exportType = exportType;
	}

	public void start() {
		StoreService.fetchExportStaffs(exportType, new StoreCallback<List<Long>>() {
			@Override
			public void onSuccess(List<Long> ids) {
				showStaffs(ids);
			}

			@Override
			public void onError(int errorCode, String message) {
				AppLogger.log(TAG, "fetchExportStaffs failed: " + errorCode + " " + message);
			}
		});
	}

	/**
	 * 选人界面的结果：选了全体员工分组时为全体，否则为所选员工
	 */
	public void handleIntent(Intent intent) {
		final List<Long> ids = new ArrayList<Long>();
		MoaApplication app = MoaApplication.getInstance();
		// Any chosen group takes priority over individual contacts, and then only the all-members
		// id is saved.
		if (app.getChosenGroups() != null && !app.getChosenGroups().isEmpty()) {
			ids.add(ALL_MEMBERS);
		} else if (app.getContactSelection() != null) {
			for (Contact c : app.getContactSelection().getSelectedContacts()) {
				ids.add(c.serverId);
			}
		}
		// With no groups and no selection an empty list is saved, and the row then shows no
		// contacts.
		StoreService.saveExportStaffs(exportType, ids, new StoreCallback<Boolean>() {
			@Override
			public void onSuccess(Boolean saved) {
				// The row is updated from the ids just sent, not re-read from the server.
				showStaffs(ids);
			}

			@Override
			public void onError(int errorCode, String message) {
				AppLogger.log(TAG, "saveExportStaffs failed: " + errorCode + " " + message);
			}
		});
	}

	private void showStaffs(List<Long> ids) {
		final List<Contact> contacts = new ArrayList<Contact>();
		// ids.get(0) == ALL_MEMBERS unboxes the Long and compares by value, so [1] matches while
		// [1, 5] goes to the lookup below.
		if (ids != null && ids.size() == 1 && ids.get(0) == ALL_MEMBERS) {
			Contact all = new Contact();
			all.serverId = ALL_MEMBERS;
			contacts.add(all);
		} else if (ids != null && !ids.isEmpty()) {
			// The set drops duplicate ids, and only the contacts the lookup returns are shown.
			List<Contact> found = ContactService.getContacts(new HashSet<Long>(ids));
			if (found != null) {
				contacts.addAll(found);
			}
		}
		// The contact lookup runs on the calling thread; only the row update moves to the UI
		// thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A result that arrives while the page is finishing or already destroyed is
				// dropped.
				if (activity.isFinishing() || activity.isActivityDestroyed()) {
					return;
				}
				ServerItemInfo info = activity.findItemByFunctionType(productType);
				// If no row of productType exists, the contacts are discarded.
				if (info != null) {
					info.value = contacts;
					activity.notifyDataChanged();
				}
			}
		});
	}
}
