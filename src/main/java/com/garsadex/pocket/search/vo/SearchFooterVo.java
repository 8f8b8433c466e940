/*
 * The list footer's state; create builds a footer holding the given state.
 */
package com.garsadex.pocket.search.vo;

/**
 * 搜索列表底部的状态: 1 正在加载, 2 正常(隐藏), 3 没有结果。
 */
public class SearchFooterVo {
	public int state;

	public static SearchFooterVo create(int state) {
		SearchFooterVo vo = new SearchFooterVo();
		vo.state = state;
		return vo;
	}
}
