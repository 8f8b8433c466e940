/*
 * Chat-page emoji panel that adds a send key after the items the parent panel builds; the key can
 * be shown or hidden either before or after the grid exists.
 */
package com.garsadex.pocket.IM.activity.componfragment;

import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * 聊天页的表情面板：多一个“发送”键（选中值"send"），宿主可隐藏它
 */
public class ChatExpressionFragment extends AllExpressionFragment {

	public static final String SEND = "send";

	private boolean sendVisible = true;
	private TextView send;

	/** 显示或隐藏“发送”键；可在面板显示前调用 */
	public void setSendVisible(boolean visible) {
		// The flag is stored so that addExtraItems applies it when the key is created later.
		sendVisible = visible;
		if (send != null) {
			send.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void addExtraItems(GridLayout grid) {
		send = item(getString(R.string.im_expression_send), SEND);
		send.setTextSize(16);
		send.setVisibility(sendVisible ? View.VISIBLE : View.GONE);
		grid.addView(send);
	}
}
