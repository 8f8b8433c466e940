/*
 * Plugs moments into the reply framework as a source of type MOMENT, so a reply on a moment can
 * show a title and text. Titles are the fixed label 同事圈. One moment's text comes from
 * MomentService.getMoment, while getDetails reads many moments at once through
 * MomentService.getMomentsLocal and keys their text by server id.
 */
package com.garsadex.pocket.moment.facade;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.moment.vo.MomentLineVo;
import com.garsadex.pocket.reply.facade.ReplySource;
import com.garsadex.pocket.reply.pojo.Reply;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 同事圈的评论来源
 */
public class MomentReplySource extends ReplySource {

    @Override
    protected Reply.ReplyType getReplyType() {
        return Reply.ReplyType.MOMENT;
    }

    @Override
    public String getTitle(long subId) {
        return "同事圈";
    }

    @Override
    public boolean isSingle() {
        return false;
    }

    @Override
    public Map<Long, String> getTitles(Set<Long> subIds) {
        return null;
    }

    @Override
    public String getContent(long subId) {
        // Yields null when the lookup fails or finds nothing; otherwise data holds a MomentLineVo.
        ResultCallback.CallbackResult v = MomentService.getMoment(subId);
        if (v.isError || v.data == null) {
            return null;
        }
        return ((MomentLineVo) v.data).content;
    }

    @Override
    public Map<Long, String> getContents(Set<Long> subIds) {
        return null;
    }

    @Override
    public String getSummary(long subId) {
        return null;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public Map<Long, String> getDefaultTitles(Set<Long> subIds) {
        // Every id gets the same label, since the title doesn't depend on the moment.
        Map<Long, String> map = new HashMap<Long, String>();
        for (Long subId : subIds) {
            map.put(subId, "同事圈");
        }
        return map;
    }

    @Override
    public String getExtra(long subId) {
        return null;
    }

    @Override
    public Map<Long, String> getDetails(Set<Long> subIds) {
        ResultCallback.CallbackResult v = MomentService.getMomentsLocal(subIds);
        Map<Long, String> map = new HashMap<Long, String>();
        // On failure every requested id is still present in the map, mapped to null.
        if (v.isError || v.list == null) {
            for (Long subId : subIds) {
                map.put(subId, null);
            }
        } else {
            for (Object item : v.list) {
                MomentLineVo moment = (MomentLineVo) item;
                // Keyed by the moment's serverId, so a requested id with no local moment is absent
                // from the map rather than mapped to null.
                map.put(moment.serverId, moment.content);
            }
        }
        return map;
    }
}
