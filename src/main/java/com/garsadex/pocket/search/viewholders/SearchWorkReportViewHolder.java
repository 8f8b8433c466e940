/*
 * Fills a work report row in bind and the writer's avatar in bindWithWorker, each after the
 * SearchTextViewHolder version. bind builds the text from the report and the local roster. A tap
 * opens the report by its serverId.
 */
package com.garsadex.pocket.search.viewholders;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workreport.pojo.WrkReport;
import com.garsadex.pocket.workreport.vo.WrkReportVo;

/**
 * Work report row: the content on up to two lines, and the writer with the report's kind and date
 * as the subtitle; a tap opens the report.
 */
public class SearchWorkReportViewHolder extends SearchTextViewHolder<WrkReportVo> {

    public SearchWorkReportViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(WrkReportVo t, String keyword) {
        super.bind(t, keyword);
        // The line limit and ellipsis are set before highlighting, to match the 2 lines passed to
        // highlightWithLines.
        this.mainText.setMaxLines(2);
        this.mainText.setEllipsize(TextUtils.TruncateAt.END);
        highlightWithLines(mainText, getHighlightWidth(mainText), t.content == null ? "" : t.content, keyword, 2);
        // Any report type other than weekly or monthly is shown as a daily report.
        int type = t.reportType == WrkReport.ReportType.WEEKLY ? R.string.weekly_report
                : t.reportType == WrkReport.ReportType.MONTHLY ? R.string.monthly_report : R.string.daily_report;
        Contact sender = ContactService.getContact(t.senderSid);
        // A writer missing from the roster drops the name prefix, leaving only the report kind and
        // date.
        subText.setText((sender == null ? "" : sender.name + "：") + itemView.getResources().getString(type) + " "
                + DateUtils.format(t.reportDate, DateUtils.DATE_PATTERN));
    }

    public void bindWithWorker(WrkReportVo t, String keyword, ImageLoader worker) {
        super.bindWithWorker(t, keyword, worker);
        Contact sender = ContactService.getContact(t.senderSid);
        if (sender != null) {
            // Without a roster entry no image is requested, so the avatar keeps what the base bind
            // left.
            worker.loadImage(PictureInfo.newContactSmall(sender.thumbLabel), sender.name, avatar);
        }
    }

    @Override
    public void onItemClick(WrkReportVo t, String keyword) {
        // The detail screen is opened only from an Activity context; from any other context the
        // tap does nothing.
        if (itemView.getContext() instanceof Activity) {
            IntentLauncher.WorkReportNavigator.openWorkReportDetails((Activity) itemView.getContext(), t.serverId, false);
        }
    }
}
