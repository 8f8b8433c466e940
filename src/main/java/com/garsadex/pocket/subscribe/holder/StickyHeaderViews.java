/*
 * Holds references to the views of the sticky section header, found once when the object is
 * constructed. The weekly and monthly sections each contain a txt_header view. Each header text is
 * therefore looked up inside its own section, because a lookup from the outer view would return
 * the same first match for both.
 */
package com.garsadex.pocket.subscribe.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;

public class StickyHeaderViews {
	public LinearLayout weeklySection;
	public LinearLayout monthlySection;
	public TextView weeklyHeader;
	public TextView monthlyHeader;
	public ImageView topLine;
	public TextView copyTime;
	public TextView copyPersonNumber;
	public ImageView sectionLine;

	public StickyHeaderViews(View view) {
		bindViews(view);
	}

	public void bindViews(View view) {
		// Both section ids must be present in the view, or the nested lookups below throw a
		// NullPointerException.
		weeklySection = (LinearLayout) view.findViewById(R.id.view_sticky_section_weekly);
		weeklyHeader = (TextView) weeklySection.findViewById(R.id.txt_header);
		monthlySection = (LinearLayout) view.findViewById(R.id.view_sticky_section_monthly);
		monthlyHeader = (TextView) monthlySection.findViewById(R.id.txt_header);
		topLine = (ImageView) view.findViewById(R.id.img_top_line);
		copyTime = (TextView) view.findViewById(R.id.txt_copy_time);
		copyPersonNumber = (TextView) view.findViewById(R.id.txt_copy_person_number);
		sectionLine = (ImageView) view.findViewById(R.id.img_section_line);
	}

}
