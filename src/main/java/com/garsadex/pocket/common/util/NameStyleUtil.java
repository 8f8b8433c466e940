/*
 * Styles a name view as an administrator's: bold default typeface and the admin_name color read
 * from the context's Resources.
 */
package com.garsadex.pocket.common.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * 管理员名字的显示样式：加粗、管理员色。
 */
public class NameStyleUtil {

	public static void applyAdminStyle(Context context, TextView nameView) {
		nameView.setTypeface(Typeface.DEFAULT_BOLD);
		nameView.setTextColor(context.getResources().getColor(R.color.admin_name));
	}
}
