/*
 * Lists chat records handed over by SearchResultsLauncher. onCreate takes the records and keyword
 * once, then builds a vertical RecyclerView whose inline adapter reads them. View types depend on
 * whether a record belongs to an IM group, holders come from SearchViewHelper for the IM category,
 * and each row is bound with the keyword and the activity's imageWorker.
 */
package com.garsadex.pocket.search.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.common.RecyclerHelper;
import com.garsadex.pocket.search.SearchResultsLauncher;
import com.garsadex.pocket.search.category.SearchCategory;
import com.garsadex.pocket.search.viewholders.SearchImViewHolder;
import com.garsadex.pocket.search.viewholders.SearchViewHelper;
import com.garsadex.pocket.search.vo.SearchImLineVo;
import com.garsadex.pocket.roster.pojo.GroupType;
import com.garsadex.pocket.ui.common.TitleBar;

import java.util.List;

/**
 * 一个会话中命中关键字的各条聊天记录(由 SearchResultsLauncher.openSearchResults 打开), 点一条进入聊天并定位。
 */
public class SearchImRecordsActivity extends BaseImageCacheActivity {

	private List<SearchImLineVo> records;
	private String keyword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_records);
		// takeRecords and takeKeyword clear what they return, so an onCreate that runs again gets
		// an empty list and an empty keyword.
		records = SearchResultsLauncher.takeRecords();
		keyword = SearchResultsLauncher.takeKeyword();
		TitleBar.createTitleWithListener(this, R.string.search_records_title, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the left title button closes the screen.
				if (v.getId() == R.id.view_title_left) {
					finish();
				}
			}
		});
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		RecyclerHelper.setLinearLayoutManager(recyclerView, LinearLayoutManager.VERTICAL);
		recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return SearchViewHelper.createViewHolder(parent, SearchCategory.IM, viewType);
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				((SearchImViewHolder) holder).bindWithWorkers(records.get(position), keyword, imageWorker, imageWorker);
			}

			@Override
			public int getItemViewType(int position) {
				SearchImLineVo vo = records.get(position);
				// Passes false when the record has no group or its group type is not IM_GROUP.
				return SearchViewHelper.getViewType(SearchCategory.IM, vo.group != null && vo.group.type == GroupType.IM_GROUP);
			}

			@Override
			public int getItemCount() {
				return records.size();
			}
		});
	}
}
