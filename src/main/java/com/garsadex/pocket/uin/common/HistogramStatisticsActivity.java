/*
 * Subclasses fill chart.getItems() and then call setHeaderInfo to redraw the bars. Inside Chart,
 * loadMoreEnabled and loadingMore gate each onLoadMore call, and finishLoadMore reopens the gate.
 * The whole view tree is built in code, not from a layout file, inside the Chart constructor.
 */
package com.garsadex.pocket.uin.common;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.ui.common.TitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * A statistics screen: a header (title, subtitle, period, totals, forward and map buttons) over a
 * list of horizontal bars, one per person, each as long as its getRatio() percent of the row.
 * Scrolling to the end asks the subclass for the next page through onLoadMore while load-more is
 * enabled. The title bar's right item (the department chooser) starts hidden.
 */
public abstract class HistogramStatisticsActivity extends BaseFragmentActivity implements View.OnClickListener {

	/**
	 * Texts of the header; null fields show nothing.
	 */
	public static class HeaderInfo {
		public String title;
		public String subtitle;
		public String dateText;
		public String keyText;
		public String keyUnit;
		public int totalCount;
		public int personCount;
	}

	/**
	 * One bar.
	 */
	public static abstract class HistogramItem {
		public abstract Contact getContact();

		/** the bar's length in percent of the row */
		public abstract long getRatio();

		public abstract long getCount();
	}

	/**
	 * This is set in initViews only after the Chart constructor has already attached the adapter,
	 * which is why BarAdapter.getCount checks it for null.
	 */
	protected Chart chart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	public void initViews() {
		chart = new Chart();
		setContentView(chart.root);
		chart.titleBar = TitleBar.createTitleWithListener(this, R.string.title_null, this, ImageButton.class,
				R.drawable.new_back_btn, TitleBar.separatorMarker, TextView.class, R.string.depart_choose);
		chart.titleBar.hideRightItem(0);
	}

	public void setHeaderInfo(HeaderInfo info) {
		chart.setHeaderInfo(info);
	}

	/**
	 * Called when the list is scrolled to its end with load-more enabled; the subclass loads the
	 * next page and calls chart.finishLoadMore().
	 */
	public void onLoadMore() {
	}

	@Override
	public void onClick(View v) {
		// Only the back button closes the page. Other clicks, such as the forward arrow in the
		// header, do nothing here unless a subclass overrides onClick.
		if (v.getId() == R.id.view_title_left) {
			finish();
		}
	}

	/**
	 * The views of the screen and the bars they show.
	 */
	public class Chart {
		final LinearLayout root;
		TitleBar titleBar;
		private final ListView listView;
		private final TextView titleText;
		private final TextView subtitleText;
		private final TextView dateText;
		private final TextView keyText;
		private final TextView totalText;
		private final TextView errorView;
		private final TextView footer;
		private final List<HistogramItem> items = new ArrayList<HistogramItem>();
		private final BarAdapter adapter = new BarAdapter();
		private HeaderInfo headerInfo;
		private boolean loadMoreEnabled;
		private boolean loadingMore;

		Chart() {
			float density = getResources().getDisplayMetrics().density;
			// 12 dp becomes pixels. For example, a density of 2.0 gives 24 px of padding.
			int pad = (int) (12 * density);
			root = new LinearLayout(HistogramStatisticsActivity.this);
			root.setOrientation(LinearLayout.VERTICAL);
			FrameLayout titleContainer = new FrameLayout(HistogramStatisticsActivity.this);
			titleContainer.setId(R.id.title_container);
			root.addView(titleContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			LinearLayout header = new LinearLayout(HistogramStatisticsActivity.this);
			header.setOrientation(LinearLayout.VERTICAL);
			header.setPadding(pad, pad, pad, pad);
			LinearLayout titleRow = new LinearLayout(HistogramStatisticsActivity.this);
			titleRow.setGravity(Gravity.CENTER_VERTICAL);
			titleText = new TextView(HistogramStatisticsActivity.this);
			titleText.setTextSize(17);
			// Zero width with weight 1 lets the title take all space left over by the two icons,
			// which pushes them to the right edge.
			titleRow.addView(titleText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			ImageView mapIcon = new ImageView(HistogramStatisticsActivity.this);
			mapIcon.setId(R.id.map_icon);
			mapIcon.setImageResource(R.drawable.contents_arrow);
			mapIcon.setVisibility(View.GONE);
			titleRow.addView(mapIcon);
			ImageView forward = new ImageView(HistogramStatisticsActivity.this);
			forward.setId(R.id.img_forward);
			forward.setImageResource(R.drawable.contents_arrow);
			forward.setPadding(pad, 0, 0, 0);
			forward.setOnClickListener(HistogramStatisticsActivity.this);
			titleRow.addView(forward);
			header.addView(titleRow);
			subtitleText = new TextView(HistogramStatisticsActivity.this);
			header.addView(subtitleText);
			dateText = new TextView(HistogramStatisticsActivity.this);
			header.addView(dateText);
			keyText = new TextView(HistogramStatisticsActivity.this);
			keyText.setTextSize(28);
			header.addView(keyText);
			totalText = new TextView(HistogramStatisticsActivity.this);
			header.addView(totalText);

			errorView = new TextView(HistogramStatisticsActivity.this);
			errorView.setText(R.string.load_failed_tap_retry);
			errorView.setGravity(Gravity.CENTER);
			errorView.setPadding(pad, pad, pad, pad);
			errorView.setVisibility(View.GONE);

			footer = new TextView(HistogramStatisticsActivity.this);
			footer.setGravity(Gravity.CENTER);
			footer.setPadding(pad, pad, pad, pad);
			footer.setText("…");
			footer.setVisibility(View.GONE);

			listView = new ListView(HistogramStatisticsActivity.this);
			// The header is a non-selectable list header, so it scrolls with the bars and takes
			// adapter position 0. Header and footer are added before setAdapter, as older ListView
			// versions require.
			listView.addHeaderView(header, null, false);
			listView.addFooterView(footer, null, false);
			listView.setAdapter(adapter);
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// totalItemCount includes the header and the footer. With 20 bars there are 22
					// items, so showing items 15 to 21 gives 15 + 7 = 22 and triggers a load.
					// loadingMore stays true until finishLoadMore, so repeated scroll events do
					// not ask again. An empty list never triggers a load.
					if (loadMoreEnabled && !loadingMore && !items.isEmpty()
							&& firstVisibleItem + visibleItemCount >= totalItemCount) {
						loadingMore = true;
						onLoadMore();
					}
				}
			});
			// The error view sits above the list and starts hidden; subclasses reach it through
			// getErrorView.
			root.addView(errorView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		}

