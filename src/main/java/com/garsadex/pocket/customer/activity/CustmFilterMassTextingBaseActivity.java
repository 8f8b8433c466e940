/*
 * Backs a screen where the user picks which customers a mass text goes to. The screen shows a
 * label list fragment, topped by a header holding two toggleable options, and the second option
 * starts disabled. initListeners finds the fragment and installs the header. setupEmptyState then
 * wires item clicks, loads customer attributes to fill the labels (skipped when restored) and
 * loads a permission that decides whether the second option becomes enabled. Subclasses read the
 * choice back through getSelectedLabelDoc and getSelectedType, whose type codes match those of
 * getSelectionMode. A pending permission request is cancelled when a new one starts or the screen
 * finishes.
 */
package com.garsadex.pocket.customer.activity;

import android.view.View;
import android.widget.AdapterView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.CustmLabel;
import com.garsadex.pocket.customer.fragment.CustmLabelListFragment;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.customer.vo.CustomerAttrVo;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.uin.common.BaseActivity;
import com.garsadex.pocket.uin.widget.IconTextSelectView;
import com.garsadex.pocket.uin.widget.SelectLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class CustmFilterMassTextingBaseActivity extends BaseActivity implements AdapterView.OnItemClickListener, SelectLayout.OnSelectChangedListener {
	/**
	 * Null until initListeners assigns it; setupEmptyState, showLabels and getSelectedLabelDoc all
	 * dereference it, so initListeners has to run before them.
	 */
	protected CustmLabelListFragment labelListFragment;
	private View headerView;
	private SelectLayout selectLayout;
	/**
	 * Text for the synthetic "all" child, fetched from resources on first use in showLabels and
	 * reused for every later label.
	 */
	private String allLabelText;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_custm_mass_texting_filter;
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.filter_custm);
	}

	@Override
	protected void initListeners() {
		super.initListeners();

		// The cast relies on frag_labels in the layout being a CustmLabelListFragment.
		labelListFragment = (CustmLabelListFragment) getSupportFragmentManager().findFragmentById(R.id.frag_labels);

		headerView = createHeaderView();
		labelListFragment.addHeaderView(headerView);
		// -1 matches the id given to each synthetic "all" child in showLabels and the id passed to
		// toLabelDoc in getSelectedLabelDoc.
		labelListFragment.setAllLabelId(-1);
	}

	/**
	 * Adds the follow option first and the copy option second, so they sit at indexes 0 and 1;
	 * every index used elsewhere in this class depends on that order.
	 */
	private View createHeaderView() {
		View headerView = getLayoutInflater().inflate(R.layout.header_filter_custm_for_texting, null);

		selectLayout = (SelectLayout) headerView.findViewById(R.id.sl);
		selectLayout.setOnSelectChangedListener(this);

		int textSize = getResources().getDimensionPixelSize(R.dimen.mass_texting_custm_type_txt_size);

		IconTextSelectView followItemView = new IconTextSelectView(this);
		followItemView.setIcon(R.drawable.selected);
		followItemView.setText(R.string.follow_customer);
		followItemView.setContentBg(R.drawable.selector_round_rect_orange_gray);
		followItemView.setTextSize(textSize);
		selectLayout.addView(followItemView);

		IconTextSelectView copyToMeItemView = new IconTextSelectView(this);
		copyToMeItemView.setIcon(R.drawable.selected);
		copyToMeItemView.setText(R.string.copy_to_custmer);
		copyToMeItemView.setContentBg(R.drawable.selector_round_rect_orange_gray);
		copyToMeItemView.setTextSize(textSize);
		selectLayout.addView(copyToMeItemView);

		// The starting selection is applied before index 1 is disabled, so in modes 0 and 2 the
		// copy option shows as selected but stays disabled until loadCopyPermission enables it.
		applySelectionMode(selectLayout);

		selectLayout.setItemEnabled(false, 1);

		return headerView;
	}

	/**
	 * Mode 0 selects both options, mode 1 only index 0 and mode 2 only index 1; any other value
	 * leaves both unselected.
	 */
	private void applySelectionMode(SelectLayout shit) {
		int mode = getSelectionMode();
		switch (mode) {
			case 0:
				shit.setItemSelected(true, 0);
				shit.setItemSelected(true, 1);
				break;
			case 1:
				shit.setItemSelected(true, 0);
				break;
			case 2:
				shit.setItemSelected(true, 1);
				break;
		}
	}

	/** 如果子类要控制选择模式，可重写此方法 */
	protected int getSelectionMode() {
		// The default of 1 starts with only the follow option selected.
		return 1;
	}

	@Override
	protected void setupEmptyState() {
		super.setupEmptyState();

		labelListFragment.setOnItemClickListener(this);

		// Attributes are fetched only on a fresh start, but the permission is requested again
		// every time.
		if (!isRestored()) {
			loadCustomerAttr();
		}

		loadCopyPermission();
	}

	@Override
	protected String getLogTag() {
		return "CustmMassTextingFilterActivity";
	}

	@Override
	protected void onRetry() {
		setRetryViewVisible(false);
		loadCustomerAttr();
	}

	/**
	 * Wraps each record in a CustmLabel with a single synthetic child marked isChild and carrying
	 * id -1, so three records give three labels with one "all" child each; an empty list still
	 * clears and refreshes the fragment.
	 */
	protected void showLabels(List<CustomerLabelDoc.CustomerLabelRecord> labels) {
		List<CustmLabel> custmLabels = new ArrayList<CustmLabel>();
		for (CustomerLabelDoc.CustomerLabelRecord label : labels) {
			CustmLabel custmLabel = new CustmLabel();

			custmLabel.record = label;

			CustomerLabelDoc.CustomerLabelRecord shit = new CustomerLabelDoc.CustomerLabelRecord();
			shit.customerLabel = new CustomerLabelDoc.CustomerLabel(-1, allLabelText == null ? allLabelText = getString(R.string.all_of) : allLabelText);
			shit.isChild = true;

			custmLabel.children = new ArrayList<CustomerLabelDoc.CustomerLabelRecord>();
			custmLabel.children.add(shit);

			custmLabels.add(custmLabel);
		}

		labelListFragment.setLabels(custmLabels);
		labelListFragment.refresh();
	}

	private void loadCustomerAttr() {
		CustomerService.loadCustomerAttrs(new LoadCallback() {

			// Only onStart assigns this, so if onStart is not called before the result arrives,
			// neither the containers nor the retry view are shown.
			private boolean next;

			@Override
			public void onStart() {
				next = true;
				hideContainers();
			}

			@Override
			public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Results that arrive after the activity is finishing or destroyed are
						// dropped.
						if (isActivityDestroyed() || isFinishing()) {
							return;
						}

						if (next) {
							showContainers();
						}

						if (!result.isError) {
							CustomerAttrVo attrVo = (CustomerAttrVo) result.data;

							// A null value object or a null labelRecords list leaves the label
							// list unchanged.
							if (attrVo != null && attrVo.labelRecords != null) {
								showLabels(attrVo.labelRecords);
							}
						} else {
							if (next) {
								setRetryViewVisible(true);
							}

							logMessage("CustomerService.loadCustomerAttrs  returns error (" + result.errorCode + ")");
						}
					}
				});
			}

		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	protected CustomerLabelDoc getSelectedLabelDoc() {
		// Converts a copy of the fragment's selection, passing -1 as the id of the "all" entries.
		return CustmLabel.toLabelDoc(new ArrayList<CustmLabel>(labelListFragment.getSelectedLabels()), -1);
	}

	protected int getSelectedType() {
		List<Integer> indexes = selectLayout.getSelectedIndexes();
		return mapIndexesToType(indexes);
	}

	/**
	 * No selection gives -1, two indexes give 0, a single index 0 gives 1 and any other single
	 * index gives 2; for example [1] maps to 2. The codes match those read by applySelectionMode.
	 */
	private int mapIndexesToType(List<Integer> indexes) {
		int type = -1;
		if (indexes.size() <= 0) {
			type = -1;
		} else if (indexes.size() == 2) {
			type = 0;
		} else if (indexes.get(0) == 0) {
			type = 1;
		} else {
			type = 2;
		}
		return type;
	}

	@Override
	public void onBackPressed() {
		onBackClicked();
	}

	@Override
	public void finish() {
		super.finish();

		// Cancels the permission request only if it is still running, then drops the reference.
		if (permissionRequest != null && !permissionRequest.isCancelled()) {
			permissionRequest.cancel(true);
			permissionRequest = null;
		}
	}

	/** 请求"复制到客户"权限的task */
	private CustomerService.PermissionTask permissionRequest;

	/** 是否拥有"复制到客户"权限，当为false是，表示没权限 */
	private boolean copyPermitted;

	/** "复制到客户"权限是否已经加载完成 */
	private boolean permissionLoaded;

	/**
	 * On failure or without permission, only the selection of index 1 is cleared, so the option
	 * stays disabled as createHeaderView left it. Otherwise it is enabled, and it is selected only
	 * when confirmSend returns true.
	 */
	private void updateSelectionState(boolean failed, boolean permitted) {
		if (failed || !permitted) {
			if (selectLayout.isItemSelected(1)) {
				selectLayout.setItemSelected(false, 1);
			}
		} else {
			getSelectionMode();

			//不论哪种模式都可以选择复制到客户
			selectLayout.setItemEnabled(true, 1);
			if (confirmSend()) {
				selectLayout.setItemSelected(true, 1);
			}
		}
	}

	/**
	 * Decides whether the copy option is selected automatically once the permission allows it.
	 */
	protected abstract boolean confirmSend();

	/**
	 * Cancels any request still running before starting a new one, so at most one is tracked. On
	 * the UI thread, a permission level of 0 counts as not permitted and any other level as
	 * permitted; a null permission object counts as not permitted.
	 */
	private void loadCopyPermission() {
		if (permissionRequest != null && !permissionRequest.isCancelled()) {
			permissionRequest.cancel(true);
			permissionRequest = null;
		}

		permissionRequest = CustomerService.loadPermission(new CustomerService.PermissionCallback() {

			@Override
			public void startSyncNetPermissionCallback() {

			}

			@Override
			public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						permissionLoaded = true;
						if (result.isError) {
							updateSelectionState(true, false);

							logMessage("loadPermissionToEnterCopy callback error:" + result.errorCode);
						} else {
							CustomerService.PermissionInfo permission = (CustomerService.PermissionInfo) result.data;

							if (permission != null) {
								if (permission.level != 0) {
									copyPermitted = true;
								}
								updateSelectionState(false, permission.level != 0);
							} else {
								updateSelectionState(false, false);
								logMessage("permission == null");
							}
						}
					}
				});
			}

			@Override
			public void endSyncNetPermissionCallback() {
			}
		}, LegWorkPermission.PermissionType.PERMISSION_CUSTOMER);
	}

	@Override
	public void onSelectChanged(Set<Integer> selected, Set<Integer> unselected) {
	}
}
