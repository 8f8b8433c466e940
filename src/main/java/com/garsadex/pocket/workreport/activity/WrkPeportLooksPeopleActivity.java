/*
 * Shows the names of people who viewed a report. Each id in the looks_people_ids extra is looked
 * up through ContactService, and the names are listed in a simple list that reuses the report-list
 * layout. Its empty-report text is shown when no name is found.
 */
package com.garsadex.pocket.workreport.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseUmengStatisActivity;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.ui.common.TitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 看过一份报告（serverid）的人（looks_people_ids），名字取自本地通讯录。
 */
public class WrkPeportLooksPeopleActivity extends BaseUmengStatisActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wrkreport_list);
		TitleBar.createTitleWithListener(this, R.string.wrk_report_looks_people, this, ImageButton.class,
				R.drawable.new_back_btn);
		// A missing extra gives an empty list; ids with no contact or no name are skipped, so the
		// list can be shorter than the ids.
		long[] ids = getIntent().getLongArrayExtra("looks_people_ids");
		List<String> names = new ArrayList<String>();
		if (ids != null) {
			for (long id : ids) {
				Contact c = ContactService.getContact(id);
				if (c != null && c.name != null) {
					names.add(c.name);
				}
			}
		}
		ListView list = (ListView) findViewById(R.id.lv_reports);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		// The layout's empty-report text serves as the empty state for the name list.
		findViewById(R.id.tv_no_report).setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.view_title_left) {
			finish();
		}
	}
}