		public TitleBar getTitleBar() {
			return titleBar;
		}

		/**
		 * The live list of bars; callers change it and then call setHeaderInfo to redraw.
		 */
		public List<HistogramItem> getItems() {
			return items;
		}

		public View getErrorView() {
			return errorView;
		}

		public HeaderInfo getHeaderInfo() {
			return headerInfo;
		}

		/**
		 * Positions are those of getItems(), without the header row.
		 */
		public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Subtracting the header count maps a tap on the first bar to 0, matching its
					// index in getItems().
					listener.onItemClick(parent, view, position - listView.getHeaderViewsCount(), id);
				}
			});
		}

		public void setLoadMoreEnabled(boolean enabled) {
			loadMoreEnabled = enabled;
			// The "…" footer is visible only while load-more is enabled.
			footer.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}

		public void finishLoadMore() {
			loadingMore = false;
		}

		void setHeaderInfo(HeaderInfo info) {
			headerInfo = info;
			titleText.setText(info.title);
			subtitleText.setText(info.subtitle);
			dateText.setText(info.dateText);
			// The unit is appended to the key value, so "12" with "h" gives "12h". A null unit
			// adds nothing, and a null key clears the text.
			keyText.setText(info.keyText == null ? null : info.keyText + (info.keyUnit == null ? "" : info.keyUnit));
			// This shows, for example, "8 / 20". Both counts default to 0, so an unset info shows
			// "0 / 0".
			totalText.setText(info.personCount + " / " + info.totalCount);
			// Redrawing the bars happens here, so changes made through getItems() show only after
			// this call.
			adapter.notifyDataSetChanged();
		}
	}

	private class BarAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return chart == null ? 0 : chart.items.size();
		}

		@Override
		public Object getItem(int position) {
			return chart.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The adapter has a single view type, so a recycled view is always a row built below
			// and can be cast and reused.
			LinearLayout row = (LinearLayout) convertView;
			if (row == null) {
				int pad = (int) (8 * getResources().getDisplayMetrics().density);
				row = new LinearLayout(HistogramStatisticsActivity.this);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setPadding(pad * 2, pad, pad * 2, pad);
				TextView name = new TextView(HistogramStatisticsActivity.this);
				// Name and bar area split the row width 20 to 80.
				row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 20f));
				LinearLayout barArea = new LinearLayout(HistogramStatisticsActivity.this);
				barArea.setGravity(Gravity.CENTER_VERTICAL);
				// With a weight sum of 100, the bar's weight is its percentage of the space left
				// in the bar area after the count text's width.
				barArea.setWeightSum(100f);
				View bar = new View(HistogramStatisticsActivity.this);
				bar.setBackgroundColor(0xff2b8ff0);
				// The bar starts with weight 0 and a height of twice the padding (16 dp); getView
				// sets its real weight.
				barArea.addView(bar, new LinearLayout.LayoutParams(0, pad * 2, 0f));
				TextView count = new TextView(HistogramStatisticsActivity.this);
				count.setPadding(pad, 0, 0, 0);
				count.setTextColor(Color.DKGRAY);
				barArea.addView(count);
				row.addView(barArea, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 80f));
			}
			HistogramItem item = chart.items.get(position);
			TextView name = (TextView) row.getChildAt(0);
			LinearLayout barArea = (LinearLayout) row.getChildAt(1);
			View bar = barArea.getChildAt(0);
			TextView count = (TextView) barArea.getChildAt(1);
			// A bar with no contact shows an empty name instead of failing.
			name.setText(item.getContact() == null ? "" : item.getContact().name);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bar.getLayoutParams();
			// The ratio is clamped to 0..100: 130 draws a full bar, -5 draws none, and 45 fills
			// 45% of the free width.
			lp.weight = Math.max(0, Math.min(100, item.getRatio()));
			bar.setLayoutParams(lp);
			count.setText(String.valueOf(item.getCount()));
			return row;
		}
	}
}
