/*
 * Links the contact chooser with the server's list of staff allowed to export. Loading fetches the
 * saved ids through StoreService; saving collects ids from the chooser's current selection and
 * sends them. In both cases the ids are turned into Contact objects on the request thread, and the
 * caller's callback is then posted to the activity's UI thread. A single id equal to ALL_MEMBERS
 * stands for everyone and becomes a placeholder contact.
 */
package com.garsadex.pocket.store.util;

import android.app.Activity;
import android.content.Intent;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.roster.activity.chooser.fragments.ChooserHelper;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.store.service.StoreService;

import java.util.ArrayList;
import java.util.List;

/**
 * 导出权限的员工（exportType：2 报销导出，3 任务导出）：读出保存的员工，保存通讯录选人界面选的员工。
 * 只有 id 1 一项表示全体员工。回调在主线程上。
 */
public class ContactSelectHelper {

	/** 全体员工 */
	public static final long ALL_MEMBERS = 1;

	public interface ContactsSelectCallback {
		/** listId 为员工名单的标识；失败时 contacts 为 null */
		void onContactsSelected(long listId, List<Contact> contacts);
	}

	public interface ContactsResultCallback {
		/** 保存成功后回调选中的员工 id 与员工；失败时两者都为 null */
		void onResult(List<Long> ids, List<Contact> contacts);
	}

	/**
	 * 读出保存的员工
	 */
	public static void loadSelectedContacts(final Activity activity, final int exportType, final ContactsSelectCallback callback) {
		StoreService.fetchExportStaffs(exportType, new StoreCallback<List<Long>>() {
			@Override
			public void onSuccess(final List<Long> ids) {
				// Contacts are looked up here, off the UI thread, before the callback is posted.
				final List<Contact> contacts = toContacts(ids);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The exportType is what arrives as listId.
						callback.onContactsSelected(exportType, contacts);
					}
				});
			}

			@Override
			public void onError(int errorCode, String message) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Any load error reaches the caller as a null contact list with the same
						// listId.
						callback.onContactsSelected(exportType, null);
					}
				});
			}
		});
	}

	/**
	 * 保存选人界面选的员工（选了全体员工时只存 id 1）
	 */
	public static void handleSelectResult(Intent data, final Activity activity, long listId, int exportType,
			final ContactsResultCallback callback) {
		final List<Long> ids = new ArrayList<Long>();
		// When the chooser's all-member group is selected, individual selections are ignored and
		// only ALL_MEMBERS is saved.
		if (ChooserHelper.hasAllMemberGroup()) {
			ids.add(ALL_MEMBERS);
		} else {
			List<Contact> selected = MoaApplication.getInstance().getContactSelection().getSelectedContacts();
			if (selected != null) {
				for (Contact c : selected) {
					// Duplicates are dropped and first-seen order is kept; a null selection saves
					// an empty list.
					if (!ids.contains(c.serverId)) {
						ids.add(c.serverId);
					}
				}
			}
		}
		StoreService.saveExportStaffs(exportType, ids, new StoreCallback<Boolean>() {
			@Override
			public void onSuccess(Boolean ok) {
				// The ids reported back are the ones that were sent.
				final List<Contact> contacts = toContacts(ids);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onResult(ids, contacts);
					}
				});
			}

			@Override
			public void onError(int errorCode, String message) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Errors pass null for both values, so callers can tell them apart from an
						// empty saved list.
						callback.onResult(null, null);
					}
				});
			}
		});
	}

	/** 员工 id 换成通讯录里的员工；全体员工为一个 serverId 为 1 的占位员工，找不到的 id 略过 */
	private static List<Contact> toContacts(List<Long> ids) {
		List<Contact> contacts = new ArrayList<Contact>();
		if (ids != null) {
			for (Long id : ids) {
				if (id == null) {
					continue;
				}
				Contact c;
				// The comparison unboxes the Long, so any id of value 1 becomes the placeholder
				// contact, which has only serverId set.
				if (id == ALL_MEMBERS) {
					c = new Contact();
					c.serverId = ALL_MEMBERS;
				} else {
					c = ContactService.getContact(id);
				}
				// A null from ContactService.getContact drops that id, so the contact list can be
				// shorter than ids.
				if (c != null) {
					contacts.add(c);
				}
			}
		}
		return contacts;
	}
}
