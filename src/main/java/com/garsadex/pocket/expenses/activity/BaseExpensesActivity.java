/*
 * Base class for expense screens: it builds a title bar whose cancel and finish clicks go to
 * overridable onLeftClick and onRightClick hooks, shows or hides an empty placeholder, and gives
 * subclasses shared load-type and edit-mode enums plus a page size. Subclasses call setupTitle
 * before setTitleText and implement loadData.
 */
package com.garsadex.pocket.expenses.activity;

import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.ui.common.TitleBar;

/**
 * 费用模块Activity基类
 */
public abstract class BaseExpensesActivity extends BaseImageCacheActivity {
	/**
	 * 加载数据的类型
	 */
	public static enum LoadType{
		/**
		 * 类型：创建页面之后的首次加载
		 */
		CREATE,
		/**
		 * 类型：单纯的刷新列表
		 */
		REFRESH_LIST,
		/**
		 * 类型：下拉刷新
		 */
		PULLDOWN,
		/**
		 * 类型：上拉加载更多
		 */
		LOADMORE,
		/**
		 * 类型：查询过滤
		 */
		FILTER;
	}
	/**
	 * 每页最大数
	 */
	public static int pageSize = 15;
	/**
	 * 标题
	 */
	protected TitleBar titleBar;
	
	/**
	 * 初始化标题
	 */
	protected void setupTitle() {
		// The layout holds a TextView showing cancel, then the separator marker, then a TextView
		// showing finish. One listener serves both and routes each click by view id.
		titleBar = TitleBar.createTitleWithListener(this, R.string.expenses_main_title,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.view_title_left:
							BaseExpensesActivity.this.onLeftClick(v);
							break;
						case R.id.view_title_right:
							BaseExpensesActivity.this.onRightClick(v);
							break;
						default:
							break;
						}
					}
				}, TextView.class,
				R.string.cancel, TitleBar.separatorMarker, TextView.class,
				R.string.finish);

	}
	
	/**
	 * 设置标题文本
	 * 
	 * @param title
	 */
	protected void setTitleText(String title) {
		// If setupTitle has not run yet, the call does nothing.
		if (titleBar == null)
			return;
		// The cast assumes the center title view is a TextView; a null view is skipped.
		TextView tv = (TextView) titleBar.getCenterTitleView();
		if (tv != null) {
			tv.setText(title);
		}
	}
	
	protected void onRightClick(View v) {
	}

	protected void onLeftClick(View v) {
		// By default, the left (cancel) button closes the screen. Subclasses override this to
		// change it.
		finish();
	}
	
	/**
	 * 加载数据方法
	 * 
	 */
	protected abstract void loadData();
	
	/**
	 * 显示空布局
	 */
	public void showEmptyView() {
		// If the layout has no tv_null_refresh view, this does nothing, as hideEmptyView also
		// does.
		View itemNull = findViewById(R.id.tv_null_refresh);
		if (itemNull != null) {
			itemNull.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 隐藏空布局
	 */
	public void hideEmptyView() {
		View itemNull = findViewById(R.id.tv_null_refresh);
		if (itemNull != null) {
			itemNull.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 编辑模式
	 */
	public static enum EditMode {
		/**
		 * 新建
		 */
		CREATE,
		/**
		 * 编辑
		 */
		EDIT
	}
}
