/*
 * Paged list of the user's coupons. The first page loads when the page is entered, pull-to-refresh
 * loads the first page again, and scrolling asks for the next page. The three kinds of request go
 * through requestCoupons, each with its own callback built in initCallbacks. Each callback moves
 * its work to the UI thread and does nothing once the activity is finishing or destroyed. A
 * next-page query holds a page size of 10 and, when the last loaded coupon is invalid, that
 * coupon's gainedTime. Row binding caches the two top-margin dimensions in fields so they are
 * looked up only once.
 */
package com.garsadex.pocket.store.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garsadex.natgas.R;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.store.entity.Coupon;
import com.garsadex.pocket.store.util.CouponErrorHelper;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.store.widget.CouponView;

import java.util.List;

public class MyCouponListActivity extends MyCouponListBaseActivity {

    /**
     * Protected so that subclasses can pass it to requestCoupons. All three callbacks stay null
     * until initCallbacks runs, so a request made earlier would carry a null callback.
     */
    protected StoreCallback<List<Coupon>> firstPageCallback;

    private StoreCallback<List<Coupon>> nextPageCallback;

    private StoreCallback<List<Coupon>> refreshCallback;

    @Override
    protected void initListView() {
        super.initListView();
        // Scroll loading is turned on and the loading state starts before any data arrives.
        refreshListView.setScrollLoadEnabled(true);
        refreshListView.startLoading();
    }

    @Override
    protected String getShowInvalidText() {
        return getString(R.string.show_invalid_coupons);
    }

    /**
     * Returns true only when the list is non-empty and its last coupon is invalid. A null or empty
     * list gives false.
     */
    private boolean isLastCouponInvalid() {
        List<Coupon> coupons = getListData();
        if (coupons != null && !coupons.isEmpty() && !coupons.get(coupons.size() - 1).isValid()) {
            return true;
        }
        return false;
    }

