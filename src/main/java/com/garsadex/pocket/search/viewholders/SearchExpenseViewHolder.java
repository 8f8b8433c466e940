/*
 * Shows an expense hit in the shared text-row layout. The content sits on one ellipsized line with
 * the keyword highlighted. Below it a subtitle joins the creator name, a money label and the
 * formatted amount, and the creator's avatar is shown beside it. A click opens the expense detail,
 * tagged as entered from search.
 */
package com.garsadex.pocket.search.viewholders;

import android.text.TextUtils;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.AvatarLoader;
import com.garsadex.pocket.expenses.ExpenseNavigator;
import com.garsadex.pocket.expenses.ExpenseUtils;
import com.garsadex.pocket.notify.richtext.RichTextParser;
import com.garsadex.pocket.search.vo.SearchExpenseLineVo;

public class SearchExpenseViewHolder extends SearchTextViewHolder<SearchExpenseLineVo> {

    public SearchExpenseViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(SearchExpenseLineVo t, String keyword) {
        super.bind(t, keyword);

        this.mainText.setSingleLine();
        this.mainText.setEllipsize(TextUtils.TruncateAt.END);

        // 消息详情
        String content = RichTextParser.toPlainText(t.content);
        // The width and a one-line count go to the inherited highlightWithLines. Its line limit
        // comes from getLineLimit, which is not overridden here and so stays 10.
        int width = getHighlightWidth(mainText);
        highlightWithLines(mainText, width, content, keyword, 1);
        // 副标题
        String subTitle = (t.creator == null ? "" : t.creator.name) + "："
                + this.itemView.getResources().getString(R.string.expenses_money_title2)
                + ExpenseUtils.MoneyFormatter.formatMoney(t.amount);
        subText.setText(subTitle);
    }

    @Override
    public void bindWithWorker(SearchExpenseLineVo t, String keyword, ImageLoader worker) {
        super.bindWithWorker(t, keyword, worker);
        // Set image of sponsor.
        if (!AvatarLoader.applySpecialAvatar(avatar, null, worker, t.creator, t.avatarState)) {
            PictureInfo pi = PictureInfo.newContactSmall(t.creator.thumbLabel);
            worker.loadImage(pi, t.creator.name, avatar);
        }
    }

    @Override
    public void onItemClick(SearchExpenseLineVo t, String keyword) {
        // Opens the detail by expense id, not by the row's server id.
        ExpenseNavigator.openExpenseDetail(itemView.getContext(), t.expenseId, false, "enter_from_search");
    }
}
