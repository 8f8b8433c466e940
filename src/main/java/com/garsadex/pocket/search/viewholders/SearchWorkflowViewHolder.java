/*
 * Binds an approval row from a stored WorkflowEntity: the type highlighted on one line, the
 * submitter highlighted below it, and no avatar. A tap opens the approval by its process instance
 * id.
 */
package com.garsadex.pocket.search.viewholders;

import android.text.TextUtils;
import android.view.View;

import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.workflow.pojo.WorkflowEntity;

/**
 * Approval row: the approval's type and its submitter, highlighted; a tap opens the approval.
 */
public class SearchWorkflowViewHolder extends SearchTextViewHolder<WorkflowEntity> {

    public SearchWorkflowViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(WorkflowEntity t, String keyword) {
        super.bind(t, keyword);
        this.mainText.setSingleLine();
        this.mainText.setEllipsize(TextUtils.TruncateAt.END);
        highlightWithLines(mainText, getHighlightWidth(mainText), t.type == null ? "" : t.type, keyword, 1);
        highlight(subText, getHighlightWidth(subText), t.submitUserName == null ? "" : t.submitUserName, keyword);
        // Hidden after the base bind, since approval rows show no picture.
        avatar.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(WorkflowEntity t, String keyword) {
        // Opened with the item view's context as it is, with no Activity check.
        IntentLauncher.WorkflowNavigator.openApprovalByProcessId(itemView.getContext(), t.processInstanceId);
    }
}
