/*
 * Shows one schedule entry in search results: content with the keyword highlighted on up to two
 * lines, a formatted time, and a repeat description when the entry repeats. bind resets the
 * background, colors, overtime label and divider margin on every call, so a reused row carries
 * nothing over from the previous entry. A tap opens the schedule list for the entry's id, but only
 * when the context is an Activity.
 */
package com.garsadex.pocket.search.viewholders;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.schedule.RepeatDescriptionBuilder;
import com.garsadex.pocket.schedule.ScheduleNavigator;
import com.garsadex.pocket.search.vo.SearchScheduleLineVo;
import com.garsadex.pocket.utils.ClipboardUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.DensityUtils;
import com.garsadex.pocket.notify.richtext.RichTextParser;

public class SearchScheduleViewHolder extends BaseSearchViewHolder<SearchScheduleLineVo> {
    public TextView timeView;
    public TextView contentView;
    public TextView overtimeView;
    public TextView repeatTimesView;
    public View repeatLayout;
    public View divider;
    /**
     * Built once per holder from the row's context and reused by every bind.
     */
    RepeatDescriptionBuilder repeatFormatter;

    public SearchScheduleViewHolder(View convertView) {
        super(convertView);
        repeatFormatter = new RepeatDescriptionBuilder(convertView.getContext());
    }

    @Override
    protected void initViews(View convertView) {
        timeView = (TextView) convertView.findViewById(R.id.tv_time);
        contentView = (TextView) convertView.findViewById(R.id.tv_schedule_content);
        overtimeView = (TextView) convertView.findViewById(R.id.txt_has_overtime);
        repeatTimesView = (TextView) convertView.findViewById(R.id.tx_repeat_times);
        repeatLayout = convertView.findViewById(R.id.repeat_layout);
        divider = convertView.findViewById(R.id.line);
    }

    @Override
    public void bind(SearchScheduleLineVo postDataObj, String keyword) {
        super.bind(postDataObj, keyword);
        if (postDataObj.content == null) {
            // The null content is replaced on the data object itself, so later reads of it see an
            // empty string.
            postDataObj.content = "";
        }

        contentView.setMaxLines(2);
        contentView.setEllipsize(TextUtils.TruncateAt.END);

        // Markup is stripped before highlighting, so matching runs on plain text.
        String text = RichTextParser.toPlainText(postDataObj.content);
        int width = getHighlightWidth(contentView);

        highlightWithLines(contentView, width, text, keyword, 2);

        StringBuilder builder = new StringBuilder();

        // These styles are the same for every entry and are reapplied on each bind.
        itemView.setBackgroundColor(itemView.getResources().getColor(R.color.white));
        contentView.setTextColor(itemView.getResources().getColor(R.color.staff_sc_content_txt_valide_color));
        overtimeView.setVisibility(View.GONE);
        // formatScheduleTime writes into the builder, which is then read back with toString.
        DateUtils.formatScheduleTime(postDataObj.time, builder);
        this.timeView.setText(builder.toString());
        this.timeView.setTextColor(itemView.getResources().getColor(R.color.staff_sc_time_txt_valide_color));

        // repeatType 1 hides the repeat row. Any other value gets a text built from the repeat
        // type, value and end, and the row is made visible again.
        if (postDataObj.repeatType == 1) {
            repeatLayout.setVisibility(View.GONE);
        } else {
            String times = repeatFormatter.describeRepeat(postDataObj.repeatType, postDataObj.repeatValue, postDataObj.repeatEnd);
            repeatTimesView.setText(times);
            repeatLayout.setVisibility(View.VISIBLE);
        }

        // The cast requires the divider's layout params to be LinearLayout.LayoutParams; any other
        // type throws ClassCastException here.
        LinearLayout.LayoutParams lineParams = (LinearLayout.LayoutParams) divider.getLayoutParams();
        int padding = itemView.getResources().getDimensionPixelOffset(R.dimen.public_form_padding);
        lineParams.leftMargin = padding;
        divider.setLayoutParams(lineParams);
    }

    @Override
    public int getHighlightWidth(TextView textView) {
        Resources resources = textView.getResources();
        // Uses the same width rule as the sales row: screen width minus 34 dp.
        return (int) (resources.getDisplayMetrics().widthPixels - DensityUtils.dpToPx(resources, 34));
    }

    @Override
    public void highlightWithLines(TextView textView, int highlightWidth,
                                   String text, String filter, int maxLine) {
        ClipboardUtils.setHighlightText(textView, highlightWidth, text, filter, maxLine, 10);
    }

    @Override
    public void onItemClick(SearchScheduleLineVo posterDataObj, String keyword) {
        // Taps from a non-Activity context are ignored.
        if (itemView.getContext() instanceof Activity) {
            ScheduleNavigator.openCustmMainList(
                    (Activity) itemView.getContext(),
                    posterDataObj.id
            );
        }
    }
}
