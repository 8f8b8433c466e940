/*
 * Hosts a subclass layout inside a pull-to-refresh scroll view. initContent takes the content root
 * as the pull container and registers it for refresh. It then inflates getContentLayoutId as the
 * scroll view's child.
 */
package com.garsadex.pocket.uin.common;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;

import com.garsadex.natgas.R;
import com.uilib.pullrefresh.ui.PullToRefreshBase;
import com.uilib.pullrefresh.ui.PullToRefreshScrollView;

/**
 * 支持下拉刷新的ScrollView基类
 */
public abstract class BaseScrollActivity extends RefreshActivity {
    private PullToRefreshScrollView scrollContainer;
    private ScrollView scrollView;

    @Override
    protected final int getLayoutId() {
        return R.layout.view_refresh_scrollview;
    }

    @Override
    protected PullToRefreshBase getPullView() {
        return scrollContainer;
    }

    @Override
    protected void initContent(View contentLayout) {
        super.initContent(contentLayout);
        // The content root must be the pull-to-refresh scroll view from view_refresh_scrollview,
        // or this cast fails.
        scrollContainer = (PullToRefreshScrollView) contentLayout;
        setupPullRefresh(scrollContainer);
        scrollContainer.getRefreshableView().setFillViewport(isFillViewport());
        scrollView = scrollContainer.getRefreshableView();
        int contentResId = getContentLayoutId();
        // Inflated without a parent, so the content root's layout attributes are not applied; a
        // ScrollView accepts only one child.
        View contentView = LayoutInflater.from(this).inflate(contentResId, null);
        scrollView.addView(contentView);
    }

    /**
     * When true the content is stretched to at least the viewport's height.
     */
    protected boolean isFillViewport() {
        return false;
    }

    protected ScrollView getScrollView() {
        return scrollView;
    }

    protected abstract int getContentLayoutId();
}
