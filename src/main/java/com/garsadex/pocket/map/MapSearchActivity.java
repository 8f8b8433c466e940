/*
 * Lets the user type a place name, searches AMap points of interest in the city passed in the
 * "city_name" extra, and returns the chosen place to the caller. Every text change and the
 * keyboard's search action run doSearch, which builds a new query and stores it in a field.
 * onPoiSearched keeps only results whose query equals that stored one, turns them into
 * SignSearchItem rows and gives the list to the adapter. Tapping a row finishes the screen with
 * RESULT_OK and a "location" extra of the form longitude,latitude,address.
 */
package com.garsadex.pocket.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.ui.common.TitleBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MapSearchActivity extends BaseFragmentActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, PoiSearch.OnPoiSearchListener {

	private EditText searchInput;
	private ListView listView;
	/** 取消按钮 */
	private Button cancelButton;
	/** 用户信息容器 */
	private View userContainer;
	private SearchResultAdapter adapter;
	/**
	 * Reused across searches: cleared for each accepted result and then handed to the adapter.
	 */
	private ArrayList<SignSearchItem> items = new ArrayList<SignSearchItem>();
	/** 查询条件 */
	private PoiSearch.Query query;
	private PoiResult poiResult;
	/**
	 * Stays empty unless the intent's city_name extra sets it; while it is empty, every search
	 * shows the location error toast instead of querying.
	 */
	private String cityName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getWindow() != null) {
			// The leading 00 alpha makes the window background fully transparent.
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00ededed")));
		}
		setContentView(R.layout.activity_search);

		initViews();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	private void initViews() {

		TitleBar.bindDefaultTitle(this).setTitleBackgroundColor(getResources().getColor(R.color.searchbar_background));

		listView = (ListView) findViewById(android.R.id.list);
		searchInput = (EditText) findViewById(R.id.edit_search_input);
		cancelButton = (Button) findViewById(R.id.btn_search_cancel);
		cancelButton.setTextColor(getResources().getColorStateList(R.color.selector_title_left_right_text_color));
		userContainer = findViewById(R.id.linear_user_container);
		userContainer.setVisibility(View.GONE);
		cancelButton.setOnClickListener(this);
		// 列表适配器
		adapter = new SearchResultAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		if (getIntent() != null) {
			String city = getIntent().getStringExtra("city_name");
			// A missing extra keeps the empty default.
			if (city != null) {
				cityName = city;
			}
		}
		// 输入框内容改变的监听
		searchInput.addTextChangedListener(new TextWatcher() {
			// 当输入框内容改变时的回调
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 触发搜索
				doSearch();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		// 点击键盘的搜索/完成按钮事件
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false lets the editor carry on with its default handling of the
				// action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					doSearch();
				}
				return false;
			}
		});

		// Shows the keyboard for the input after about one second; Timer runs the task on its own
		// background thread.
		new Timer().schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) searchInput.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(searchInput, 0);
			}
		}, 998);

	}

	private void doSearch() {
		String keyword = searchInput.getEditableText().toString();
		// An empty box sends no query and leaves the old list on screen.
		if (!TextUtils.isEmpty(keyword)) {
			if (TextUtils.isEmpty(cityName)) {
				Toast.makeText(this, R.string.sign_location_err, Toast.LENGTH_SHORT).show();
				return;
			}
			query = new PoiSearch.Query(keyword, "", cityName);// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
			// Only the first page, of up to 20 results, is requested.
			query.setPageSize(20);
			query.setPageNum(0);
			// 构造 PoiSearch 对象
			PoiSearch poiSearch = new PoiSearch(this, query);
			poiSearch.setOnPoiSearchListener(this);
			// The call returns at once; results arrive later in onPoiSearched.
			poiSearch.searchPOIAsyn();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Ignores taps on rows the adapter no longer holds.
		if (adapter == null || adapter.getItems() == null || position >= adapter.getItems().size()) {
			return;
		}
		String address = adapter.getItems().get(position).getAddress();
		// An empty address becomes two spaces so the returned string still has a third field; e.g.
		// 116.4 and 39.9 with no address give "116.4,39.9,  ".
		if (TextUtils.isEmpty(address)) {
			address = "  ";
		}
		String location = adapter.getItems().get(position).getLongitude() + ","
				+ adapter.getItems().get(position).getLatitude() + "," + address;
		Intent intent = new Intent();
		intent.putExtra("location", location);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search_cancel:
			finish();
		default:
			break;
		}
	}

	@Override
	public void onPoiItemDetailSearched(PoiItemDetail detail, int rCode) {

	}

	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		// Results that arrive while the screen is closing are ignored.
		if (isFinishing()) {
			return;
		}
		// Only SEARCH_SUCCESS is treated as success; any other code shows the network error.
		if (rCode == MapHelper.SEARCH_SUCCESS) {
			// A new query object is built on every keystroke, so a result is used only if its
			// query equals the latest one, which drops replies for older text.
			if (result != null && result.getQuery() != null) {// 搜索poi的结果
				if (result.getQuery().equals(query)) {// 是否是同一条
					poiResult = result;
					poiResult.getPageCount();// 总共页数
					List<PoiItem> poiItems = poiResult.getPois();// 取得第一页的poiitem数据，页数从数字0开始
					poiResult.getSearchSuggestionCitys();// 当搜索不到poiitem数据时，会有搜索关键词附近的地址被推荐
					// The list is cleared for every matching result, but the adapter is updated
					// only when at least one POI came back, so an empty page leaves the previous
					// rows on screen.
					items.clear();
					if (poiItems != null && poiItems.size() > 0) {
						for (int i = 0; i < poiItems.size(); i++) {
							PoiItem item = poiItems.get(i);
							if (item != null) {
								SignSearchItem searchItem = new SignSearchItem();
								searchItem.setName(item.getTitle());
								searchItem.setAddress(item.getTitle());
								searchItem.setLatitude(item.getLatLonPoint().getLatitude());
								searchItem.setLongitude(item.getLatLonPoint().getLongitude());
								items.add(searchItem);
							}
						}
						// The adapter change runs through runOnUiThread, which runs it at once
						// when already on the UI thread, and it checks again that the screen is
						// not finishing.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (MapSearchActivity.this != null && !MapSearchActivity.this.isFinishing()) {
									adapter.setItems(items);
									adapter.notifyDataSetChanged();
									listView.setVisibility(View.VISIBLE);
								}

							}
						});

					}
				}
			} else {
				// Shown when a success code comes with no result or no query.
				Toast.makeText(this, R.string.no_result, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, R.string.error_network, Toast.LENGTH_SHORT).show();
		}
	}
}
