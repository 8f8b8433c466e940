/*
 * A chat-row variant that shows a grid of member avatars in its own view. Its bindWithWorker binds
 * only text and skips the parent's single-avatar loading. bindWithWorkers then sets the group name
 * and passes the member list to the avatar view at 64 dp.
 */
package com.garsadex.pocket.search.viewholders;

import android.util.Log;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.expenses.wedgit.ImageAvatarView;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.search.vo.SearchImLineVo;

public class SearchMultiAvatarViewHolder extends SearchImViewHolder {

    public ImageAvatarView avatarView;

    public SearchMultiAvatarViewHolder(View itemView) {
        super(itemView);
    }
    protected void initViews(View view) {
        super.initViews(view);
        this.avatarView = (ImageAvatarView) view.findViewById(R.id.img_head_avatar);
    }

    public void bindWithWorker(SearchImLineVo t, String keyword, ImageLoader worker) {
        // super.bind is called in place of super.bindWithWorker, so the single avatar and contact
        // name are not touched.
        super.bind(t, keyword);
    }

    public void bindWithWorkers(SearchImLineVo t, String keyword, ImageLoader worker, ImageLoader workers) {
        bindWithWorker(t, keyword, worker);
        try {
            if (t.group != null) {
                nameText.setText(t.group.getName());
            }

            avatarView.setImageWorker(worker);
            avatarView.setDpWidth(64);
            avatarView.setContacts(t.members);
        } catch (Exception e) {
            AppLogger.log("MsgViewHolder", "多个头像实现出现问题:" + Log.getStackTraceString(e));
        }
    }
}
