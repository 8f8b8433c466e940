/*
 * Contract between cloud list code and its host for two jobs: keeping track of the selected lines,
 * and reporting lines loaded, changed, added or replaced under a parent node's sid.
 */
package com.garsadex.pocket.cloud.activity.listener;

import com.garsadex.pocket.cloud.vo.CloudLineVo;

import java.util.List;

/**
 * Cloud line选择状态监听器
 */
public interface CloudOperationCallback {
    void onItemSelected(CloudLineVo line);

    List<CloudLineVo> getSelectedItems();

    void clearSelection();

    void onCloudListLoaded(long sid, long parentSid, List<CloudLineVo> result, int localCnt);

    void onCloudChanged(long sid, long parentSid, int requestTag);

    void onItemsAdded(long parentSid, List<CloudLineVo> lineVos);

    void onItemsReplaced(long parentSid, List<CloudLineVo> oldLineVos, List<CloudLineVo> newLineVos);
}
