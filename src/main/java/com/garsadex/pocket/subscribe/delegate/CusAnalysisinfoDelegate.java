/*
 * Drives a customer-analysis screen for one period kind, chosen by intentData.dateType (1 day, 2
 * week, 3 month). onCreate binds views from the activity and starts loader 0. onCreateLoader shows
 * progress and builds a CusAnalysisInfoLoader. onLoadFinished destroys that loader, stores the
 * result in analysisInfo and renders the counts, two bar charts and, for week and month, an
 * active-customer ratio. Clicks open explanation or list screens, or a dialog that switches a
 * chart between two trend series of the stored result, and after a failure the retry text starts
 * loader 0 again.
 */
package com.garsadex.pocket.subscribe.delegate;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.loader.BaseLoader;
import com.garsadex.pocket.common.loader.LoadResult;
import com.garsadex.pocket.common.loader.LoaderRequest;
import com.garsadex.pocket.sangforwidget.dialog.MoaSelectDialog;
import com.garsadex.pocket.subscribe.BaseSubscribeDelegate;
import com.garsadex.pocket.subscribe.CdaIntentData;
import com.garsadex.pocket.subscribe.CusAnalysisListActivity;
import com.garsadex.pocket.subscribe.NewlyListActivity;
import com.garsadex.pocket.subscribe.WordExplainActivity;
import com.garsadex.pocket.subscribe.common.BarChart;
import com.garsadex.pocket.subscribe.common.BaseListLoaderActivity;
import com.garsadex.pocket.subscribe.loader.CusAnalysisInfoLoader;
import com.garsadex.pocket.subscribe.vo.CusAnalysisVo;
import com.garsadex.pocket.ui.common.DialogHelper;
import com.garsadex.pocket.ui.common.ProgressImageView;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.DensityUtils;
import com.garsadex.pocket.utils.ProgressUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class CusAnalysisinfoDelegate extends BaseSubscribeDelegate<LoadResult<CusAnalysisVo>> implements View.OnClickListener {

	private BarChart customerChart;
	private BarChart recordChart;
	private ImageView newExplainIcon;
	private ImageView totalExplainIcon;
	private LinearLayout centerLeftContainer;// 新增客户 layout
	private LinearLayout centerRightContainer;// 新增拜访记录 layout
	private LinearLayout bottomLeftContainer;// 新增销售机会 layout
	private LinearLayout bottomRightContainer;

	private ProgressImageView progressCircle;

	/**
	 * Null until the first successful load. The trend dialogs do nothing while it is null, and
	 * refreshByType reads its counts.
	 */
	private CusAnalysisVo analysisInfo;

	private TextView cusTrendText;// 客户趋势
	private TextView salesTrendText;// 销售机会趋势

	private TextView newlyCusText;
	// 新增客户alert text
	private TextView newlyCusAlertText;
	private TextView newlyCusRecordText;
	// 新增拜访记录alert text
	private TextView newlyCusRecordAlertText;

	private TextView newlySalesText;// 新增销售机会
	// 新增销售机会alert text
	private TextView newlySalesAlertText;

	private TextView newlySalesRecordText;
	// 新增拜访记录alert text
	private TextView newlySalesRecordAlertText;

	private TextView activeCusText;// 活跃客户
	private TextView activeCusNumberText;

	private TextView totalCusText;// 客户总数
	private TextView totalCusNumberText;

	/**
	 * Shown empty with a do-nothing click handler while loading, hidden after success, and showing
	 * the retry text after an error.
	 */
	private TextView nullFreshText;// 【触摸屏幕重试】

	private TextView percentText;

	private RelativeLayout topContainer;// 包含活跃和总数的layout

	/**
	 * The same object is passed to the list screens as an extra, and its dataType is overwritten
	 * on every container click.
	 */
	private CdaIntentData intentData;

	public CusAnalysisinfoDelegate(BaseListLoaderActivity activity, CdaIntentData cdaIntentData) {
		super(activity);
		intentData = cdaIntentData;
	}

	// dateType: 1 日, 2 周, 3 月
	public String getDateTitle() {
		// Returns the empty string when intentData is null or when dateType is not 1, 2 or 3.
		String dateTitle = "";
		if (intentData == null) {
			return dateTitle;
		}
		switch (intentData.dateType) {
			case 1:
				dateTitle = DateUtils.formatDate(intentData.date);
				break;
			case 2:
				dateTitle = DateUtils.formatWeek(intentData.date);
				break;

			case 3:
				dateTitle = DateUtils.format(intentData.date, activity.getString(R.string.month_format));
				break;
		}
		return dateTitle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views must be bound before the loader starts, because onCreateLoader writes to
		// nullFreshText.
		initViews();
		// Loader id 0 is the id that onLoadFinished destroys and that the retry handler
		// initialises again.
		activity.getSupportLoaderManager().initLoader(0, BaseLoader.createArgs(0L, false, 0, intentData, true), activity);
	}

	public View findView(int id) {
		return activity.findViewById(id);
	}

	public int dpToPx(int dp) {
		return DensityUtils.dpToPx(activity.getResources(), dp);
	}

	public void initViews() {
		customerChart = (BarChart) findView(R.id.barchart_cus);
		customerChart.setHeights(dpToPx(2), dpToPx(133));
		customerChart.setSpace(dpToPx(10));
		recordChart = (BarChart) findView(R.id.barchart_record);
		recordChart.setHeights(dpToPx(2), dpToPx(133));
		recordChart.setSpace(dpToPx(10));
		newExplainIcon = (ImageView) findView(R.id.img_word_explain_new);
		totalExplainIcon = (ImageView) findView(R.id.img_word_explain_total);
		centerLeftContainer = (LinearLayout) findView(R.id.container_center_left);
		centerRightContainer = (LinearLayout) findView(R.id.container_center_right);
		bottomLeftContainer = (LinearLayout) findView(R.id.container_bottom_left);
		bottomRightContainer = (LinearLayout) findView(R.id.container_bottom_right);
		cusTrendText = (TextView) findView(R.id.txt_cus_trend);
		salesTrendText = (TextView) findView(R.id.txt_sales_trend);
		newlyCusText = (TextView) findView(R.id.txt_newly_cus);
		newlyCusRecordText = (TextView) findView(R.id.txt_newly_cus_comrecord);

		newlySalesText = (TextView) findView(R.id.txt_newly_sales);
		newlySalesRecordText = (TextView) findView(R.id.txt_newly_sales_comrecord);

		topContainer = (RelativeLayout) findView(R.id.top_container);

		newlyCusAlertText = (TextView) findView(R.id.txt_newly_cus_alert);
		newlyCusRecordAlertText = (TextView) findView(R.id.txt_newly_cus_comrecord_alert);

		newlySalesAlertText = (TextView) findView(R.id.txt_newly_sales_alert);
		newlySalesRecordAlertText = (TextView) findView(R.id.txt_newly_sales_comrecord_alert);

		activeCusText = (TextView) findView(R.id.txt_active_cus);
		activeCusNumberText = (TextView) findView(R.id.txt_active_cus_number);

		totalCusText = (TextView) findView(R.id.txt_total_cus);
		totalCusNumberText = (TextView) findView(R.id.txt_total_cus_number);

		progressCircle = (ProgressImageView) findView(R.id.percent_circle);

		nullFreshText = (TextView) findView(R.id.txt_null_fresh);
		percentText = (TextView) findView(R.id.txt_percent);

		// All eight listeners are this delegate, so every tap goes through onClick, which
		// dispatches on the view id.
		newExplainIcon.setOnClickListener(this);
		totalExplainIcon.setOnClickListener(this);
		centerLeftContainer.setOnClickListener(this);
		centerRightContainer.setOnClickListener(this);
		bottomLeftContainer.setOnClickListener(this);
		bottomRightContainer.setOnClickListener(this);

		cusTrendText.setOnClickListener(this);
		salesTrendText.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.img_word_explain_new:
				Intent intent = new Intent(activity, WordExplainActivity.class);
				// For dateType 1 neither case matches, so WordExplainActivity starts without title
				// or content extras.
				switch (intentData.dateType) {
					case 2:
						intent.putExtra("extra_title", activity.getString(R.string.word_question_1));
						intent.putExtra("extra_content", activity.getString(R.string.word_answer_1));
						break;
					case 3:
						intent.putExtra("extra_title", activity.getString(R.string.word_question_3));
						intent.putExtra("extra_content", activity.getString(R.string.word_answer_3));
						break;
				}
				activity.startActivity(intent);
				break;
			case R.id.img_word_explain_total:
				Intent intentTotal = new Intent(activity, WordExplainActivity.class);
				// 86400000L: one day in milliseconds
				String lastDay = DateUtils.format(intentData.endDate - 86400000L, activity
						.getString(R.string.year_month_day));
				intentTotal.putExtra("extra_title", activity.getString(R.string.word_question_2));
				// The day before endDate, in the year_month_day pattern, is filled into
				// word_answer_2 as its format argument.
				intentTotal.putExtra("extra_content", activity.getString(R.string.word_answer_2, lastDay));
				activity.startActivity(intentTotal);
				break;
			case R.id.container_center_left:// 新增客户
				// dataType is written into the shared intentData object. It stays set afterwards
				// and goes into any later loader args built from intentData.
				intentData.dataType = 1;
				Intent cusIntent = new Intent(activity, NewlyListActivity.class);
				cusIntent.putExtra("data", intentData);
				activity.startActivity(cusIntent);
				break;
			case R.id.container_center_right:// 新增拜访记录
				// The four container cases differ only in the dataType written (1 to 4) before
				// intentData is sent as the "data" extra.
				intentData.dataType = 2;
				Intent cusRecordIntent = new Intent(activity, NewlyListActivity.class);
				cusRecordIntent.putExtra("data", intentData);
				activity.startActivity(cusRecordIntent);
				break;
			case R.id.container_bottom_left:// 新增销售机会
				intentData.dataType = 3;
				Intent salesOppIntent = new Intent(activity, NewlyListActivity.class);
				salesOppIntent.putExtra("data", intentData);
				activity.startActivity(salesOppIntent);
				break;
			case R.id.container_bottom_right:
				intentData.dataType = 4;
				Intent dyIntent = new Intent(activity, NewlyListActivity.class);
				dyIntent.putExtra("data", intentData);
				activity.startActivity(dyIntent);
				break;
			case R.id.txt_cus_trend:
				// The dialog title depends on dateType and stays empty for any other value. The
				// item texts come from a string array.
				String[] items = activity.getResources().getStringArray(R.array.cus_trend_new);
				String title = "";
				switch (intentData.dateType) {
					case 1:
						title = activity.getString(R.string.seven_day_trend);
						break;
					case 2:
						title = activity.getString(R.string.seven_week_trend);
						break;
					case 3:
						title = activity.getString(R.string.seven_month_trend);
						break;
				}
				DialogHelper.showSelectDialog(activity, title, items, new MoaSelectDialog.OnItemSelectListener() {

					@Override
					public void onItemSelected(int position, String title) {
						// Before a successful load, a selection changes neither the label nor the
						// chart.
						if (analysisInfo == null) {
							return;
						}
						switch (intentData.dateType) {
							case 1:
								cusTrendText.setText(activity.getString(R.string.close_seven_day_trend, title));
								break;
							case 2:
								cusTrendText.setText(activity.getString(R.string.close_seven_week_trend, title));
								break;
							case 3:
								cusTrendText.setText(activity.getString(R.string.close_seven_month_trend, title));
								break;
						}

						switch (position) {
							case 0:// 新增客户趋势
								customerChart.setRenders(buildCusBars(analysisInfo.newlyCusTrend));
								break;
							case 1:// 客户总数趋势
								customerChart.setRenders(buildCusBars(analysisInfo.totalCusTrend));
								break;
						}
					}
				});

				break;
			case R.id.txt_sales_trend:
				String[] salesItems = activity.getResources().getStringArray(R.array.sales_trend_new);
				String salesTilte = "";
				switch (intentData.dateType) {
					case 1:
						salesTilte = activity.getString(R.string.seven_day_trend);
						break;
					case 2:
						salesTilte = activity.getString(R.string.seven_week_trend);
						break;
					case 3:
						salesTilte = activity.getString(R.string.seven_month_trend);
						break;
				}
				DialogHelper.showSelectDialog(activity, salesTilte, salesItems, new MoaSelectDialog.OnItemSelectListener() {

					@Override
					public void onItemSelected(int position, String title) {
						if (analysisInfo == null) {
							return;
						}
						switch (intentData.dateType) {
							case 1:
								salesTrendText.setText(activity.getString(R.string.close_seven_day_trend, title));
								break;
							case 2:
								salesTrendText.setText(activity.getString(R.string.close_seven_week_trend, title));
								break;
							case 3:
								salesTrendText.setText(activity.getString(R.string.close_seven_month_trend, title));
								break;
						}

						switch (position) {
							case 0:
								recordChart.setRenders(buildRecordBars(analysisInfo.newlySalesTrend));
								break;
							case 1:
								recordChart.setRenders(buildRecordBars(analysisInfo.oppComRecordTrend));
								break;
						}
					}
				});

				break;
		}
	}

	@Override
	public Loader<LoadResult<CusAnalysisVo>> onCreateLoader(int id, Bundle bundle) {
		// A null bundle gives back a null loader and changes no views.
		Loader<LoadResult<CusAnalysisVo>> loader = null;
		if (bundle != null) {
			nullFreshText.setVisibility(View.VISIBLE);
			nullFreshText.setText("");
			// Replacing the listener drops any retry handler left from an earlier failure, so a
			// tap while loading does nothing.
			nullFreshText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});

			ProgressUtils.showProgress(activity, 0);
			// The request comes from the "params" parcelable. dateType is passed to the loader
			// separately, taken from intentData.
			LoaderRequest params = (LoaderRequest) bundle.getParcelable("params");
			loader = new CusAnalysisInfoLoader(activity, params, intentData.dateType);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<LoadResult<CusAnalysisVo>> loader, LoadResult<CusAnalysisVo> data) {
		// A null result is ignored, which leaves the progress indicator showing and loader 0
		// alive.
		if (data == null) {
			return;
		}
		// Destroying loader 0 makes a later initLoader with id 0, such as the retry, build a new
		// loader through onCreateLoader instead of reusing this one and its delivered result.
		activity.getSupportLoaderManager().destroyLoader(0);
		ProgressUtils.dismissProgress();

		if (!data.isError) {
			CusAnalysisVo info = data.data;
			analysisInfo = info;
			nullFreshText.setVisibility(View.GONE);
			showAnalysisInfo(info);
			// When the static CusAnalysisListActivity.instance exists, its needRefresh flag is set
			// after each successful load.
			if (CusAnalysisListActivity.instance != null) {
				CusAnalysisListActivity.instance.needRefresh = true;
			}
		} else {
			// ErrorHandler turns the error code into the toast text, and the retry text then
			// restarts the load with the same intentData.
			String toast = new ErrorHandler().getErrorMessage(activity, data.errorCode);
			activity.showCenterToast(toast);
			nullFreshText.setVisibility(View.VISIBLE);
			nullFreshText.setText(R.string.touch_the_screen_to_retry);
			nullFreshText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.getSupportLoaderManager().initLoader(0,
							BaseLoader.createArgs(0L, false, 0, intentData, true), activity);
				}
			});
		}
	}

	public void showAnalysisInfo(CusAnalysisVo info) {
		// Prefixing "" makes a String, because setText with a bare int would treat the count as a
		// resource id.
		newlyCusText.setText("" + info.newlyCusCount);
		newlyCusRecordText.setText("" + info.newlyCusRecordCount);

		newlySalesText.setText("" + info.newlySalesCount);
		newlySalesRecordText.setText("" + info.newlySalesRecordCount);

		// The charts start with the newly-added series, which match the default labels
		// refreshByType writes. A dialog selection can replace them later.
		customerChart.setRenders(buildCusBars(info.newlyCusTrend));
		recordChart.setRenders(buildRecordBars(info.newlySalesTrend));
		// The daily view hides the active/total block, and refreshByType case 1 leaves those texts
		// untouched.
		if (intentData.dateType == 1) {
			topContainer.setVisibility(View.GONE);
		}
		// This must run after analysisInfo is assigned, because the week and month cases read it
		// directly.
		refreshByType(intentData.dateType);
	}

	public void refreshByType(final int type) {
		String newlyCusTrendLabel = activity.getString(R.string.newly_cus_trend);
		String newlySalesTrendLabel = activity.getString(R.string.newly_sales_trend);
		switch (type) {
			case 1:
				newlyCusAlertText.setText(R.string.day_newly_cus);
				newlyCusRecordAlertText.setText(R.string.day_newly_comrecord);

				newlySalesAlertText.setText(R.string.day_newly_sales);
				newlySalesRecordAlertText.setText(R.string.day_newly_comrecord);

				cusTrendText.setText(activity.getString(R.string.close_seven_day_trend, newlyCusTrendLabel));
				salesTrendText.setText(activity.getString(R.string.close_seven_day_trend, newlySalesTrendLabel));
				break;
			case 2:
				activeCusText.setText(R.string.week_active_cus);
				totalCusText.setText(R.string.total_cus);
				activeCusNumberText.setText("" + analysisInfo.activeCusCount);
				totalCusNumberText.setText("" + analysisInfo.totalCusCount);

				newlyCusAlertText.setText(R.string.week_newly_cus);
				newlyCusRecordAlertText.setText(R.string.week_newly_comrecord);

				newlySalesAlertText.setText(R.string.week_newly_sales);
				newlySalesRecordAlertText.setText(R.string.week_newly_comrecord);

				cusTrendText.setText(activity.getString(R.string.close_seven_week_trend, newlyCusTrendLabel));
				salesTrendText.setText(activity.getString(R.string.close_seven_week_trend, newlySalesTrendLabel));
				// If the active count exceeds the total, the ratio is clamped to a full circle and
				// 100.
				if (analysisInfo.activeCusCount > analysisInfo.totalCusCount) {
					progressCircle.setAngle(360);
					percentText.setText("" + 100);
				} else {
					// Rounds half up by adding 0.5 before truncating. For example, active 1 of
					// total 3 gives 33.33 + 0.5, which becomes 33, and the angle is 33 * 360 / 100
					// = 118 with integer division. A total of 0 gives 0.5, which becomes 0.
					int percent = (int) ((analysisInfo.totalCusCount == 0 ? 0 : 100 * analysisInfo.activeCusCount / (float) analysisInfo.totalCusCount) + 0.5);

					progressCircle.setAngle(percent * 360 / 100);
					percentText.setText("" + percent);
				}
				break;
			case 3:
				activeCusText.setText(R.string.month_active_cus);
				totalCusText.setText(R.string.total_cus);
				activeCusNumberText.setText("" + analysisInfo.activeCusCount);
				totalCusNumberText.setText("" + analysisInfo.totalCusCount);

				newlyCusAlertText.setText(R.string.month_newly_cus);
				newlyCusRecordAlertText.setText(R.string.month_newly_comrecord);

				newlySalesAlertText.setText(R.string.month_newly_sales);
				newlySalesRecordAlertText.setText(R.string.month_newly_comrecord);

				cusTrendText.setText(activity.getString(R.string.close_seven_month_trend, newlyCusTrendLabel));
				salesTrendText.setText(activity.getString(R.string.close_seven_month_trend, newlySalesTrendLabel));

				if (analysisInfo.activeCusCount > analysisInfo.totalCusCount) {
					progressCircle.setAngle(360);
					percentText.setText("" + 100);
				} else {
					// Same rounding and angle arithmetic as the week case.
					int percent = (int) ((analysisInfo.totalCusCount == 0 ? 0 : 100 * analysisInfo.activeCusCount / (float) analysisInfo.totalCusCount) + 0.5);

					progressCircle.setAngle(percent * 360 / 100);
					percentText.setText("" + percent);
				}
				break;
		}
	}

	public List<BarChart.Bar> buildCusBars(List<Long> items) {
		// Customer bars use a muted orange-grey, and the newest bar uses a stronger orange.
		return buildBars(items, Color.parseColor("#c8bdb7"), Color.parseColor("#ff6633"));
	}

	public List<BarChart.Bar> buildRecordBars(List<Long> items) {
		// Record bars use a muted green, and the newest bar uses a stronger green.
		return buildBars(items, Color.parseColor("#b3ccbf"), Color.parseColor("#4daf7c"));
	}

	// items are ordered from the oldest to the newest period; the newest bar gets the highlight color
	public List<BarChart.Bar> buildBars(List<Long> items, int color, int highlightColor) {
		List<BarChart.Bar> bars = new ArrayList<BarChart.Bar>();
		// A null series gives an empty list, so the chart receives no bars.
		if (items == null) {
			return bars;
		}
		// The calendar starts at intentData.date, which labels the last item. Each loop step then
		// moves it back one day, week or month for the item before.
		Calendar cal = Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.setTimeInMillis(intentData.date);
		String label = "";
		// The loop walks from the last item to the first, so the bars are built newest first.
		for (int i = items.size() - 1; i >= 0; i--) {
			long v = items.get(i);
			// A dateType other than 1, 2 or 3 adds no bar for that item.
			switch (intentData.dateType) {
				case 1:
					label = DateUtils.formatDayLabel(cal);
					bars.add(new BarChart.Bar(color, label, (int) v));
					cal.add(Calendar.DAY_OF_YEAR, -1);
					break;
				case 2:
					// The calendar moves to the Monday of its week. With a minimum of 7 days, week
					// 1 is the first full Monday-to-Sunday week, so days before it get the last
					// week number of the previous year.
					cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
					cal.setMinimalDaysInFirstWeek(7);
					label = cal.get(Calendar.WEEK_OF_YEAR) + activity.getString(R.string.week);
					bars.add(new BarChart.Bar(color, label, (int) v));
					cal.add(Calendar.WEEK_OF_YEAR, -1);
					break;
				case 3:
					// Month bars are labelled with the date_format_month pattern.
					label = DateUtils.format(cal.getTimeInMillis(), activity.getString(R.string.date_format_month));
					bars.add(new BarChart.Bar(color, label, (int) v));
					cal.add(Calendar.MONTH, -1);
					break;
			}
		}
		// Reversing puts the bars oldest first. For items [a, b, c], the build order c, b, a
		// becomes a, b, c, and c is the bar highlighted below.
		Collections.reverse(bars);
		// Only the final, newest bar gets the highlight colour, and this is skipped when there are
		// no bars.
		if (CollectionUtils.isNotEmpty(bars)) {
			bars.get(bars.size() - 1).color = highlightColor;
		}

		return bars;
	}

}
