package com.garsadex.pocket.IM.activity.componfragment;

import android.widget.GridLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * 聊天页的表情面板：多一个“发送”键（选中值"send"）
 */
public class ChatExpressionFragment extends AllExpressionFragment {

	public static final String SEND = "send";

	@Override
	protected void addExtraItems(GridLayout grid) {
		TextView send = item(getString(R.string.im_expression_send), SEND);
		send.setTextSize(16);
		grid.addView(send);
	}
}
