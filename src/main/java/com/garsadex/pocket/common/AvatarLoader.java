/*
 * Decides whether a contact needs the fallback avatar and name, and applies them when it does.
 * Callers use the return value to skip normal avatar loading.
 */
package com.garsadex.pocket.common;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.roster.pojo.Contact;

/**
 * 头像显示的特殊情况：联系人本地没有或已删除时，显示默认头像和“未知联系人”/原名字，不再去加载头像。
 */
public class AvatarLoader {

	/**
	 * 联系人是特殊情况时处理好头像和名字并返回 true；普通联系人返回 false，由调用方正常加载。
	 */
	public static boolean applySpecialAvatar(ImageView avatar, TextView nameText, ImageLoader worker, Contact contact,
			long pid) {
		// Only contacts that are null or deleted get the fallback; all others return false
		// untouched.
		if (!isExcluded(contact)) {
			return false;
		}
		if (avatar != null) {
			avatar.setImageResource(R.drawable.default_avatar);
		}
		if (nameText != null) {
			// A deleted contact that still has a name keeps it; a null or nameless contact shows
			// the unknown-contact text.
			if (contact == null || TextUtils.isEmpty(contact.name)) {
				nameText.setText(R.string.unknown_contact);
			} else {
				nameText.setText(contact.name);
			}
		}
		return true;
	}

	/**
	 * 本地没有或已删除的联系人。
	 */
	public static boolean isExcluded(Contact contact) {
		return contact == null || contact.isDelete == IsDelete.YES;
	}

	/**
	 * 没有联系人或联系人没有名字。
	 */
	public static boolean isEmpty(Contact contact) {
		return contact == null || TextUtils.isEmpty(contact.name);
	}
}
