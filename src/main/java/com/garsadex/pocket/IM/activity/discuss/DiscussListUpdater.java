/*
 * Contract for replacing a shown list with a new list of ImListVO items.
 */
package com.garsadex.pocket.IM.activity.discuss;

import com.garsadex.pocket.IM.activity.ImListVO;

import java.util.List;

public interface DiscussListUpdater {
    void update(List<ImListVO> list);
}
