/*
 * Supplies the label column of a FilterBar: it fetches customer attributes through
 * CustomerService, keeps the labels whose attribute is not switched off, and hands them to the bar
 * as top-level items, then serves each label's children with an "unlimited" entry in front. When a
 * multi-selection is confirmed, the picked parents and children are rebuilt into a
 * CustomerLabelDoc for the LabelDocListener and labelState moves to FILTERED. The load path and
 * the selection path share labelRecords: both loadChildItems and onMultiSelected index into it by
 * position, so they depend on the bar showing this same list.
 */
package com.garsadex.pocket.customer;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.LoadingSaveActivity;
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.pojo.CustomerAttr;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc.CustomerLabel;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc.CustomerLabelRecord;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.customer.vo.CustomerAttrVo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.uin.common.FilterBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class CustomerLabelFilterLoader implements FilterBar.ChildItemsLoader, FilterBar.MultiSelectListener, FilterBar.ItemsLoader {
	private LoadingSaveActivity activity;
	/**
	 * Null until the first successful load; after that the same list object is cleared and
	 * refilled on each reload, so positions held by the bar point into it.
	 */
	private List<Object> labelRecords;
	private FilterBar filterBar;
	private LabelDocListener listener;
    /**
     * Snapshot of the global label cache version; loadItems refetches when the cache version
     * differs from this value, and a load that brings back labels stores the cache version here
     * again.
     */
    private int labelVersion = CustomerPermissions.LabelCache.version;

    /**
     * FILTERED from a label pick until the list has been reloaded with it (the list sets NORMAL)
     */
    private int labelState = CustomerPermissions.LabelState.NORMAL;

    public int getLabelState() {
        return labelState;
    }

    public void setLabelState(int labelState) {
        this.labelState = labelState;
    }

    public int getLabelVersion() {
        return labelVersion;
    }

    public void setLabelVersion(int labelVersion) {
        this.labelVersion = labelVersion;
    }

    public List<Object> getLabelRecords() {
		return labelRecords;
	}

	public void setActivity(LoadingSaveActivity activity) {
		this.activity = activity;
	}

	public void setFilterBar(FilterBar filterBar) {
		this.filterBar = filterBar;
	}

	/**
	 * Position 0 of the child list is a synthetic "unlimited" record with id -1, followed by the
	 * parent's real children, so the child at list position n is childCustomerLabels[n - 1];
	 * onMultiSelected relies on this offset. With no labels loaded the bar gets a null list.
	 */
	@Override
	public void loadChildItems(FilterBar.ChildItemsCallback callback, int pos, int filterIndex) {
		if (labelRecords != null && labelRecords.size() > 0) {
			// pos indexes labelRecords directly, and the cast relies on loadLabels filling it only
			// with CustomerLabelRecord objects.
			CustomerLabelRecord parent = (CustomerLabelRecord) labelRecords.get(pos);
			List<Object> children = new ArrayList<Object>();

			CustomerLabelRecord record = new CustomerLabelRecord();
			record.customerLabel = new CustomerLabel(-1, activity.getString(R.string.unlimited));
			children.add(record);
			children.addAll(parent.childCustomerLabels);

			callback.onChildItemsLoaded(children, null, pos, filterIndex);
		} else {
			callback.onChildItemsLoaded(null, null, pos, filterIndex);
		}
	}

	@Override
	public void retry(FilterBar.ChildItemsCallback callback, int pos, int filterIndex) {

	}

	@Override
	public void cancelLoadChildItems(FilterBar.ChildItemsCallback callback, int pos, int filterIndex) {

	}

	/**
	 * With no list yet or a stale version it fetches and opens the panel as soon as loading
	 * starts. Otherwise it delivers the held list at once and starts a reload with no callback,
	 * which only refills labelRecords in place and notifies the bar of nothing.
	 */
	@Override
	public void loadItems(FilterBar.ItemsCallback callback, int filterIndex) {
        if (labelRecords == null || CustomerPermissions.LabelCache.version != labelVersion) {
            loadLabels(callback, filterIndex, true);
            AppLogger.log("CustmFilterLabelLoader", "LabelRecord version in Activity is  [ " + labelVersion + " ];    LabelRecord version in cache is [ " + CustomerPermissions.LabelCache.version + " ]");
        } else {
            callback.onItemsLoaded(labelRecords, -1, filterIndex);
            loadLabels(null, filterIndex, false);
            AppLogger.log("CustmFilterLabelLoader", "LabelRecord version in Activity is  [ " + labelVersion + " ];    LabelRecord version in cache is [ " + CustomerPermissions.LabelCache.version + " ]\npages == null");
        }

	}

	/**
	 * Retrying refetches with popupAfterFinish false, so onStart does not call showPopup again.
	 */
	@Override
	public void retry(FilterBar.ItemsCallback callback, int filterIndex) {
		loadLabels(callback, filterIndex, false);
	}

	@Override
	public void cancelLoadItems(FilterBar.ItemsCallback callback, int filterIndex) {
	}

	/**
	 * The popup opens in onStart, when loading begins, and only if popupAfterFinish is set.
	 * callback may be null for a silent refresh, and each use of it below is null-guarded.
	 */
	private void loadLabels(final FilterBar.ItemsCallback callback, final int filterIndex, final boolean popupAfterFinish) {
		LoadCallback loadCallback = new LoadCallback() {
			private boolean loadFinish;

			@Override
			public void onStart() {
				loadFinish = false;
				if (popupAfterFinish) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (activity.isFinishing() || activity.isActivityDestroyed()) {
								return;
							}
							if (callback != null)
								callback.showPopup(filterIndex);
						}
					});
				}
			}

			@Override
            public <T> void onResult(final ResultCallback.CallbackResult<T> callbackResult) {
				// Results are applied on the UI thread and dropped if the activity is finishing or
				// destroyed, leaving labelRecords and labelVersion unchanged in that case.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (activity.isFinishing() || activity.isActivityDestroyed()) {
							return;
						}
						// labelVersion is not updated on error, so a stale version still triggers
						// a refetch on the next loadItems.
						if (callbackResult.isError) {
							if (callback != null)
								callback.onLoadError(callbackResult.errorCode, filterIndex);
						} else {
							CustomerAttrVo vo = (CustomerAttrVo) callbackResult.data;
							// Cleared before the null check, so a response without labelRecords
							// leaves the shown list empty and labelVersion unchanged.
							if (labelRecords != null)
								labelRecords.clear();
							if (vo != null && vo.labelRecords != null) {
								if (labelRecords == null)
									labelRecords = new ArrayList<Object>();
								// Holds attrType values of switched-off label attributes, matched
								// against customerLabel.id below; stays null when vo.labelAttrs is
								// null.
								Set<Object> notAttrIds = null;
								if (vo.labelAttrs != null) {
									notAttrIds = new HashSet<Object>();
									// Example: attrs with attrType 7 and onOff 0 and attrType 8
									// and onOff 1 give the set {7}, so a record whose
									// customerLabel.id is 7 is removed and one with id 8 is kept.
									for (CustomerAttr ca : vo.labelAttrs) {
										if (ca.onOff == 0) {
											notAttrIds.add(ca.attrType);
										}
									}
								}
								// drop labels of switched-off attributes, or all labels when no attribute info came back
								ListIterator<CustomerLabelDoc.CustomerLabelRecord> iterator = vo.labelRecords.listIterator();
								while (iterator.hasNext()) {
									CustomerLabelDoc.CustomerLabelRecord record = iterator.next();
									if (record.customerLabel != null && (notAttrIds == null || notAttrIds.contains(record.customerLabel.id))) {
										// Removal goes through the iterator and edits
										// vo.labelRecords itself; records with no customerLabel
										// are kept in every case.
										iterator.remove();
									}
								}
								labelRecords.addAll(vo.labelRecords);
								if (callback != null) {
									// The loading indicator is hidden only when a callback was
									// passed.
									filterBar.hideLoading(filterIndex);
								}
								// Picks onItemsRefreshed when loadFinish is set and onItemsLoaded
								// otherwise; both pass -1 as the selected index.
								if (loadFinish) {
									if (callback != null)
										callback.onItemsRefreshed(labelRecords, -1, filterIndex);
								} else {
									if (callback != null)
										callback.onItemsLoaded(labelRecords, -1, filterIndex);
								}
                                // Stored only after a response carrying labelRecords has been
                                // applied.
                                labelVersion = CustomerPermissions.LabelCache.version;
							}
						}
					}
				});
			}
		};
		CustomerService.loadCustomerAttrs(loadCallback);
	}

    /**
     * Keys are parent positions in labelRecords and values are positions in the child list built
     * by loadChildItems. Example: {2: [1, 3]} builds a record for parent 2 holding its
     * childCustomerLabels[0] and [2]; {4: [0]} means only "unlimited" was picked, so parent 4 is
     * skipped. A null map changes nothing and notifies no one.
     */
    @Override
    public void onMultiSelected(Map<Integer, Integer[]> pageIndexArrayMap, int positionId, int pos) {
        if(pageIndexArrayMap != null){
            Set<Entry<Integer, Integer[]>> entrySet = pageIndexArrayMap.entrySet();
            CustomerLabelDoc customerLabelDoc = new CustomerLabelDoc();
            for (Entry<Integer, Integer[]> entry : entrySet) {
                CustomerLabelRecord curParentIdCustomerLabelRecord = new CustomerLabelRecord();
                List<CustomerLabelRecord> children = new ArrayList<CustomerLabelDoc.CustomerLabelRecord>();
                CustomerLabelRecord parentRecord = (CustomerLabelRecord) getLabelRecords().get(entry.getKey());
                Integer[] childIds = entry.getValue();
                if (childIds.length == 1 && childIds[0] == 0) {
                    continue;
                }
                for (int id : childIds) {
                    children.add(parentRecord.childCustomerLabels.get(id - 1));
                }
                curParentIdCustomerLabelRecord.customerLabel = parentRecord.customerLabel;
                curParentIdCustomerLabelRecord.childCustomerLabels = children;
                customerLabelDoc.labelRecords.add(curParentIdCustomerLabelRecord);
            }
            // FILTERED when at least one parent kept a child selection, NORMAL when every entry
            // was skipped or the map was empty.
            labelState = customerLabelDoc.labelRecords.isEmpty() ? CustomerPermissions.LabelState.NORMAL
                    : CustomerPermissions.LabelState.FILTERED;
            if (listener != null) {
                listener.onLabelDocReady(customerLabelDoc);
            }
        }
    }

    public void setListener(LabelDocListener listener) {
		this.listener = listener;
	}

	/**
	 * Receives the CustomerLabelDoc built in onMultiSelected, which holds only parents with at
	 * least one real child picked.
	 */
	public interface LabelDocListener {
		void onLabelDocReady(CustomerLabelDoc customerLabelDoc);
	}

    /**
     * 两个列表都为空时相等；否则逐个比较标签及其子标签
     */
    public static boolean areLabelRecordsEqual(List<CustomerLabelRecord> from, List<CustomerLabelRecord> to) {
        // Past this check at least one list has elements, so a null on either side or a size
        // mismatch means unequal.
        if ((from == null || from.size() <= 0) && (to == null || to.size() <= 0)) {
            return true;
        } else if (from == null) {
            return false;
        } else if (to == null) {
            return false;
        } else if (from.size() != to.size()) {
            return false;
        }
        boolean equals;
        // Each record of from only needs some equal record in to with matching children, where
        // null and empty child lists count as equal. Records are not paired off, so duplicates in
        // from can all match the same record in to.
        for (CustomerLabelRecord fromRecord : from) {
            equals = false;
            List<CustomerLabelRecord> fromChildLabels = fromRecord.childCustomerLabels;
            for (CustomerLabelRecord toRecord : to) {
                if (fromRecord.equals(toRecord)) {
                    List<CustomerLabelRecord> toChildLabels = toRecord.childCustomerLabels;
                    if ((fromChildLabels == null || fromChildLabels.size() <= 0) && (toChildLabels == null || toChildLabels.size() <= 0)) {
                        equals = true;
                        break;
                    }
                    // Child lists are compared with List.equals, which is ordered and element by
                    // element, unlike the top level.
                    if (fromChildLabels != null && toChildLabels != null && fromChildLabels.equals(toChildLabels)) {
                        equals = true;
                        break;
                    }
                }
            }
            if (!equals) {
                return false;
            }
        }
        return true;
    }
}
