/*
 * Shows a parcel's tracking timeline as a list, with a header for the express company, a subtitle
 * row and a bottom bar naming the receiver. parseIntent picks the lookup route: with
 * extra_query_by_trade_id set, the order detail is fetched first to obtain the express id, time
 * and receiver; otherwise these come straight from the intent. Both routes end in loadExpressInfo,
 * which binds the header and receiver and fills the list with the traces plus one final entry. The
 * refresh flag separates a first load or retry, which uses the loading dialog and retry view and
 * attaches the header and bottom views, from a pull refresh, which only ends the refresh state.
 */
package com.garsadex.pocket.store.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.store.entity.ExpressInfo;
import com.garsadex.pocket.store.entity.ExpressItem;
import com.garsadex.pocket.store.entity.OrderDetail;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.store.widget.ExpressHeader;
import com.garsadex.pocket.store.widget.VerticleLineDotLine;
import com.garsadex.pocket.uin.common.BaseListActivity;
import com.garsadex.pocket.uin.widget.BottomGrayTextView;
import com.garsadex.pocket.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class ExpressDetailListActivity extends BaseListActivity<ExpressItem> {
	/** 是否采用tradeId请求数据，否：采用expressId 默认为否 */
	private boolean queryByTradeId;

	/**
	 * Only read when queryByTradeId is true; otherwise it stays null.
	 */
	private String tradeId;

	/** 快递单号 */
	private String expressId;

	/** 快递公司信息的view */
	private ExpressHeader header;

	/**
	 * Inflated once in setupAdapter and attached below the header after the first successful load.
	 */
	private View subTitleView;

	/** 快递时间 */
	private long expressTime;

	/**
	 * Receiver name and phone come from the intent, or from the order detail on the trade-id
	 * route; a null value is shown as an empty string.
	 */
	private String receiver;

	private String receiverPhone;

	/**
	 * Created lazily by bindReceiver, which must run before addBottomBar uses it.
	 */
	private BottomGrayTextView receiverView;


	/** 获取传递过来的intent */
	@Override
	protected Intent parseIntent(Intent intent) {
		super.parseIntent(intent);
		// The flag decides which extras are read; the other route's fields stay null or 0 until
		// loadTradeDetail fills them.
		queryByTradeId = intent
				.getBooleanExtra("extra_query_by_trade_id", false);
		if (!queryByTradeId) {
			expressId = intent.getStringExtra("extra_express_id");
			if (expressId == null) {
				showCenterToastRes(R.string.express_not_exist);
				// finish only asks for the activity to close, so the remaining extras are still
				// read and the intent is still returned.
				finish();
			}
			expressTime = intent.getLongExtra("extra_express_time",
					0L);
			receiver = intent.getStringExtra("extra_receiver");
			receiverPhone = intent.getStringExtra("extra_phone_of_rec");
		} else {
			tradeId = intent.getStringExtra("extra_trade_id");
		}

		return intent;
	}

	@Override
	protected Object[] getLoadingArgs() {
		return new Object[] { ImageButton.class, R.drawable.new_back_btn };
	}

	@Override
	protected String getEmptyText() {
		return getString(R.string.bill_has_been_delivered);
	}

	@Override
	protected void setupAdapter() {
		super.setupAdapter();
		setListBackgroundColor(getResources().getColor(R.color.white));

		header = new ExpressHeader(this);
		// Fixed background colour for the express company header.
		header.setBackgroundColor(0xff2b2e40);

		subTitleView = inflateView(R.layout.store_express_track_sub_title, null,
				false);

		// Starts the first load with refresh true, which shows the loading dialog and later
		// attaches the header and bottom views.
		loadData(true);
	}

	/**
	 * Index -1 appends, so the header sits above the subtitle row.
	 */
	private void addHeaderViews() {
		// header
		addHeaderViewAt(header, -1);
		// subTitle
		addHeaderViewAt(subTitleView, -1);
	}

	private void addBottomBar() {
		// The bar spans the full width and uses the floating bottom bar height.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(
						R.dimen.floating_bottom_bar_height));
		addBottomView(receiverView,params);
	}

	@Override
	protected void onPullRefresh() {
		// A pull refresh passes false, so no loading dialog is shown and the header and bottom
		// views are not added again.
		loadData(false);
	}

	private void loadData(final boolean refresh) {
		if (refresh) {
			showLoading();
		}

		if (!queryByTradeId) {
			loadExpressInfo(refresh);
		} else {
			loadTradeDetail(refresh);
		}
	}

	/** 根据tradeId获取订单信息 */
	private void loadTradeDetail(final boolean refresh) {
		// On success the order's express id, time and receiver replace the fields, then loading
		// continues through loadExpressInfo with the same refresh flag.
		StoreService.queryOrderDetail(tradeId, new StoreCallback<OrderDetail>() {

			@Override
			public void onSuccess(OrderDetail data) {
				if (data != null) {
					expressId = data.getExpressId();
					expressTime = data.getExpressTime();
					receiver = data.getReceiver();
					receiverPhone = data.getReceiverPhone();

					loadExpressInfo(refresh);
				} else {
					AppLogger.info("ExpressDetailListActivity", "data == null");
					// A first load falls back to the retry view; a pull refresh ends the refresh
					// state and shows express_not_exist.
					if (refresh) {
						dismissLoadingDialog();
						setRetryViewVisible(true);
					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								onRefreshComplete();
							}
						});
						showCenterToastRes(R.string.express_not_exist);
					}
				}
			}

			@Override
			public void onError(int errCode, String errMsg) {
				if (refresh) {
					dismissLoadingDialog();
					setRetryViewVisible(true);
				} else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							onRefreshComplete();
						}
					});
					// The server message is preferred; if it is empty, ErrorHandler shows a
					// message for the error code.
					if (!TextUtils.isEmpty(errMsg)) {
						showCenterToast(errMsg);
					} else {
						ErrorHandler e = new ErrorHandler();
						e.showError(ExpressDetailListActivity.this, errCode);
					}
				}
			}
		});
	}

	/** 根据expressId获取快递详情 */
	private void loadExpressInfo(final boolean refresh) {
		StoreService.queryExpressInfo(expressId, new StoreCallback<ExpressInfo>() {

			@Override
			public void onSuccess(final ExpressInfo data) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// activity已经结束就不要做后续处理了
						if (isActivityDestroyed() || isFinishing()) {
							return;
						}

						if (refresh) {
							dismissLoadingDialog();
						} else {
							onRefreshComplete();
						}

						// Null data only ends the loading or refresh state and leaves the list
						// unchanged.
						if (data != null) {
							bindExpressHeader(data);
							bindReceiver(receiver, receiverPhone);
							// Header and bottom views are attached only on a refresh load; pull
							// refreshes reuse the views already attached. bindReceiver runs first
							// because addBottomBar needs receiverView.
							if (refresh) {
								addHeaderViews();
								addBottomBar();
							}
							showTrackList(data);
						}
					}
				});
			}

			@Override
			public void onError(int errCode, String errMsg) {
				// Final copies so the anonymous Runnable can capture the callback's arguments.
				final int _errCode = errCode;
				final String _errMsg = errMsg;
				final boolean _refresh = refresh;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (_refresh) {
							dismissLoadingDialog();
							setRetryViewVisible(true);
						} else {
							onRefreshComplete();
							if (!TextUtils.isEmpty(_errMsg)) {
								showCenterToast(_errMsg);
							} else {
								ErrorHandler e = new ErrorHandler();
								e.showError(ExpressDetailListActivity.this, _errCode);
							}
						}
					}
				});
			}
		});
	}

	@Override
	protected void onRetry() {
		// Hides the retry view, then reloads with refresh true, so a success attaches the header
		// and bottom views.
		setRetryViewVisible(false);
		loadData(true);
	}

	/**
	 * The list is the server traces in their given order plus one invoice-ready entry at the end.
	 * For example, 3 traces give 4 rows, and the appended row shows expressTime, or an empty time
	 * when expressTime is 0 or less.
	 */
	private void showTrackList(ExpressInfo info) {
		ExpressItem lastResult = new ExpressItem();
		lastResult.state = getString(R.string.express_state_invoice_ready);
		lastResult.time = expressTime > 0 ? DateUtils.format(
				expressTime, "yyyy-MM-dd HH:mm",
				DateUtils.getTimeZone()) : "";
		List<ExpressItem> items = new ArrayList<ExpressItem>();
		if (info != null && info.traces != null) {
			items.addAll(info.traces);
		}
		items.add(lastResult);

		setItems(items);
	}

	/**
	 * Codes inside the array's range index it directly and -1 maps to wait_for_picking_up; for
	 * example, with a 5-entry array, code 4 gives the last entry, while code 5 is logged and gives
	 * "".
	 */
	private String getExpressStateText(int code) {
		String[] array = getResources().getStringArray(R.array.express_state);

		String text = null;
		if (code >= 0 && code < array.length) {
			text = array[code];
		} else if (code == -1) {
			text = getString(R.string.wait_for_picking_up);
		} else {
			AppLogger.info("ExpressDetailListActivity", "getExpressState:  state = " + code);
			text = "";
		}
		return text;
	}

	/** 绑定快递公司信息的view */
	private void bindExpressHeader(ExpressInfo data) {
		if (data != null) {
			header.setExpressName(data.expressName);

			header.setExpressId(getString(R.string.express_id) + expressId);
			header.setExpressState(getString(R.string.express_state)
					+ getExpressStateText(data.state));

			// logo
			if (data.companyLogo != null) {
				// A logo string that does not parse is logged and leaves the header without a
				// logo.
				ImJsonParser.ImPictureOrFile file = ImJsonParser.ImPictureOrFile.parse(data.companyLogo);
				if (file != null) {
					header.loadLogo(imageWorker, file);
				} else {
					AppLogger.info("ExpressDetailListActivity", "imPictureOrFile == null");
				}
			} else {
				AppLogger.info("ExpressDetailListActivity", "info.companyLogo == null");
			}
		}
	}

	private void bindReceiver(String receiver, String receiverPhone) {
		// Reused on later loads, so only the text changes on a pull refresh.
		if (receiverView == null) {
			receiverView = new BottomGrayTextView(this);
		}
		receiverView.setText(getString(R.string.receiver_template,
				receiver == null ? "" : receiver, receiverPhone == null ? ""
						: receiverPhone));
	}

	/**
	 * Colours and radii are read from resources on first use and cached; null means not yet read.
	 */
	private Integer focusedDotColor, normalDotColor;
	private Integer focusedDotRadius, normalDotRadius;
	private Integer normalTextColor;

	private class ViewHolder {
		VerticleLineDotLine dotView;
		TextView stateView;
		TextView timeView;
	}

	@Override
	protected View getItemView(int position, View convertView,
			ViewGroup parent, LayoutInflater inflater) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflateView(R.layout.item_express_info, parent, false);
			viewHolder.dotView = (VerticleLineDotLine) convertView.findViewById(R.id.vldl);
			viewHolder.stateView = (TextView) convertView.findViewById(R.id.tv_state);
			viewHolder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
			// Lets links inside the state text respond to taps.
			viewHolder.stateView
					.setMovementMethod(LinkMovementMethod.getInstance());
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ExpressItem bean = getItemAt(position);

		// 第0个最大，颜色最深
		if (position == 0) {
			viewHolder.dotView.setTopLineVisible(false);
			viewHolder.dotView
					.setDotColor(focusedDotColor == null ? (focusedDotColor = getResources()
							.getColor(R.color.express_info_dotting_color))
							: focusedDotColor);
			viewHolder.dotView
					.setDotRadius(focusedDotRadius == null ? (focusedDotRadius = getResources()
							.getDimensionPixelSize(
									R.dimen.store_express_dot_radius_focused))
							: focusedDotRadius);
			viewHolder.stateView.setTextColor(focusedDotColor);
			viewHolder.timeView.setTextColor(focusedDotColor);
		} else {
			viewHolder.dotView.setTopLineVisible(true);
			viewHolder.dotView
					.setDotColor(normalDotColor == null ? (normalDotColor = getResources()
							.getColor(R.color.express_info_normal_color))
							: normalDotColor);
			viewHolder.dotView
					.setDotRadius(normalDotRadius == null ? (normalDotRadius = getResources()
							.getDimensionPixelSize(
									R.dimen.store_express_dot_radius_not_focused))
							: normalDotRadius);
			viewHolder.stateView
					.setTextColor(normalTextColor == null ? (normalTextColor = getResources()
							.getColor(R.color.express_info_txt_normal_color))
							: normalTextColor);
			viewHolder.timeView.setTextColor(normalTextColor);
		}

		// The last row has no line below it; with a single row, it is both first and last, so it
		// draws neither line.
		if (position == getItemCount() - 1) {
			viewHolder.dotView.setBottomLineVisible(false);
		} else {
			viewHolder.dotView.setBottomLineVisible(true);
		}

		// Forces the dot view to redraw with the new line, colour and radius settings.
		viewHolder.dotView.invalidate();
		viewHolder.stateView.setText(bean.state);
		viewHolder.timeView.setText(bean.time);

		return convertView;
	}

}
