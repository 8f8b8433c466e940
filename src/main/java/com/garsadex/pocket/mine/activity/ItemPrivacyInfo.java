/*
 * Builds one title/content row from a layout, sets its tag, optionally sends clicks to IClick, and
 * attaches the row to the parent. The setters keep the stored strings and the two text views in
 * step. Content with several parts goes through a two-slot value array, which refreshContent joins
 * into the displayed content.
 */
package com.garsadex.pocket.mine.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * 个人资料里的一行隐私信息：标题（privacyTxt）和内容（privacyContent）。
 * 行视图的 tag 是这一行的标识（字段的 key 或序号），点击时交给 IClick。
 * 多段内容（如紧急联系人的姓名和电话）用 setValue/getValue 按段存取，refreshContent 后拼成显示的内容。
 */
public class ItemPrivacyInfo {

	/** 行被点击 */
	public interface IClick {
		void clickCallback(View v);
	}

	private final View view;
	private final TextView titleView;
	private final TextView contentView;
	private String privacyTxt;
	private String privacyContent;
	/**
	 * Has exactly two slots, so getValue or setValue with an index other than 0 or 1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private final String[] values = new String[2];

	/**
	 * 用 layoutId 建一行（布局里有 privacy_title 和 privacy_content），加到 parent 里
	 */
	public ItemPrivacyInfo(Context context, ViewGroup parent, int layoutId, String privacyTxt, String privacyContent,
			Object tag, boolean clickable, final IClick click) {
		view = LayoutInflater.from(context).inflate(layoutId, parent, false);
		titleView = (TextView) view.findViewById(R.id.privacy_title);
		contentView = (TextView) view.findViewById(R.id.privacy_content);
		view.setTag(tag);
		setPrivacyTxt(privacyTxt);
		setPrivacyContent(privacyContent);
		// A row that is not clickable, or that has no IClick, gets no listener at all.
		if (clickable && click != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					click.clickCallback(v);
				}
			});
		}
		// With a null parent the view is inflated but not attached; getView hands it back for the
		// caller to add.
		if (parent != null) {
			parent.addView(view);
		}
	}

	public View getView() {
		return view;
	}

	public Object getTag() {
		return view.getTag();
	}

	public String getPrivacyTxt() {
		return privacyTxt;
	}

	public void setPrivacyTxt(String privacyTxt) {
		this.privacyTxt = privacyTxt;
		titleView.setText(privacyTxt);
	}

	public String getPrivacyContent() {
		return privacyContent;
	}

	public void setPrivacyContent(String privacyContent) {
		this.privacyContent = privacyContent;
		// Null content shows as empty text, while getPrivacyContent still returns null.
		contentView.setText(privacyContent == null ? "" : privacyContent);
	}

	/** 第 index 段内容 */
	public String getValue(int index) {
		return values[index];
	}

	public void setValue(int index, String value) {
		values[index] = value;
	}

	/** 把各段内容用空格连起来作为这一行的内容 */
	public void refreshContent() {
		StringBuilder sb = new StringBuilder();
		// Null and empty parts are skipped, and one space goes between the rest. For example,
		// {"Ann", "123"} gives "Ann 123" and {null, "123"} gives "123".
		for (String v : values) {
			if (!TextUtils.isEmpty(v)) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(v);
			}
		}
		setPrivacyContent(sb.toString());
	}
}
