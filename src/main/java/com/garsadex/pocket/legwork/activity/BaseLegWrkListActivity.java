/*
 * Sets up the shared screen for legwork lists. After the layout is inflated, it builds the title
 * bar with this activity as its click listener, wires the pull list with pull-to-load enabled, and
 * looks up the empty and retry views. It also builds a centered text footer that subclasses can
 * hand to their adapter. onLoadFinished runs once at the end of onCreate, so a subclass overriding
 * it sees every view field already assigned.
 */
package com.garsadex.pocket.legwork.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseUmengStatisActivity;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.PullListView;

/**
 * 外勤列表页的基类: 标题栏(返回、居中标题、右侧按钮)、可下拉刷新和上拉加载的列表、空列表与重试提示,
 * 以及列表的尾部视图. 子类填充数据并处理点击.
 */
public abstract class BaseLegWrkListActivity extends BaseUmengStatisActivity implements View.OnClickListener {

    protected TitleBar titleBar;
    protected PullListView refreshView;
    protected ListView listView;
    protected View footerView;
    protected TextView emptyView;
    protected TextView retryView;
    /** 正在加载 */
    protected boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legwrk_list);
        // This activity is passed both as the context and as the click listener, which is why the
        // class implements View.OnClickListener; the back image button and the right-hand text
        // view follow the separator marker in that order.
        titleBar = TitleBar.createTitleWithListener(this, R.string.title_null, this,
                ImageButton.class, R.drawable.new_back_btn,
                TitleBar.separatorMarker,
                TextView.class, R.string.title_null);
        refreshView = (PullListView) findViewById(R.id.legwrk_list);
        refreshView.setPullLoadEnabled(true);
        listView = refreshView.getRefreshableView();
        emptyView = (TextView) findViewById(R.id.legwrk_empty);
        retryView = (TextView) findViewById(R.id.legwrk_retry);
        // The footer is built in code and only stored in footerView; nothing here attaches it to
        // the list.
        TextView footer = new TextView(this);
        footer.setText(R.string.legwrk_list_footer);
        footer.setPadding(0, 24, 0, 24);
        footer.setGravity(android.view.Gravity.CENTER);
        footerView = footer;
        // Called last, after every view field above has been assigned.
        onLoadFinished();
    }

    /** 页面的视图准备好之后调用 */
    public void onLoadFinished() {
    }

    /** 数据变化后刷新列表 */
    public void refreshList() {
        // Only a BaseAdapter exposes notifyDataSetChanged, so a null list view or any other
        // adapter type makes this call do nothing.
        if (listView != null && listView.getAdapter() instanceof android.widget.BaseAdapter) {
            ((android.widget.BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    /** 标题下方的副标题, 没有时为 null */
    public String getSubtitle() {
        return null;
    }
}
