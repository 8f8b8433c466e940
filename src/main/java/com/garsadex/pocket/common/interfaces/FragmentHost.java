package com.garsadex.pocket.common.interfaces;

import android.support.v4.app.Fragment;

/**
 * 承载选择页面的 Activity: 页面 onAttach 时把自己交给它
 */
public interface FragmentHost {

	void attachFragment(Fragment fragment);
}