    @Override
    protected void initCallbacks() {
        super.initCallbacks();
        firstPageCallback = new StoreCallback<List<Coupon>>() {
            @Override
            public void onSuccess(final List<Coupon> ts) {
                // 回调的线程不确定
                MyCouponListActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // 页面可能有销毁
                        if (!MyCouponListActivity.this.isFinishing() && !isActivityDestroyed()) {
                            dismissLoadingDialog();
                            if (ts != null) {
                                // The first page replaces the list rather than adding to it, and
                                // updateLoadMore decides from ts whether paging continues.
                                setListData(ts);
                                // 判断是否需要下一页
                                updateLoadMore(ts, true);
                            }
                            // The footer is shown even when ts is null.
                            setFooterVisible(true);
                        }
                    }
                });
            }

            @Override
            public void onError(final int errCode, final String errDesc) {
                // 回调的线程不确定
                MyCouponListActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // 页面可能有销毁
                        if (!MyCouponListActivity.this.isFinishing() && !isActivityDestroyed()) {
                            dismissLoadingDialog();
                            // On a first-page error the existing list data is left alone and only
                            // the error view is shown.
                            setErrorVisible(true);
                        }
                    }
                });
            }
        };
        refreshCallback = new StoreCallback<List<Coupon>>() {
            @Override
            public void onSuccess(final List<Coupon> ts) {
                // 回调的线程不确定
                MyCouponListActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // 页面可能有销毁
                        if (!MyCouponListActivity.this.isFinishing() && !isActivityDestroyed()) {
                            // The pull-refresh indicator is ended rather than the loading dialog,
                            // and the data is handled as for the first page.
                            onRefreshComplete();
                            if (ts != null) {
                                setListData(ts);
                                // 判断是否需要下一页
                                updateLoadMore(ts, true);
                            }
                            setFooterVisible(true);
                        }
                    }
                });
            }

            @Override
            public void onError(final int errCode, final String errDesc) {
                // 回调的线程不确定
                MyCouponListActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // 页面可能有销毁
                        if (!MyCouponListActivity.this.isFinishing() && !isActivityDestroyed()) {
                            onRefreshComplete();
                            // A refresh error keeps the old list and only reports the error.
                            CouponErrorHelper.showError(MyCouponListActivity.this, errCode, errDesc);
                        }
                    }
                });
            }
        };
        nextPageCallback = new StoreCallback<List<Coupon>>() {
            @Override
            public void onSuccess(final List<Coupon> ts) {
                // 回调的线程不确定
                MyCouponListActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // 页面可能有销毁
                        if (!MyCouponListActivity.this.isFinishing() && !isActivityDestroyed()) {
                            onLoadMoreComplete();
                            if (ts != null) {
                                appendListData(ts);
                            }
                            // A null or empty page ends paging, and scroll loading is turned back
                            // on after each successful page.
                            if (ts == null || ts.isEmpty()) {
                                setHasMore(false);
                            }
                            refreshListView.setScrollLoadEnabled(true);
                        }
                    }
                });
            }

            @Override
            public void onError(final int errCode, final String errDesc) {
                // 回调的线程不确定
                MyCouponListActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // 页面可能有销毁
                        if (!MyCouponListActivity.this.isFinishing() && !isActivityDestroyed()) {
                            onLoadMoreComplete();
                            CouponErrorHelper.showError(MyCouponListActivity.this, errCode, errDesc);
                            // Example: if the last coupon is valid, the failed load turns scroll
                            // loading off and shows the footer. If it is invalid, scroll loading
                            // stays on and another scroll tries again.
                            if (!isLastCouponInvalid()) {
                                refreshListView.setScrollLoadEnabled(false);
                                setFooterVisible(true);
                            }
                        }
                    }
                });
            }
        };
    }

    /**
     * Stored in the row's tag so a recycled row skips the findViewById lookup.
     */
    private class CouponViewHolder {
        public CouponView couponView;
    }

    /**
     * Null until row 0 is first bound, then it holds the looked-up dimension for every later row
     * 0.
     */
    private Integer firstTopMargin;

    /**
     * Null until the first non-first row is bound, then reused.
     */
    private Integer topMarginNormal;

    @Override
    protected void onListReady() {
        super.onListReady();
        // The list is reloaded every time it reports ready.
        reloadList();
    }

    @Override
    protected View getItemView(int pos, View convertView, ViewGroup parent, LayoutInflater inflater) {
        CouponViewHolder holder;
        // A new view is inflated only when there is no recycled view. Otherwise the holder is read
        // from the tag.
        if (convertView == null) {
            holder = new CouponViewHolder();
            convertView = inflater.inflate(R.layout.view_coupon, parent, false);
            holder.couponView = (CouponView) convertView.findViewById(R.id.cv_coupon);
            convertView.setTag(holder);
        } else {
            holder = (CouponViewHolder) convertView.getTag();
        }
        Coupon coupon = getItemAt(pos);
        bindCouponView(coupon, holder, pos);
        return convertView;
    }

    private void bindCouponView(Coupon coupon, CouponViewHolder holder, int pos) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.couponView.getLayoutParams();
        // With no layout params the margin step is skipped, but the coupon is still bound.
        if (lp != null) {
            Integer topMargin;
            // Row 0 uses coupon_margin_top_when_first and every other row uses coupon_margin_top.
            if (pos == 0) {
                if (firstTopMargin == null) {
                    topMargin = getResources().getDimensionPixelSize(R.dimen.coupon_margin_top_when_first);
                    firstTopMargin = topMargin;
                } else {
                    topMargin = firstTopMargin;
                }
            } else {
                if (topMarginNormal == null) {
                    topMargin = getResources().getDimensionPixelSize(R.dimen.coupon_margin_top);
                    topMarginNormal = topMargin;
                } else {
                    topMargin = topMarginNormal;
                }
            }
            lp.topMargin = topMargin;
            holder.couponView.setLayoutParams(lp);
        }
        holder.couponView.setValid(coupon.isValid());
        holder.couponView.setName(coupon.name);
        holder.couponView.setType(coupon.type);
        holder.couponView.setNum(coupon.num);
        // Preformatted text wins, and endTime is used only when expiredTimeStr is null.
        if (coupon.expiredTimeStr != null) {
            holder.couponView.setExpiredTimeStr(coupon.expiredTimeStr);
        } else {
            holder.couponView.setExpiredTime(coupon.endTime);
        }
    }

    @Override
    protected void loadFirstPage() {
        showLoading();
        // A null query asks for the first page, the same as a pull refresh.
        requestCoupons(null, firstPageCallback);
    }

    @Override
    protected void onEnterPage() {
        super.onEnterPage();
        loadFirstPage();
    }

    /**
     * Every load passes through here with the flag true, so a subclass can override this method to
     * change how coupons are fetched.
     */
    protected void requestCoupons(StoreService.CouponQuery couponQuery, StoreCallback<List<Coupon>> callback) {
        StoreService.getCoupons(couponQuery, callback, true);
    }

    @Override
    protected void onPullRefresh() {
        super.onPullRefresh();
        // Paging is re-armed and scroll loading is switched off for the refresh, so a next-page
        // load does not run against the list while it is being reloaded.
        setHasMore(true);
        refreshListView.setScrollLoadEnabled(false);
        // 再加载第一页
        StoreService.CouponQuery query = null;
        requestCoupons(query, refreshCallback);
    }

    @Override
    protected void loadNextPage() {
        List<Coupon> coupons = getListData();
        StoreService.CouponQuery query = null;
        // A null list sends a null query, which is the same request as the first page.
        if (coupons != null) {
            query = new StoreService.CouponQuery();
            if (coupons.size() > 0) {
                Coupon coupon = coupons.get(coupons.size() - 1);
                // gainedTime is set only when the last coupon is invalid. Example: ten valid
                // coupons give a query with only pageSize 10, while a last invalid coupon gained
                // at time T also sends gainedTime T.
                if (!coupon.isValid()) {
                    query.gainedTime = coupon.gainedTime;
                }
            }
            query.pageSize = 10;
        }
        requestCoupons(query, nextPageCallback);
    }

}
