/*
 * First step of creating a label category: a lone EditText whose trimmed text getTagName returns.
 */
package com.garsadex.pocket.customer.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garsadex.natgas.R;

/**
 * 新建标签分类的第一步: 填写分类名称
 */
public class CustomerNewTagFragment extends Fragment {

    private EditText nameView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        nameView = new EditText(getActivity());
        nameView.setHint(R.string.enter_tang_name);
        return nameView;
    }

    /** 去掉首尾空白的名称, 还没有界面时为空串 */
    public String getTagName() {
        // Before onCreateView has run this returns "", which callers cannot tell apart from an
        // empty entry.
        return nameView == null ? "" : nameView.getText().toString().trim();
    }
}
