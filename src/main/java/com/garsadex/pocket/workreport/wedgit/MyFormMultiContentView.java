/*
 * Renders the form fields of a WrkReportVo as read-only label-and-value lines. A top divider is
 * added above them, and a bottom divider below them when the report has extra lists.
 * setWrkReportVo triggers the build; the constructors run the same build, which only clears while
 * no report is set. Each shown value comes from the field's value, formatted by type, or falls
 * back to its content, and then gets its colors in setHighlightText. The keyword and color from
 * setHighlight are read only during a build, so they must be set before setWrkReportVo to take
 * effect.
 */
package com.garsadex.pocket.workreport.wedgit;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.utils.DensityUtils;
import com.garsadex.pocket.workflow.custom.item.ItemField;
import com.garsadex.pocket.workreport.vo.WrkReportVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 展示多个表单项内容的自定义布局
 */
public class MyFormMultiContentView extends LinearLayout {
    /**
     * While this is null or its formFields is empty, the view has no children.
     */
    private WrkReportVo wrkReportVo = null;

    /**
     * Text searched for in each value; null or empty turns highlighting off.
     */
    private String keyword = null;
    /**
     * This is a color resource id, not an ARGB value, because getColor resolves it. setHighlight
     * must be given a resource id as well.
     */
    private int highlightColor = R.color.highlighted_text_material_light;

    // 布局填充器
    private LayoutInflater inflater;

