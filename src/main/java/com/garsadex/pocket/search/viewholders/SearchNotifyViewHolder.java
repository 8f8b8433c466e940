/*
 * Shows a notice hit. The title is highlighted on one line and the plain-text content on up to two
 * lines, both ending in an ellipsis, with the creator's avatar beside them. The highlight
 * overrides pass the same values as SearchTextViewHolder's, with an explicit 10 in place of
 * getLineLimit. A click opens the notice content and passes the context's class name.
 */
package com.garsadex.pocket.search.viewholders;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.AvatarLoader;
import com.garsadex.pocket.notify.richtext.RichTextParser;
import com.garsadex.pocket.search.vo.SearchNotifyLineVo;
import com.garsadex.pocket.utils.ClipboardUtils;
import com.garsadex.pocket.utils.DensityUtils;

public class SearchNotifyViewHolder extends SearchTextViewHolder<SearchNotifyLineVo> {

    public SearchNotifyViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(SearchNotifyLineVo t, String keyword) {
        super.bind(t, keyword);

        int width = getHighlightWidth(mainText);
        // One width, computed from mainText, serves both text views, since the formula depends
        // only on the screen.
        highlight(mainText, width, t.title, keyword);

        String content = RichTextParser.toPlainText(t.content);
        highlightWithLines(subText, width, content, keyword, 2);

        // The line limits are set after the text, and the highlight helper already received its
        // own line counts.
        this.mainText.setMaxLines(1);
        this.mainText.setEllipsize(TextUtils.TruncateAt.END);

        this.subText.setMaxLines(2);
        this.subText.setEllipsize(TextUtils.TruncateAt.END);
    }

    public void bindWithWorker(SearchNotifyLineVo t, String keyword, ImageLoader worker) {
        super.bindWithWorker(t, keyword, worker);
        // Set image of sponsor.
        if (!AvatarLoader.applySpecialAvatar(this.avatar, null, worker, t.creator, t.avatarState)) {
            PictureInfo pi = PictureInfo.newContactSmall(t.creator.thumbLabel);
            worker.loadImage(pi, t.creator.name, avatar);
        }
        // Removes any click listener already attached to the avatar.
        this.avatar.setOnClickListener(null);
    }

    @Override
    public int getHighlightWidth(TextView view) {
        Resources res = view.getResources();
        // For example, 1080 px at density 3 gives 1080 - 267 = 813.
        return (int) (res.getDisplayMetrics().widthPixels - DensityUtils.dpToPx(res, 89));
    }

    @Override
    public void highlight(TextView view, int width, String text, String keyword) {
        ClipboardUtils.setHighlightText(view, width, text, keyword, 1, 6);
    }

    @Override
    public void highlightWithLines(TextView view, int width, String text, String keyword, int maxLines) {
        ClipboardUtils.setHighlightText(view, width, text, keyword, maxLines, 10);
    }

    @Override
    public void onItemClick(SearchNotifyLineVo t, String keyword) {
        // The calling screen's simple class name is passed as the source.
        IntentLauncher.NotifyNavigator.openNotifyContent(itemView.getContext(), t.serverId,
                itemView.getContext().getClass().getSimpleName(), true);
    }
}
