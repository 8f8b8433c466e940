/*
 * Holds a section header view and its title text.
 */
package com.garsadex.pocket.common;

import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * 列表里的分组标题（header_sticky_section 布局）：标题文字在 txt_header 里。
 */
public class SectionHolder {

	public final View sectionView;
	public final TextView headerText;

	public SectionHolder(View sectionView) {
		this.sectionView = sectionView;
		// A null section view leaves headerText null, so setText then does nothing.
		this.headerText = sectionView == null ? null : (TextView) sectionView.findViewById(R.id.txt_header);
	}

	public void setText(int resId) {
		if (headerText != null) {
			headerText.setText(resId);
		}
	}
}
