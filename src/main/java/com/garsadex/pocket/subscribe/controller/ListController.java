/*
 * Builds the list area of a statistics page in code and appends it to the activity's layout: a
 * tap-to-retry tip, an empty-content text, and a pull-to-refresh ListView that takes the remaining
 * height. The activity must implement ListCallbacks, which the constructor calls at once for the
 * header and adapter, and which later receives retry taps. Pages then drive it with the show
 * methods, setHasMore and finishRefresh after each load, and refresh when the adapter's data
 * changes.
 */
package com.garsadex.pocket.subscribe.controller;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.uilib.pullrefresh.ui.PullToRefreshBase;

/**
 * 统计列表页的列表部分: 在页面布局的根下放一个提示条、可下拉刷新/上拉加载的列表(页头与适配器由 ListCallbacks
 * 提供)和空内容提示. 列表、空内容与加载失败三种状态互斥.
 */
public class ListController {

    /** 列表页提供的数据与视图 */
    public interface ListCallbacks {
        /**
         * Called when the tip is tapped, so the page can retry loading.
         */
        void loadData();

        /**
         * May return null for no header; the container passed in is the ListView itself.
         */
        View createHeaderView(LayoutInflater inflater, ViewGroup container);

        /**
         * May return null, in which case refresh does nothing.
         */
        BaseAdapter createAdapter();
    }

    /** 可下拉刷新的 ListView */
    private static class RefreshListView extends PullToRefreshBase<ListView> {
        RefreshListView(Context context) {
            super(context);
        }

        @Override
        protected ListView createRefreshableView(Context context, AttributeSet attrs) {
            return new ListView(context);
        }

        @Override
        protected boolean isReadyForPullDown() {
            ListView l = getRefreshableView();
            // Pull-down starts when the list has no children, or when position 0 is the first
            // visible row and its top is at or below the list's top, so nothing is scrolled off.
            return l.getChildCount() == 0 || (l.getFirstVisiblePosition() == 0 && l.getChildAt(0).getTop() >= 0);
        }

        @Override
        protected boolean isReadyForPullUp() {
            ListView l = getRefreshableView();
            // Pull-up starts when the list has no items or the last item is visible; getCount
            // includes the header, so a header-only list counts as one item.
            return l.getCount() == 0 || l.getLastVisiblePosition() >= l.getCount() - 1;
        }
    }

    private final ListCallbacks callbacks;
    private final RefreshListView refreshView;
    private final ListView listView;
    private final TextView tipView;
    private final TextView emptyView;
    private final BaseAdapter adapter;
    /**
     * 1 when a header view was added, else 0; click handlers subtract it from positions.
     */
    private int headerCount;

    public ListController(Activity activity) {
        // The cast throws ClassCastException if the activity does not implement ListCallbacks.
        this.callbacks = (ListCallbacks) activity;
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // 页面布局的根(LinearLayout), 可能被基类包在一层 FrameLayout 里
        ViewGroup root = content;
        // Descends through first children until a LinearLayout is found, stopping at an empty
        // group or a child that is not a ViewGroup; if none is found, views go straight into
        // android.R.id.content.
        while (!(root instanceof LinearLayout) && root.getChildCount() > 0 && root.getChildAt(0) instanceof ViewGroup) {
            root = (ViewGroup) root.getChildAt(0);
        }
        if (!(root instanceof LinearLayout)) {
            root = content;
        }
        tipView = new TextView(activity);
        tipView.setVisibility(View.GONE);
        tipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.loadData();
            }
        });
        emptyView = new TextView(activity);
        emptyView.setVisibility(View.GONE);
        refreshView = new RefreshListView(activity);
        refreshView.setPullLoadEnabled(true);
        listView = refreshView.getRefreshableView();
        // The header is added before setAdapter, as ListView requires on older platform versions.
        View header = callbacks.createHeaderView(LayoutInflater.from(activity), listView);
        if (header != null) {
            listView.addHeaderView(header);
            headerCount = 1;
        }
        adapter = callbacks.createAdapter();
        if (adapter != null) {
            listView.setAdapter(adapter);
        } else if (header != null) {
            // ListView 只随适配器显示页头: 只有页头的页面(如客户分析报表)给它一个空的
            listView.setAdapter(new ArrayAdapter<Object>(activity, 0));
        }
        root.addView(tipView);
        root.addView(emptyView);
        // Height 0 with weight 1 lets the list fill what the tip and empty text leave; the weight
        // takes effect only when root is a LinearLayout.
        root.addView(refreshView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setOnRefreshListener(PullToRefreshBase.OnRefreshListener listener) {
        refreshView.setOnRefreshListener(listener);
    }

    /** 列表数据变了, 重画 */
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public int getHeaderCount() {
        return headerCount;
    }

    public void setEmptyText(String text) {
        emptyView.setText(text);
    }

    public void showContent() {
        emptyView.setVisibility(View.GONE);
        hideTip();
        refreshView.setVisibility(View.VISIBLE);
        refresh();
    }

    public void showEmptyView() {
        // With a header the list stays visible so the header still shows above the empty text;
        // without one the list is hidden.
        refreshView.setVisibility(headerCount > 0 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    /** 加载失败: 提示点击重试 */
    public void showLoadFailed() {
        // The list's visibility is left as it was; only the empty text is hidden and the tip
        // shown.
        emptyView.setVisibility(View.GONE);
        tipView.setText(R.string.touch_the_screen_to_retry);
        tipView.setVisibility(View.VISIBLE);
    }

    public TextView getTipView() {
        // Getting the tip also makes it visible, so callers that only set its text will show it.
        tipView.setVisibility(View.VISIBLE);
        return tipView;
    }

    public void hideTip() {
        tipView.setVisibility(View.GONE);
    }

    public void setHasMore(boolean hasMore) {
        refreshView.setHasMoreData(hasMore);
    }

    /** 回到初始状态: 可以再加载更多, 不在刷新中 */
    public void resetState() {
        // Re-enables load-more, then ends any pull-down or pull-up in progress.
        refreshView.setHasMoreData(true);
        finishRefresh();
    }

    public void finishRefresh() {
        // Both directions are completed so one call ends whichever refresh is active.
        refreshView.onPullDownRefreshComplete();
        refreshView.onPullUpRefreshComplete();
    }
}
