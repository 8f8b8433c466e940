/*
 * Shows a field-visit hit in the text-row layout. The content is highlighted on up to two
 * ellipsized lines, a subtitle names the customer or notes that it was deleted, and the creator's
 * avatar is shown. A click opens the visit detail when the context is an Activity. getLineLimit is
 * lowered to 6 for the highlight helper.
 */
package com.garsadex.pocket.search.viewholders;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.AvatarLoader;
import com.garsadex.pocket.notify.richtext.RichTextParser;
import com.garsadex.pocket.search.vo.SearchLegworkLineVo;

public class SearchLegworkViewHolder extends SearchTextViewHolder<SearchLegworkLineVo> {

    public SearchLegworkViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(SearchLegworkLineVo t, String keyword) {
        super.bind(t, keyword);
        this.mainText.setMaxLines(2);
        this.mainText.setEllipsize(TextUtils.TruncateAt.END);
        // The width is the inherited screen width minus 89 dp. The 2 passed below matches
        // setMaxLines(2).
        int width = getHighlightWidth(mainText);
        String content = RichTextParser.toPlainText(t.content);
        highlightWithLines(mainText, width, content, keyword, 2);

        // For a deleted customer, a fixed message replaces the name. Otherwise a null name is
        // stored back on the item as "" and shows as empty after the label.
        if (t.customerDeleted) {
            subText.setText(R.string.legwrk_customer_has_del);
        } else {
            if (t.customerName == null) {
            	t.customerName = "";
            }
            subText.setText(this.itemView.getContext().getString(R.string.app_name_customer) + ":" + t.customerName);
        }
        subText.setSingleLine();
        subText.setEllipsize(TextUtils.TruncateAt.END);
    }

    public void bindWithWorker(SearchLegworkLineVo t, String keyword, ImageLoader worker) {
        super.bindWithWorker(t, keyword, worker);
        // Set image of sponsor.
        if (!AvatarLoader.applySpecialAvatar(avatar, null, worker, t.creator, t.avatarState)) {
            PictureInfo pi = PictureInfo.newContactSmall(t.creator.thumbLabel);
            worker.loadImage(pi, t.creator.name, avatar);
        }
    }

    @Override
    public void onItemClick(SearchLegworkLineVo t, String keyword) {
        if (itemView.getContext() instanceof Activity) {
            // Opens the detail by server id, with 0L as the second id.
            IntentLauncher.LegworkNavigator.openLegworkDetail((Activity) itemView.getContext(), t.serverId, 0L);
        }
    }

    @Override
    public int getLineLimit() {
        return 6;
    }
}
