package com.garsadex.pocket.uin.common;

import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.garsadex.natgas.R;
import com.garsadex.pocket.store.activity.StorePrivilegeActivity;
import com.garsadex.pocket.store.activity.profession.StoreProfessionPrivilegeActivity;
import com.garsadex.pocket.store.util.StoreFeatureChecker;
import com.garsadex.pocket.utils.filter.ItemFilter;
import com.uilib.pullrefresh.ui.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ListView} 列表对比较多的需求来说，都是一样的实现。 比如怎样下拉刷新，分页加载，何时显示提示视图。空列表时提示用户什么的。
 * 所以这边提供个基础的 {@link ListActivity}，为了支持下拉刷新和提示用户，所有 {@link Activity} 统一继承
 * {@link RefreshActivity}
 *
 *         统一类似逻辑的代码，统一功能和交互。
 *
 */
public abstract class BaseListActivity<T> extends RefreshActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * listView is the refreshable view inside pullListView; both are set in findViews.
     */
    protected FloatingFreeListView listView;
    protected FloatingFreePullListView pullListView;


    /**
     * {@link ListView} 的数据适配器
     */
    protected BaseAdapter adapter;

    /**
     * Created lazily by inflateView or by ItemAdapter, whichever runs first.
     */
    private LayoutInflater inflater;

    /**
     * {@link ListView} 要展示的数据
     */
    protected List<T> items = new ArrayList<T>();

    /**
     * What showLoadingView shows: mode 0 (the default) the loading dialog, mode 1 a spinner in the
     * middle of the list area, which leaves the title bar usable while the first page loads.
     */
    protected final ListLoadingIndicator LoadingIndicator = new ListLoadingIndicator();

    @Override
    protected boolean usesFloatingHeader() {
        return true;
    }

    /**
     * 返回下拉刷新的控件
     */
    @Override
    protected PullToRefreshBase getPullView() {
        return pullListView;
    }

    @Override
    protected final int getLayoutId() {
        // Final because findViews expects R.id.list_view in this layout to be a
        // FloatingFreePullListView.
        return R.layout.view_floating_free_pull_listview;
    }

    @Override
    protected void findViews() {
        super.findViews();

        pullListView = (FloatingFreePullListView) findViewById(R.id.list_view);
        listView = pullListView.getRefreshableView();
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void setupAdapter() {
        super.setupAdapter();
        setupPullRefresh(pullListView);
        // Returning null from createAdapter selects the default ItemAdapter over items.
        adapter = createAdapter();

        if (adapter == null) {
            adapter = new ItemAdapter(items);
        }

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }


    /**
     * Override to supply a custom adapter. getItemView and the other hooks are then not called by
     * this class.
     */
    protected BaseAdapter createAdapter() {
        return null;
    }

    /**
     * 获取列表要展示的数据总数
     */
    public int getItemCount() {
        return items.size();
    }

    /**
     * 获取特定位置对应的数据项，重写这个方法，返回 类型为T的数据项对象
     *
     * @param position 数据项位置
     */
    public T getItemAt(int position) {
        return items.get(position);
    }

    protected long getItemIdAt(int position) {
        return position;
    }

    protected int getItemViewTypeCount() {
        return 1;
    }

    protected int getItemViewTypeAt(int position) {
        return 0;
    }
    /**
     * Returns the first accepted item, not its index. It returns null when nothing matches, or
     * when the matched item is null.
     */
    public T findItem(ItemFilter<T> filter) {
        T res = null;
        for (int i = 0; i < getItemCount(); i++) {
            T item = getItemAt(i);
            if (filter.accept(item)) {
                res = item;
                break;
            }
        }
        return res;
    }

    protected int indexOfItem(T item) {
        // Uses equals and gives -1 when absent.
        return items != null ? items.indexOf(item) : -1;
    }

    /**
     * Called only from replaceItems, with the new size.
     */
    protected void onItemCountChanged(int newCount) {
    }

    /**
     * 实现该方法，根据数据项显示UI效果
     *
     * @param position       当前数据项的位置
     * @param convertView    处理过的UI View。建议好好处理 View，少点 UI 卡的概率
     * @param parent         顶层  {@link ViewGroup}
     * @param layoutInflater {@link LayoutInflater}。 方便根据xml来构造 View。已经初始化好了，不再需要在
     *                       每个页面初始化。
     */
    protected abstract View getItemView(int position, View convertView, ViewGroup parent,
                                        LayoutInflater layoutInflater);

    protected final ViewGroup getHeaderContainer() {
        return listView.getHeaderContainer();
    }

    protected final ViewGroup getFooterContainer() {
        return listView.getFooterContainer();
    }

    /**
     * 添加 {@link ListView} 头部 View
     *
     * @param headerView 要添加的 header view
     */
    protected final void addHeaderViewAt(View headerView, int index) {
        listView.addToHeaderAt(headerView, index);
    }

    /**
     * 添加 {@link ListView} 头部 View
     *
     * @param headerView 要添加的 header view
     */
    protected final void addHeaderView(View headerView) {
        listView.addToHeader(headerView);
    }

    protected final void addFooterView(View footerView) {
        listView.addToFooter(footerView);
    }
    protected final void removeHeaderView(View headerView) {
        listView.removeFromHeader(headerView);
    }

    /**
     * 设置是否还有更多数据
     *
     * @param hasMore true 上拉表示，还会根据条件去获取更多数据；false 不会再获取更多数据
     */
    protected void setHasMore(boolean hasMore) {
        // Calls made before findViews are ignored.
        if (pullListView != null) {
            pullListView.setHasMoreData(hasMore);
        }
    }

    protected void setPullLoadEnabled(boolean enabled) {
        if (pullListView != null) {
            pullListView.setPullLoadEnabled(enabled);
        }
    }
    /**
     * 隐藏 {@link ListView} 的触摸效果颜色块，如果你的项目中，列表的点击没有想要的效果，或者颜色不太一致，请试试调用这个。
     */
    protected final void hideSelector() {
        listView.setSelector(R.drawable.empty_drawable);
    }

    /**
     * 设置或者替换当前显示的数据
     *
     * @param newItems 新数据的数据源
     */
    protected void setItems(List<T> newItems) {
        replaceItems(newItems, false);
    }

    /**
     * 设置或者替换当前显示的数据
     *
     * @param newItems  新数据的数据源
     * @param isRefresh 为 true 时，按列表是否为空更新空列表提示
     */
    protected void replaceItems(List<T> newItems, boolean isRefresh) {
        // 清除之前保存的item
        items.clear();
        // The list is refilled in place so the adapter keeps the same reference. newItems must not
        // be null.
        items.addAll(newItems);
        adapter.notifyDataSetChanged();

        // The empty tip is changed only when isRefresh is true.
        if (isRefresh) {
            if (items.isEmpty()) {
                showEmptyTip(true);
            } else {
                showEmptyTip(false);
            }
        }

        onItemCountChanged(items.size());
    }

    protected List<T> getItems() {
        return items;
    }

    /**
     * After the saved fields are back (BaseActivity's restore), the list is filled again through
     * restoreListData.
     */
    @Override
    protected void onRestoreComplete() {
        super.onRestoreComplete();
        restoreListData();
    }

    /**
     * Shows the restored list. Subclasses that carry their rows in saved fields put them back into
     * the items here.
     */
    protected void restoreListData() {
        notifyDataChanged();
    }

    /** Puts the list back at its start: first row on top, load-more on again. */
    protected void resetListView() {
        setHasMore(true);
        listView.setSelection(0);
    }

    protected void showLoadingView() {
        LoadingIndicator.show();
    }

    protected void hideLoadingView() {
        LoadingIndicator.hide();
    }

    /**
     * 解析完拉到的数据后调用该方法，逐个添加到列表逐个item中<br>
     * 这样只需作一次刷新。当数据加载完毕后
     *
     * @param newItems 新增的列表项
     */
    protected final void appendItems(List<T> newItems) {
        // A null list adds nothing, but the adapter is still notified.
        if (newItems != null)
            items.addAll(newItems);
        adapter.notifyDataSetChanged();
    }

    protected final void clearItems() {
        clearItemsWithMore(false);
    }
    /**
     * 清空{@link ListView} 列表项数据
     *
     * @param isRefresh 为 true 时显示空列表提示
     */
    protected final void clearItemsWithMore(boolean isRefresh) {
        items.clear();
        adapter.notifyDataSetChanged();
        // When isRefresh is false the tip is left as it was.
        if (isRefresh) {
            showEmptyTip(isRefresh);
        }
    }

    protected final T removeItemAt(int position) {
        return removeItem(position, false);
    }

    /**
     * Does not notify the adapter, so callers should call notifyDataChanged. A position at or past
     * the end gives null; a negative one throws.
     */
    protected final T removeItem(int position, boolean isRefresh) {
        T t = null;
        if (position < getItemCount()) {
            t = items.remove(position);
            if (isRefresh) {
                if (items.isEmpty()) {
                    showEmptyTip(true);
                }
            }
        }

        return t;
    }


    /**
     * 通知列表更新显示数据
     */
    public final void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

    protected final int getHeaderViewCount() {
        return listView.getHeaderViewsCount();
    }

    /**
     * 代理 {@link LayoutInflater} 的构造方法。免得在每个页面都初始化。
     *
     * @param res            构造View的xml，比如你的某个Layout
     * @param root           要加到的 parent
     * @param attachToRoot   是否 attachToRoot
     */
    protected final View inflateView(int res, ViewGroup root, boolean attachToRoot) {
        if (inflater == null) {
            inflater = LayoutInflater.from(this);
        }

        return inflater.inflate(res, root, attachToRoot);
    }

    protected final void setListBackgroundColor(int color) {
        listView.setBackgroundColor(color);
    }

    protected final void setHeaderBackgroundColor(int color) {
        getHeaderContainer().setBackgroundColor(color);
    }

    protected final void setFooterBackgroundColor(int color) {
        getFooterContainer().setBackgroundColor(color);
    }

    /** The colour behind the whole list screen, under the list and its header and footer. */
    protected final void setPageBackgroundColor(int color) {
        getContentFrame().setBackgroundColor(color);
    }

    /** The colour of the pull view, which shows under the list's end while loading more. */
    protected final void setLoadMoreBackgroundColor(int color) {
        pullListView.setBackgroundColor(color);
    }

    protected final void scrollToPositionDelayed(final int position, long delay) {
        // setSelection runs on the UI thread after delay ms.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(position);
            }
        }, delay);
    }

    protected final void scrollToPositionSoon(int position) {
        // Fixed 200 ms delay.
        scrollToPositionDelayed(position, 200);
    }

    protected final void jumpToPosition(int position){
        listView.setSelection(position);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_right2: {
                // Opens the profession privilege page when that feature is on; otherwise it opens
                // the store privilege page.
                if (StoreFeatureChecker.isProfessionEnabled()) {
                    Intent i_profession_privilege = new Intent(this, StoreProfessionPrivilegeActivity.class);
                    startActivity(i_profession_privilege);
                } else {
                    Intent i_store_privilege = new Intent(this, StorePrivilegeActivity.class);
                    startActivity(i_store_privilege);
                }
            }
            break;

            default:
                // Other ids go to the parent handler.
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public final void onPullDownToRefresh(PullToRefreshBase<PullToRefreshBase> pullView) {
        // Re-enables load-more before the refresh runs.
        setHasMore(true);
        super.onPullDownToRefresh(pullView);
    }


    /** The list screen's loading view, in the mode set with setMode (see the LoadingIndicator field). */
    protected class ListLoadingIndicator {
        private int mode;
        private ProgressBar spinner;

        /** 0: the loading dialog; 1: a spinner over the list. A showing indicator is hidden first. */
        public void setMode(int mode) {
            hide();
            this.mode = mode;
        }

        void show() {
            if (mode != 1) {
                showLoading();
                return;
            }
            if (spinner == null) {
                spinner = new ProgressBar(BaseListActivity.this);
                spinner.setIndeterminate(true);
                addViewOnContent(spinner);
                spinner.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
            spinner.setVisibility(View.VISIBLE);
        }

        void hide() {
            if (spinner != null) {
                spinner.setVisibility(View.GONE);
            }
            dismissLoadingDialog();
        }
    }

    /**
     * Counts, items and views come from the activity's overridable methods, so overriding
     * getItemCount or getItemAt changes what is shown.
     */
    private class ItemAdapter extends BaseAdapter {
        private List<T> data;

        public ItemAdapter(List<T> items) {
            data = items;

            if (inflater == null) {
                inflater = LayoutInflater.from(BaseListActivity.this);
            }
        }

        @Override
        public int getCount() {
            return getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return getItemIdAt(position);
        }

        @Override
        public int getViewTypeCount() {
            // Must be at least 1 and greater than every value from getItemViewTypeAt.
            return getItemViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return getItemViewTypeAt(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItemView(position, convertView, parent, inflater);
        }
    }
}