    @TargetApi(11)
    public MyFormMultiContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs, defStyle);
    }

    public MyFormMultiContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0);
    }

    public MyFormMultiContentView(Context context) {
        super(context);
        initView(null, 0);
    }

    private void initView(AttributeSet attrs, int defStyle) {
        inflater = LayoutInflater.from(getContext());
        setOrientation(LinearLayout.VERTICAL);

        buildContent();
    }

    public void setWrkReportVo(WrkReportVo wrkReportVo) {
        this.wrkReportVo = wrkReportVo;
        buildContent();
    }

    /**
     * Only stores the values. Rows already shown keep their old colors until buildContent runs
     * again, which happens on setWrkReportVo.
     */
    public void setHighlight(String keyword, int highlightColor) {
        this.keyword = keyword;
        this.highlightColor = highlightColor;

    }

    private void buildContent() {
        removeAllViews();
        if (wrkReportVo != null && wrkReportVo.formFields != null && wrkReportVo.formFields.size() > 0) {
            LayoutParams lineLp = new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(getResources(), 0.5f));
            lineLp.setMargins(DensityUtils.dpToPx(getResources(), 17), 0, 0, DensityUtils.dpToPx(getResources(), 15));
            // The top divider is added whenever formFields is non-empty, even if the filter below
            // drops every field.
            View topLine = createTopLine();
            addView(topLine);
            List<ItemField> itemList = new ArrayList<ItemField>();
            for (ItemField temp : wrkReportVo.formFields) {
                // Keeps only fields with both a non-empty title and non-empty content, so a field
                // that has a value but no content is dropped here.
                if (temp != null && !TextUtils.isEmpty(temp.title) && !TextUtils.isEmpty(temp.content)) {
                    itemList.add(temp);
                }
            }
            for (int i = 0; i < itemList.size(); i++) {
                ItemField itemField = itemList.get(i);
                LinearLayout itemLayout = (LinearLayout) inflater.inflate(com.garsadex.natgas.R.layout.workreport_myform_multi_content_item, this, false);
                TextView form_name = (TextView) itemLayout.findViewById(com.garsadex.natgas.R.id.tv_form_name);
                String label = "";
                // After the filter the title is never empty, so label is used only when the title
                // is the literal text null, in any letter case.
                if (!TextUtils.isEmpty(itemField.title) && !"null".equalsIgnoreCase(itemField.title)) {
                    label = itemField.title;
                } else {
                    label = itemField.label;
                }
                String value = "";
                // A missing value, or the literal text null, falls back to content; otherwise the
                // value is turned into display text according to the field type.
                if (TextUtils.isEmpty(itemField.value) || "null".equalsIgnoreCase(itemField.value)) {
                    value = itemField.content;
                } else {
                    if ("timefieldhour".equals(itemField.type)) {
                        // timefieldhour and datefield values must parse as a long for ItemField's
                        // formatters; a non-numeric value is shown as empty.
                        try {
                            value = ItemField.formatHourTime(Long.valueOf(Long.parseLong(itemField.value)).longValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                            value = "";
                        }
                    } else if ("datefield".equals(itemField.type)) {
                        try {
                            value = ItemField.formatDate(Long.valueOf(Long.parseLong(itemField.value)).longValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                            value = "";
                        }
                    } else if ("radio".equals(itemField.type)) {
                        value = ItemField.formatRadioValue(itemField.value);
                    } else {
                        value = itemField.value;
                    }
                }
                // Time and date rows use single line spacing, and all other rows use 1.3 times.
                if ("timefieldhour".equals(itemField.type) || "datefield".equals(itemField.type)) {
                    form_name.setLineSpacing(0.0f, 1.0f);
                } else {
                    form_name.setLineSpacing(0.0f, 1.3f);
                }
                setHighlightText(form_name, label + ": ", value);
                // The row was inflated with this as root but not attached, so it carries
                // LinearLayout.LayoutParams that can be cast and edited before addView.
                LinearLayout.LayoutParams lp = (LayoutParams) itemLayout.getLayoutParams();
                // Rows before the last get a 15 dp bottom gap. The last row gets 5 dp if it is a
                // time or date field; otherwise it gets 15 dp when a bottom divider follows and 0
                // dp when nothing does.
                if (i < itemList.size() - 1) {
                    lp.setMargins(0, 0, 0, DensityUtils.dpToPx(getResources(), 15));
                } else {
                    if ("timefieldhour".equals(itemField.type) || "datefield".equals(itemField.type)) {
                        lp.setMargins(0, 0, 0, DensityUtils.dpToPx(getResources(), 5));
                    } else {
                        if ((wrkReportVo.firstExtraList != null && wrkReportVo.firstExtraList.size() > 0)
                                || (wrkReportVo.secondExtraList != null && wrkReportVo.secondExtraList.size() > 0)) {
                            lp.setMargins(0, 0, 0, DensityUtils.dpToPx(getResources(), 15));
                        } else {
                            lp.setMargins(0, 0, 0, DensityUtils.dpToPx(getResources(), 0));
                        }
                    }
                }
                addView(itemLayout);
            }
            // Uses the same test as the last-row margin above, so for a non-date last row the
            // divider appears only when that margin is 15 dp.
            if ((wrkReportVo.firstExtraList != null && wrkReportVo.firstExtraList.size() > 0)
                    || (wrkReportVo.secondExtraList != null && wrkReportVo.secondExtraList.size() > 0)) {
                View bottomLine = createBottomLine();
                addView(bottomLine);
            }
        }
    }

    /**
     * 查找关键词高亮
     *
     * @param textView    目标textview
     * @param label       标签
     * @param content     内容
     */
    public void setHighlightText(TextView textView, String label, String content) {
        try {
            String totleContent = label + content;
            SpannableStringBuilder style = new SpannableStringBuilder(totleContent);
            // The label part gets the label color and everything after it gets the value color;
            // the keyword spans below are added on top of that value span.
            style.setSpan(new ForegroundColorSpan(getColor(com.garsadex.natgas.R.color.workflow_label_666)), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            style.setSpan(new ForegroundColorSpan(getColor(com.garsadex.natgas.R.color.workflow_value_000)), label.length(), totleContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (!TextUtils.isEmpty(keyword)) {
                // Only content is searched, not the label, and only its first occurrence is
                // colored. For example, with label "Plan: " (6 chars), content "fix pump" and
                // keyword "pump", index is 4, so characters 6 to 10 keep the value color and 10 to
                // 14 take highlightColor.
                int index = content.indexOf(keyword);
                if (index == 0) {
                    style.setSpan(new ForegroundColorSpan(getColor(highlightColor)), label.length(), label.length() + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    style.setSpan(new ForegroundColorSpan(getColor(com.garsadex.natgas.R.color.workflow_value_000)), label.length() + keyword.length(), totleContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (index > 0) {
                    style.setSpan(new ForegroundColorSpan(getColor(com.garsadex.natgas.R.color.workflow_value_000)), label.length(), label.length() + index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    style.setSpan(new ForegroundColorSpan(getColor(highlightColor)), label.length() + index, label.length() + index + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    style.setSpan(new ForegroundColorSpan(getColor(com.garsadex.natgas.R.color.workflow_value_000)), label.length() + index + keyword.length(), totleContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            textView.setText(style);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从当前上下文的资源中取颜色
     *
     * @param id 资源id
     *
     * @return 颜色值
     */
    public int getColor(int id) {
        // id must be a color resource id; it is resolved through the resources of the view's
        // context.
        Context ctx = getContext();
        return ctx.getResources().getColor(id);
    }

    /*创建表单顶部横线*/
    private View createTopLine() {
        // Inflated with this as root but not attached, so it gets LinearLayout params;
        // buildContent adds it to the layout.
        return inflater.inflate(com.garsadex.natgas.R.layout.wrkreport_form_top_line, this, false);
    }

    /* 创建表单底部横线 */
    private View createBottomLine() {
        return inflater.inflate(com.garsadex.natgas.R.layout.wrkreport_form_bottom_line, this, false);
    }
}
