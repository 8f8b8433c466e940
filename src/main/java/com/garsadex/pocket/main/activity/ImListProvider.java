/*
 * Declares one method that supplies the entries of the IM message list.
 */
package com.garsadex.pocket.main.activity;

import com.garsadex.pocket.IM.activity.ImListVO;

import java.util.List;

/**
 * IM消息列表的源
 */
public interface ImListProvider {
	List<ImListVO> getImList();
}
