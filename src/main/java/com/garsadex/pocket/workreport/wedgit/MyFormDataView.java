/*
 * Builds one editable row per ItemField passed to setItemFieldList, stacked vertically, and reads
 * the typed text back into those same objects through getFormValue. Each rebuild clears the layout
 * and itemViewList together, so both hold the same rows in the same order. Every row is tagged
 * with its ItemField, and getFormValue uses that tag to find which field a box belongs to. The
 * per-box length limit and the minimum line count both shrink as the field count grows. The
 * constructors leave the view empty; rows appear only after a list is set.
 */
package com.garsadex.pocket.workreport.wedgit;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.workflow.custom.item.ItemField;

import java.util.ArrayList;
import java.util.List;

public class MyFormDataView extends LinearLayout {
    private OnCheckValidateListener checkListener;
    // 表单数据item
    private List<ItemField> itemFieldList = null;

    // 表单数据视图
    private List<ViewGroup> itemViewList = new ArrayList<ViewGroup>();

    // 布局填充器
    private LayoutInflater inflater;

    /**
     * Bound to the looper of the thread that constructs the view; each box's click listener posts
     * its delayed focus request here.
     */
    private Handler handler = new Handler();

    @TargetApi(11)
    public MyFormDataView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs, defStyle);
    }

    public MyFormDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0);
    }

    public MyFormDataView(Context context) {
        super(context);
        initView(null, 0);
    }

    /**
     * attrs and defStyle are accepted but not read. inflater must be set before initChildViews,
     * which inflates every row with it; at construction itemFieldList is still null, so that call
     * only clears.
     */
    private void initView(AttributeSet attrs, int defStyle) {
        inflater = LayoutInflater.from(getContext());
        setOrientation(LinearLayout.VERTICAL);

        initChildViews();
    }

    private void initChildViews() {
        // 重新设置表单项时先去掉旧的行
        removeAllViews();
        itemViewList.clear();
        if (itemFieldList != null) {
            // Splits a 10000-character budget across the fields, capped at 5000 per box. For
            // example, 1 field gives 10000, which is capped to 5000; 3 fields give 3333 each; 4
            // fields give 2500 each.
            int limitNum = (int) (10000.0f / (float) itemFieldList.size());
            if (limitNum > 5000) {
                limitNum = 5000;
            }
            for (int i = 0; i < itemFieldList.size(); i++) {
                final ItemField itemField = itemFieldList.get(i);
                LinearLayout itemLayout = (LinearLayout) inflater.inflate(R.layout.workreport_my_form_data_view_item, this, false);
                // Row ids run from 0 to n-1 in list order, and getFormValue casts the tag back to
                // ItemField.
                itemLayout.setId(i);
                itemLayout.setTag(itemField);

                // Only the first row has its upper divider hidden.
                if (i == 0) {
                    itemLayout.findViewById(R.id.img_line_1).setVisibility(View.INVISIBLE);
                }
                TextView titleTextView = (TextView) itemLayout.findViewById(R.id.tv_title);
                final EditText contentEditText = (EditText) itemLayout.findViewById(R.id.et_content);
                contentEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limitNum)});
                contentEditText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a tap on a box that already has focus does anything: focus is
                        // dropped and then requested again 200 ms later through handler.
                        if (contentEditText.hasFocus()) {
                            contentEditText.clearFocus();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    contentEditText.requestFocus();
                                }
                            }, 200);
                        }
                    }
                });
                titleTextView.setText(itemField.title);
                // The title format string gets an empty argument and then the required or optional
                // suffix, so the hint never contains the field's own title.
                String hintText = String.format(getResources().getString(R.string.wrk_report_my_title_format), "");
                if (itemField.required) {
                    hintText += getResources().getString(R.string.wrk_report_input_required);
                } else {
                    hintText += getResources().getString(R.string.wrk_report_input_norequired);
                }
                contentEditText.setHint(hintText);
                // Fewer fields get taller boxes: 1 field gets 5 lines, 2 fields get 4, and 3 or
                // more get 3.
                if (itemFieldList.size() > 2) {
                    contentEditText.setMinLines(3);
                } else if (itemFieldList.size() == 2) {
                    contentEditText.setMinLines(4);
                } else if (itemFieldList.size() == 1) {
                    contentEditText.setMinLines(5);
                }
                if (TextUtils.isEmpty(itemField.content)) {
                    contentEditText.setText("");
                } else {
                    try {
                        contentEditText.setText(itemField.content);
                        // Puts the cursor after the last character of the prefilled text.
                        contentEditText.setSelection(contentEditText.getText().length());
                        contentEditText.clearFocus();
                    } catch (Exception ex) {
                        AppLogger.log("", "MyFormDataView-->initChildView" + Log.getStackTraceString(ex));
                    }
                }
                // The row goes into the layout and itemViewList in the same step, which keeps
                // their order equal.
                addView(itemLayout);
                itemViewList.add(itemLayout);
            }
        }
    }

    /**
     * Replaces the list reference and rebuilds every row at once, discarding any text typed into
     * the old rows.
     */
    public void setItemFieldList(List<ItemField> itemFieldList) {
        this.itemFieldList = itemFieldList;
        initChildViews();
    }

    /**
     * Returns the live list, which the next setItemFieldList call clears and refills.
     */
    public List<ViewGroup> getItemViewList() {
        return itemViewList;
    }

    public void setOnCheckValidateListener(OnCheckValidateListener checkListener) {
        this.checkListener = checkListener;
    }

    /**
     * Copies the trimmed text of each box into the same ItemField objects. Returns the list given
     * to setItemFieldList, or null if none was set. An empty box empties that field's content.
     */
    public List<ItemField> getFormValue() {
        if (itemViewList != null) {
            for (ViewGroup viewGroup : itemViewList) {
                // Rows built by initChildViews always carry a tag; this check skips any untagged
                // entry.
                if (viewGroup.getTag() != null) {
                    ItemField itemField = (ItemField) viewGroup.getTag();
                    EditText et = (EditText) viewGroup.findViewById(R.id.et_content);
                    itemField.content = et.getText().toString().trim();
                }
            }
        }
        return itemFieldList;
    }

    public interface OnCheckValidateListener {
    }
}
