/*
 * Gives chooser fragments a layout inflater and an image loader, both built from the host activity
 * in onCreate, plus helpers for a search bar and short toasts. The toast helpers do nothing once
 * the fragment has no activity.
 */
package com.garsadex.pocket.roster.activity.chooser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;

/**
 * 选人界面中各列表页的基类: 布局填充器、头像加载器、搜索条和提示
 */
public class BaseChooseFragment extends Fragment {

	protected LayoutInflater inflater;

	/** 列表头像的加载器, 子类设置图片来源 */
	protected ImageLoader imageWorker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(getActivity());
		imageWorker = new ImageLoaderBuilder(getActivity()).build();
	}

	/**
	 * 列表头部的搜索条(点击进入搜索页, 由调用方设置)
	 */
	protected View createSearchBar() {
		// Needs onCreate to have run, since inflater is set there; the view is inflated without a
		// parent for the caller to place.
		return inflater.inflate(R.layout.view_searchbar, null, false);
	}

	public boolean isTextEmpty(String text) {
		return TextUtils.isEmpty(text);
	}

	public void showToast(String message) {
		if (getActivity() != null) {
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
	}

	public void showToastRes(int resId) {
		if (getActivity() != null) {
			Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
		}
	}
}
