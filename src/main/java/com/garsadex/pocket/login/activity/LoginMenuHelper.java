/*
 * Shows a one-item ListDialog titled from login_menu_title. Clicking the item resets the network
 * cache through ConnectionConfig and confirms with a short toast.
 */
package com.garsadex.pocket.login.activity;

import android.app.Activity;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.ui.widget.ListDialog;

import java.util.Arrays;

/**
 * 登录方式设置菜单（关于页连点标题打开）：目前可把服务地址恢复为默认
 */
public class LoginMenuHelper {

	private final Activity activity;

	public LoginMenuHelper(Activity activity) {
		this.activity = activity;
	}

	public void showMenu() {
		ListDialog dialog = new ListDialog(activity, Arrays.asList(activity.getString(R.string.login_menu_reset_server)),
		        activity.getString(R.string.login_menu_title));
		dialog.setOnItemClickListener(new ListDialog.ItemClickListener() {

			@Override
			public void onItemClick(int position, String text) {
				// The list holds a single entry, so position and text are not checked.
				new ConnectionConfig().resetNetworkCache();
				Toast.makeText(activity, R.string.login_menu_reset_done, Toast.LENGTH_SHORT).show();
			}
		});
		dialog.show();
	}
}
