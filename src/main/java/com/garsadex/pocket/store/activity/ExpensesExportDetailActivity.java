/*
 * Shows a store product detail screen whose header adds a staff-selection row for choosing which
 * contacts a service covers. createHeaderView inflates the header and binds the shared views that
 * the base class declares; bindProduct fills the product card and the picture strip;
 * bindServiceInfo shows the validity line and, for managers, loads the saved selection. Selection
 * state lives in selectedContacts and contactListId: the loader in bindServiceInfo sets both, a
 * click on the row opens the contact chooser, and the chooser's answer comes back through
 * onNewIntent, which rewrites selectedContacts and the row label. A single contact whose serverId
 * is 1 stands for all members.
 */
package com.garsadex.pocket.store.activity;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.store.adapter.StoreDetailAdapter;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.entity.ServerItemInfo;
import com.garsadex.pocket.store.util.ContactSelectHelper;
import com.garsadex.pocket.store.util.PeriodFormatter;
import com.garsadex.pocket.store.util.PriceFormatter;
import com.garsadex.pocket.store.widget.StoreDetailTextView;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workflow.widget.TextFieldView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExpensesExportDetailActivity extends BaseStoreDetailActivity implements
		View.OnClickListener {

	private TextFieldView staffNumView;
	/**
	 * Set by the selection loader in bindServiceInfo and handed to
	 * ContactSelectHelper.handleSelectResult in onNewIntent; it stays 0 until that loader has
	 * answered.
	 */
	private long contactListId;
	/**
	 * Current selection, cleared and refilled in place by both the loader and the chooser result;
	 * a lone Contact with serverId 1 means all members.
	 */
	private List<Contact> selectedContacts = new ArrayList<Contact>();

	private View serviceInfoView;
	private View staffNumLine;

	@Override
	public View createHeaderView() {
		View headerView = LayoutInflater.from(this).inflate(
				R.layout.store_expenses_detail_activity, null);

		recyclerView = (RecyclerView) headerView
				.findViewById(R.id.recycler_main);
		detailView = (StoreDetailTextView) headerView
				.findViewById(R.id.detail);
		// Hidden until bindProduct receives a non-null product.
		detailView.setVisibility(View.GONE);

		// Orientation 0 is LinearLayoutManager.HORIZONTAL, so the product pictures scroll
		// sideways.
		recyclerView.setLayoutManager(new LinearLayoutManager(this, 0, false));
		subtitleView = (TextView) headerView.findViewById(R.id.store_period);
		// Hidden until bindServiceInfo finds a valid service.
		subtitleView.setVisibility(View.GONE);
		// 员工数
		staffNumView = (TextFieldView) headerView
				.findViewById(R.id.staff_num);
		TextView tv = staffNumView.getItemLabelTextView();
        // Caps the label width, so a long label wraps instead of growing past this dimension.
        int maxWidth = getResources().getDimensionPixelSize(R.dimen.lable_max_width2);
        tv.setMaxWidth(maxWidth);
		serviceInfoView = headerView.findViewById(R.id.service_info);
		staffNumLine = headerView.findViewById(R.id.staff_num_line);

		// Stays hidden until bindServiceInfo receives non-null data.
		serviceInfoView.setVisibility(View.GONE);

		// Placeholder label, shown until the saved selection has loaded.
		staffNumView.setTextItemValue(R.string.notify_all_persons);

		// For managers, bindServiceInfo later replaces this listener with one that opens the
		// contact chooser.
		staffNumView.setOnClickListener(this);
		return headerView;
	}

	@Override
	public int getTitleResId() {
		return R.string.enterprise_service_detail;
	}

	@Override
	public void setupSubclassUi() {
		adapter = new StoreDetailAdapter(this);
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		v.getId();
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		// The chooser's result arrives as a new intent. For example, chooseIds [1] becomes one
		// placeholder Contact with serverId 1 and the all_member label; chooseIds [5, 8, 9] copies
		// selectedList and shows "3" followed by person_title.
		ContactSelectHelper.handleSelectResult(intent, this, contactListId,
				2,
				new ContactSelectHelper.ContactsResultCallback() {
					@Override
					public void onResult(List<Long> chooseIds,
							List<Contact> selectedList) {

						// A null chooseIds counts as 0, which takes the else branch and empties
						// the selection unless selectedList is non-null.
						int selectCount = chooseIds == null ? 0 : chooseIds
								.size();
						// 只选了 id 为 1 的一项表示全体成员
						if (selectCount == 1 && chooseIds.get(0) == 1) {
							selectedContacts.clear();
							Contact contact = new Contact();
							contact.serverId = 1;
							selectedContacts.add(contact);
							staffNumView
									.setTextItemValue(getString(R.string.all_member));
						} else {
							selectedContacts.clear();
							if (selectedList != null) {
								selectedContacts.addAll(selectedList);
							}
							// The count shown comes from chooseIds, not from the size of
							// selectedList.
							staffNumView.setTextItemValue(selectCount
									+ getString(R.string.person_title));
						}
					}
				});
	}

	@Override
	public void bindProduct(Product data, boolean fromIm) {
		if (data != null) {
			this.product = data;
			detailView.setStoreIcon(product.getIcon());
			detailView.setVisibility(View.VISIBLE);
			detailView.setStoreTxt(product.name);
			detailView.setStoreDetail(product.descD);
			
			// Yearly wording is the default; periodTimeType "1" keeps it, "2" switches to the
			// monthly string, and any other value or missing extras leave the default.
			detailView.setStorePriceValue(getString(R.string.price_of_year,
					PriceFormatter.formatPrice(data.price),
					PeriodFormatter.formatPeriod(this.product.extras)));
			if (this.product != null && this.product.getExtras() != null) {
				Map<String, String> map = this.product.extras;
				String type = map.get("periodTimeType");
				if ("1".equals(type)) {
					detailView.setStorePriceValue(getString(R.string.price_of_year,
							PriceFormatter.formatPrice(data.price),
							PeriodFormatter.formatPeriod(this.product.extras)));
				} else if ("2".equals(type)) {
					detailView.setStorePriceValue(getString(R.string.price_of_month,
							PriceFormatter.formatPrice(data.price),
							PeriodFormatter.formatPeriod(this.product.extras)));
				}
			}
			adapter.setPictures(getPictureAttachments(data));

			// 动态计算高度
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) recyclerView
					.getLayoutParams();
			// The strip height follows the adapter's layout: one fixed dimension for horizontal
			// pictures and another for vertical ones.
			if (adapter.isHorizontal()) {
				llp.height = getResources().getDimensionPixelSize(
						R.dimen.store_image_horizontal);
			} else {
				llp.height = getResources().getDimensionPixelSize(
						R.dimen.store_image_vertical);
			}
			recyclerView.setLayoutParams(llp);
		}
	}

	@Override
	public void bindServiceInfo(ServerItemInfo data) {

		if (data != null) {
			// The service block is shown first; the manager and fromIm checks below may hide it
			// again.
			serviceInfoView.setVisibility(View.VISIBLE);
			// 显示颜色可用服务
			if (isServiceValid(data)) {
				subtitleView.setText(getString(R.string.buy_service_period,
						DateUtils.format(data.endTime, DateUtils.DATE_FORMAT)));
				subtitleView.setVisibility(View.VISIBLE);
			} else {
				subtitleView.setVisibility(View.GONE);
			}
		} else {
			AppLogger.info("BaseStoreDetailActivity", "data is null");
			serviceInfoView.setVisibility(View.GONE);
		}
		// 增减员工入口
		if (!isManager) {
			staffNumView.setVisibility(View.GONE);
			staffNumLine.setVisibility(View.GONE);
			// 员工数也没有的时候，隐藏该线和视图
			if (subtitleView.getVisibility() == View.GONE) {
				serviceInfoView.setVisibility(View.GONE);
			}
		} else {
			staffNumView.setVisibility(View.VISIBLE);
			staffNumLine.setVisibility(View.VISIBLE);
			// Loads the saved selection asynchronously; the label and the click handler are only
			// set once the callback runs.
			ContactSelectHelper.loadSelectedContacts(
					this,
					2,
					new ContactSelectHelper.ContactsSelectCallback() {
						@Override
						public void onContactsSelected(long newListId,
								List<Contact> contactList) {
							// Stored for onNewIntent, which needs this id to handle the chooser's
							// answer.
							contactListId = newListId;
							// A null list keeps whatever selection is already held.
							if (contactList != null) {
								selectedContacts.clear();
								selectedContacts.addAll(contactList);
							}
							int selectCount = selectedContacts == null ? 0
									: selectedContacts.size();

							// A single entry with serverId 1 is the all-members marker, so it
							// shows all_member instead of "1" followed by person_title.
							if (selectCount == 1
									&& selectedContacts.get(0).serverId == 1l) {
								staffNumView.setTextItemValue(getString(R.string.all_member));
							} else {
								staffNumView.setTextItemValue(selectCount
										+ getString(R.string.person_title));
							}
							// Replaces the activity-level listener; the chooser is opened with the
							// current list and with isAll set when the all-members marker is the
							// only entry.
							staffNumView
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											boolean isAll = false;
											if (selectedContacts.size() == 1
													&& selectedContacts.get(0).serverId == 1l) {
												isAll = true;
											}

											startContactChooser(
													ExpensesExportDetailActivity.this,
													getString(R.string.expenses_export_staff_select),
													isAll, selectedContacts);
										}
									});

						}
					});
		}
		// fromIm is not declared here; when it is set, the whole service block is hidden whatever
		// the branches above decided.
		if (fromIm) {
			// 员工和服务都没有的时候，不显示
			serviceInfoView.setVisibility(View.GONE);
		}
	}
}
