/*
 * Lists field-visit records passed in as JSON on a single page with pull-to-refresh and load-more
 * disabled. initFromIntent parses the records, sets the title from a date extra and the first
 * record's contact, then reverses the list. onCreate builds the adapter on that same list, so the
 * adapter shows the reversed order. Tapping a row opens that record's detail.
 */
package com.garsadex.pocket.legwork.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.legwork.vo.LegworkVo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DateUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LegwrkMoreListActivity extends BaseLegWrkListActivity {
	private List<LegworkVo> legworkVos;

	private LegwrkMoreAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before the adapter is built, because it creates legworkVos and the adapter
		// is given that list.
		initFromIntent();

		adapter = new LegwrkMoreAdapter(this, legworkVos);
		adapter.setImageWorker(imageWorker);
		listView.setAdapter(adapter);
		refreshView.setPullLoadEnabled(false);
		refreshView.setPullRefreshEnabled(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position counts list header views, so they are subtracted: with one header,
				// tapping position 1 opens item 0.
				LegworkVo vo = legworkVos.get(position - listView.getHeaderViewsCount());
				IntentLauncher.LegworkNavigator.openLegworkDetail(LegwrkMoreListActivity.this, vo.serverId, 0L);
			}
		});

	}

	@Override
	public String getPageName() {
		return getString(R.string.umengpage_legwrk_more);
	}

	public void initFromIntent() {
		Intent intent = getIntent();
		String legvoStrings = intent.getStringExtra("datas");
		// The date is read from the title_str extra in milliseconds and is 0 when the extra is
		// missing.
		long time = intent.getLongExtra("title_str", 0);
		String titleStr = DateUtils.formatDate(time);
		titleBar.setCenterTitle(titleStr);

		Gson gson = new Gson();
		Type type = new TypeToken<List<LegworkVo>>() {
		}.getType();
		// A null or absent datas string yields null here, which is replaced by an empty list
		// below.
		legworkVos = gson.fromJson(legvoStrings, type);
		if (CollectionUtils.isNotEmpty(legworkVos)) {
			Contact c = legworkVos.get(0).contact;
			if (c != null) {
				String userName = c.getName();
				// When the first record has a contact, the date-only title is replaced by the
				// contact's name followed by the date.
				titleBar.setCenterTitle(userName + "(" + DateUtils.formatDate(time) + ")");
			}

		}

		if (legworkVos == null) {
			legworkVos = new ArrayList<LegworkVo>();
		}

		// If the list rejects in-place reversal, the failure is only logged and the parsed order
		// is kept.
		try {
			Collections.reverse(legworkVos);
		} catch (Exception ex) {
			AppLogger.info("LegwrkMoreListActivity", "reverse vos list unsupport." + ex.getStackTrace());
		}
	}

	@Override
	public void onLoadFinished() {
		super.onLoadFinished();
		titleBar.showRightView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_title_left:
			finish();
			break;

		default:
			break;
		}
	}

	private class LegwrkMoreAdapter extends BaseLegwrkListAdapter<LegworkVo> {

		public LegwrkMoreAdapter(Activity act, List<LegworkVo> list) {
			super(act, list);
		}

		@Override
		public int getItemType(int position) {
			return -1;
		}

		@Override
		public void onItemUpdated(LegworkVo v) {
		}

		@Override
		public void onClickCallback(int index) {
		}

		@Override
		public LegworkVo getDataItem(int i) {
			return dataList.get(i);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		adapter.notifyDataSetChanged();
	}

}
