/*
 * Shows a list of search categories. Tapping one opens a dialog asking for an id, then runs
 * SearchEngine.search for the matching SearchCategory and logs the result. Each result is stored
 * and passed as the handle to the next search, whatever its category, so searches chain from one
 * another until the activity is created again.
 */
package com.garsadex.pockettest.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.search.callback.SearchCallback;
import com.garsadex.pocket.search.callback.SearchCallback.SearchResult;
import com.garsadex.pocket.search.category.SearchCategory;
import com.garsadex.pocket.search.engine.SearchEngine;
import com.garsadex.pocket.ui.common.TitleBar;

public class TestNetActivity extends FragmentActivity implements OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_net);
		initList();

		// Starts with no handle, so the first search after creation passes null.
		searchHandle = null;

	}

	private void initList() {

		TitleBar.createTitleWithListener(this, R.string.location_test, new OnClickListener() {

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
		}, ImageButton.class, R.drawable.new_back_btn);

		// The strings in dispatchers are only display labels. The row position alone picks the
		// category in onItemClick.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, dispatchers);
		listView = (ListView) findViewById(R.id.lv_test);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	private interface InputCallback {
		void onInput(String id);
	}

	/**
	 * The callback gets the raw text typed in the dialog when the confirm button is pressed.
	 * Cancelling closes the dialog without calling it.
	 */
	public void runSearch(final InputCallback callback) {
		final EditText input = new EditText(this);
		new AlertDialog.Builder(this).setTitle("请输入id").setIcon(android.R.drawable.ic_dialog_info).setView(input)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String idString = input.getText().toString();
						callback.onInput(idString);
					}
				}).setNegativeButton("取消", null).show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions 0 to 10 follow the order of dispatchers. Any other position does nothing.
		switch (position) {
			case 0:
				search(SearchCategory.NOTIFY);
				break;
			case 1:
				search(SearchCategory.CUSTOMER);
				break;
			case 2:
				search(SearchCategory.TASK);
				break;
			case 3:
				search(SearchCategory.CLOUD);
				break;
			case 4:
				search(SearchCategory.SCHEDULE);
				break;
			case 5:
				search(SearchCategory.WORK_REPORT);
				break;
			case 6:
				search(SearchCategory.LEGWORK);
				break;
			case 7:
				search(SearchCategory.EXPENSE);
				break;
			case 8:
				search(SearchCategory.SALES_OPP);
				break;
			case 9:
				search(SearchCategory.ROSTER);
				break;
			case 10:
				search(SearchCategory.IM);
				break;
		}
	}

	private void search(final SearchCategory category) {
		runSearch(new InputCallback() {

			@Override
			public void onInput(String idString) {
				// Passes 3 and the handle stored from the previous result. The callback logs the
				// new result, then stores it as the handle for the next call.
				SearchEngine.search(category, idString, 3, searchHandle, new SearchCallback() {

					@Override
					public void onResult(SearchResult searchResult) {

						AppLogger.log("test", searchResult.toString());

						searchHandle = searchResult;
					}
				});
			}
		});
	}

	private ListView listView;

	/**
	 * Eleven labels, one for each position handled in onItemClick.
	 */
	private String[] dispatchers = { "NotifySearchDispatch.searchLocal", "CustomerSearchDispatcher.searchLocal",
			"TaskSearchDispatcher.searchLocal", "CloudSearchDispatcher.searchLocal",
			"ScheduleSearchDispatcher.searchLocal", "WorkReportSearchDispatcher.searchLocal",
			"LegworkSearchDispatcher.searchLocal", "ExpenseSearchDispatcher.searchLocal",
			"SalesOppSearchDispatcher.searchLocal", "RosterSearchDispatcher.searchLocal", "ImSearchDispatcher.searchLocal" };

	/**
	 * Latest result from any search, reused as the handle for the next search.
	 */
	private SearchResult searchHandle;

}
