/*
 * Provides a horizontal comment bar that starts hidden. showInput sets the hint, shows the bar and
 * raises the keyboard. The send button checks the text, passes it to the listener, clears the
 * input and, if asked, hides the bar again. hideInput gives focus back to the keyboard root and
 * closes the soft keyboard. insertExpression edits at the cursor, and its "send" item goes through
 * the same button path.
 */
package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garsadex.natgas.R;
import com.garsadex.pocket.ui.widget.KeyBroadListenerFrameLayout;
import com.garsadex.pocket.utils.KeyboardUtils;

/**
 * 评论输入条：一个输入框和一个发送按钮。showInput 显示并弹出键盘，发送时把文字交给 OnSendChatListener。
 */
public class CommentWidget extends LinearLayout {

	public interface OnSendChatListener {
		void onSend(EditText edittext, String content);
	}

	private final EditText input;
	private final Button sendButton;
	private OnSendChatListener listener;
	private boolean hideWidgetAfterSend;
	private KeyBroadListenerFrameLayout keyboardRoot;

	public CommentWidget(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setVisibility(GONE);
		input = new EditText(context);
		// A width of 0 with weight 1 lets the input fill whatever width the send button leaves.
		addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		final Button send = new Button(context);
		sendButton = send;
		send.setText(R.string.send);
		addView(send, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = input.getText().toString();
				// Whitespace-only text, or no listener, drops the click and leaves the input
				// unchanged; the listener gets the untrimmed text.
				if (TextUtils.isEmpty(content.trim()) || listener == null) {
					return;
				}
				listener.onSend(input, content);
				// The input is cleared only after the listener returns, so the listener can still
				// read the EditText it is passed.
				input.setText("");
				if (hideWidgetAfterSend) {
					hideInput();
				}
			}
		});
	}

	public void setOnSendChatLisenter(OnSendChatListener listener) {
		this.listener = listener;
	}

	public void setHideWidgetAfterSend(boolean hide) {
		this.hideWidgetAfterSend = hide;
	}

	/** 键盘所在的根布局：收起输入条时让它取回焦点 */
	public void setKeyBroadRootLayout(KeyBroadListenerFrameLayout root) {
		this.keyboardRoot = root;
	}

	public void showInput(String hint) {
		input.setHint(hint);
		setVisibility(VISIBLE);
		KeyboardUtils.showKeyboard(getContext(), input);
	}

	public void hideInput() {
		setVisibility(GONE);
		if (keyboardRoot != null) {
			// Focus moves to the root before the keyboard closes, so the hidden input does not
			// keep focus.
			keyboardRoot.requestFocus();
		}
		android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
		}
	}

	public boolean isInputShowing() {
		return getVisibility() == VISIBLE;
	}

	/** 表情面板选中的项：del 删去光标前一个字，send 发送，其余（表情名）在光标处插入"[e]名字[/e]" */
	public void insertExpression(String item) {
		Editable text = input.getText();
		// getSelectionStart is -1 when there is no cursor. Clamping it to 0 makes inserts go at
		// the start and makes "del" do nothing.
		int start = Math.max(input.getSelectionStart(), 0);
		if ("del".equals(item)) {
			if (start > 0) {
				text.delete(start - 1, start);
			}
		} else if ("send".equals(item)) {
			// Clicking the button reuses its handler, so the empty check and the clearing also
			// apply here.
			sendButton.performClick();
		} else {
			// For example, "smile" inserts "[e]smile[/e]" at the cursor.
			text.insert(start, "[e]" + item + "[/e]");
		}
	}
}
