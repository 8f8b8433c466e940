/*
 * Builds a data-entry form from a list of field definitions and keeps each control's chosen value
 * where subclasses can read it. Typed text stays in the edit views, while picker values live in
 * the view tag as a Long of milliseconds, an ItemValue, a String code or a LeaveTimeSelector.
 * bindFields clears and rebuilds everything, so setMulitMaxLength must be called before it to take
 * effect. onActivityResult only works after bindFields, because it finds the radio control by the
 * numeric id that bindFields assigned, and the host activity must forward its results here for
 * radio choices to arrive.
 */
package com.garsadex.pocket.workflow.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.sangforwidget.dialog.MoaSelectDialog;
import com.garsadex.pocket.sangforwidget.toast.CustomToast;
import com.garsadex.pocket.workflow.activity.apply.leave.LeaveTimeSelector;
import com.garsadex.pocket.workflow.activity.apply.overtime.BaseTimeSelectDialog;
import com.garsadex.pocket.workflow.custom.SelectRadioItemActivity;
import com.garsadex.pocket.workflow.custom.item.ItemField;
import com.garsadex.pocket.workflow.custom.item.ItemValue;
import com.garsadex.pocket.workreport.WorkReportTimeDialog;
import com.garsadex.pocket.workreport.wedgit.ImageGridView;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 自定义表单（自定义流程、工作汇报模板）：按字段列表逐个生成输入控件，控件 id 为字段的 viewId（没有时为字段 id）。
 * textfield/number（及出差地点 locations、交通工具 transport）为 EditFieldView，textareafield 为 MultiLineTextFieldView（表单只有这一个字段时为
 * TextAreaFieldView），datefield/timefieldhour 为点选的 TextFieldView（tag 为所选毫秒），radio 为点选
 * 的 TextFieldView（tag 为所选 ItemValue，经 SelectRadioItemActivity，请求码 1000），photofield 为字段名下的图片栏；
 * 加班（按时段）的 totalhoursfield 同 number，timehourarray 为时间段，compensateType 为补偿方式。
 * 字段已有的值（field.value，写法同提交时；日期和时间也可为毫秒）填在控件里。
 * 子类读取和校验各字段的值。
 */
public abstract class CustomFormLayout extends LinearLayout {

    /** 单选字段打开选项界面的请求码 */
    public static final int REQUEST_SELECT_RADIO = 1000;

    /** 当前表单的字段 */
    protected List<ItemField> itemFields = new ArrayList<ItemField>();
    /**
     * Created in init by every constructor, so subclasses can use it without a null check.
     */
    protected FormToast toastHelper;
    /**
     * Shared by the parsing of prefilled values, by formatTime and by the time dialog's result, so
     * every hour field shows as yyyy-MM-dd HH:mm.
     */
    protected SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Created on first use in showTimeSelectDialog and reused for every later time field.
     */
    protected WorkReportTimeDialog timeSelectDialog;

    /**
     * Holds the grid of the last photofield bound; with two photo fields, only the second is
     * reachable through getImageGridView.
     */
    private ImageGridView imageGridView;
    private TextAreaFieldView textAreaFieldView;
    /**
     * Read only while bindFields builds text areas, so a later change affects only the next bind.
     */
    private int multiMaxLength;

    public CustomFormLayout(Context context) {
        super(context);
        init();
    }

    public CustomFormLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public CustomFormLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomFormLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        toastHelper = new FormToast(getContext());
    }

    /** 是否填写了任何内容 */
    public abstract boolean hasAnyInput();

    /** 只有一个多行文本的表单（默认的申请理由表单） */
    public boolean isDefaultForm() {
        // True only for exactly one field whose type is textareafield; a single textfield gives
        // false.
        return itemFields.size() == 1 && "textareafield".equals(itemFields.get(0).type);
    }

    /** 多行文本字段的个数 */
    public int countMultiFields(List<ItemField> fields) {
        // Counts the list passed in, not the bound fields; null gives 0.
        int count = 0;
        if (fields != null) {
            for (ItemField field : fields) {
                if ("textareafield".equals(field.type)) {
                    count++;
                }
            }
        }
        return count;
    }

    /** 之后生成的多行文本的最大长度，0 为不限 */
    public void setMulitMaxLength(int maxLength) {
        this.multiMaxLength = maxLength;
    }

    /** 表单的图片栏，没有图片字段时为 null */
    public ImageGridView getImageGridView() {
        return imageGridView;
    }

    /** 只有一个多行文本字段时的输入框，否则为 null */
    public TextAreaFieldView getTextAndImageFieldView() {
        return textAreaFieldView;
    }

    /**
     * 按字段生成控件。activity 用来打开单选的选项界面；title 为表单名（单选界面的标题前缀不用它，
     * 选项界面标题为字段名）
     */
    public void bindFields(List<ItemField> fields, final Activity activity, String title) {
        // Resetting these two references stops the getters from returning views of a previous
        // form.
        removeAllViews();
        imageGridView = null;
        textAreaFieldView = null;
        // A null list becomes an empty one, so later size and loop calls on itemFields work.
        itemFields = fields != null ? fields : new ArrayList<ItemField>();
        // Counts every field of any type, so a text area gets the single-field view only when it
        // is the form's only field.
        boolean single = itemFields.size() == 1;
        for (final ItemField field : itemFields) {
            if (field.viewId == null) {
                // Writes back into the field object, so subclasses and onActivityResult can rely
                // on viewId being set.
                field.viewId = field.id;
            }
            View view = null;
            if (isTextField(field) || "number".equals(field.type) || "totalhoursfield".equals(field.type)) {
                EditFieldView edit = new EditFieldView(getContext(), null);
                edit.setTextItemLabel(field.label);
                if (!isTextField(field)) {
                    // Number fields take digits and a decimal point.
                    edit.setFieldValueInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
                // Prefills only a non-empty value; null or "" leaves the control blank.
                if (!TextUtils.isEmpty(field.value)) {
                    edit.setTextItemValue(field.value);
                }
                view = edit;
            } else if ("textareafield".equals(field.type)) {
                if (single) {
                    textAreaFieldView = new TextAreaFieldView(getContext(), null);
                    textAreaFieldView.setTextItemLabel(field.label);
                    if (multiMaxLength > 0) {
                        textAreaFieldView.getEditText().setFilters(
                                new InputFilter[]{new InputFilter.LengthFilter(multiMaxLength)});
                    }
                    if (!TextUtils.isEmpty(field.value)) {
                        textAreaFieldView.getEditText().setText(field.value);
                    }
                    view = textAreaFieldView;
                } else {
                    MultiLineTextFieldView multi = new MultiLineTextFieldView(getContext(), null);
                    multi.setTextItemLabel(field.label);
                    if (multiMaxLength > 0) {
                        multi.setFilters(new InputFilter[]{new InputFilter.LengthFilter(multiMaxLength)});
                    }
                    if (!TextUtils.isEmpty(field.value)) {
                        multi.setTextItemValue(field.value);
                    }
                    view = multi;
                }
            } else if ("datefield".equals(field.type)) {
                view = createDateField(field);
            } else if ("timefieldhour".equals(field.type)) {
                view = createTimeField(field);
            } else if ("radio".equals(field.type)) {
                view = createRadioField(field, activity);
            } else if ("timehourarray".equals(field.type)) {
                view = createTimeRangesField(field);
            } else if ("compensateType".equals(field.type)) {
                view = createCompensateField(field);
            } else if ("photofield".equals(field.type)) {
                imageGridView = new ImageGridView(getContext());
                LinearLayout photos = labelled(field);
                photos.addView(imageGridView);
                view = photos;
            }
            // A type not handled above gets no control, though the field stays in itemFields.
            if (view == null) {
                continue;
            }
            try {
                // Example: viewId "7" gives view id 7. A non-numeric viewId leaves the view
                // without an id, so onActivityResult cannot find it.
                view.setId(Integer.parseInt(field.viewId));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /** 填文字的字段：单行文本，及出差的出差地点（locations）、交通工具（transport） */
    protected static boolean isTextField(ItemField field) {
        return "textfield".equals(field.type) || "locations".equals(field.type) || "transport".equals(field.type);
    }

    /** 小时字段：点选日期和时间，tag 为所选毫秒 */
    protected TextFieldView createTimeField(final ItemField field) {
        final TextFieldView fieldView = new TextFieldView(getContext(), null);
        fieldView.setTextItemLabel(field.label);
        fieldView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog title is the select_hint string followed by the field label.
                showTimeSelectDialog(fieldView, getResources().getString(R.string.select_hint) + field.label);
            }
        });
        setTimeTag(fieldView, field.value, true);
        return fieldView;
    }

    /** 日期字段：点选日期，tag 为所选毫秒 */
    protected TextFieldView createDateField(final ItemField field) {
        final TextFieldView fieldView = new TextFieldView(getContext(), null);
        fieldView.setTextItemLabel(field.label);
        fieldView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateSelectDialog(fieldView, getResources().getString(R.string.select_hint) + field.label);
            }
        });
        setTimeTag(fieldView, field.value, false);
        return fieldView;
    }

    /** 时间段字段：字段名下为请假表单的时间段选择（每行开始~结束，已有的值每段一行），tag 为其 LeaveTimeSelector */
    private LinearLayout createTimeRangesField(ItemField field) {
        LinearLayout ranges = labelled(field);
        LeaveTimeSelector selector = new LeaveTimeSelector(getContext(), ranges);
        // Java's split drops trailing empty strings, so "a~b,c~d," gives two rows; an empty value
        // gives one blank row.
        for (String range : TextUtils.isEmpty(field.value) ? new String[] { "" } : field.value.split(",")) {
            selector.addItem(range, false);
        }
        // The tag exposes the selector so a subclass can read the ranges.
        ranges.setTag(selector);
        return ranges;
    }

    /** 一行竖排：字段名在上，其下为字段的控件 */
    private LinearLayout labelled(ItemField field) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        // Example: at density 2 this gives 32 px left and right and 16 px top and bottom.
        row.setPadding(padding, padding / 2, padding, padding / 2);
        TextView label = new TextView(getContext());
        label.setText(field.label);
        label.setTextColor(0xFF333333);
        label.setTextSize(16);
        row.addView(label);
        return row;
    }

    /** 补偿方式字段：点选调休或加班费（同加班申请），tag 为所选的 DaysOff 或 Overtime */
    private TextFieldView createCompensateField(ItemField field) {
        final TextFieldView fieldView = new TextFieldView(getContext(), null);
        fieldView.setTextItemLabel(field.label);
        if (!TextUtils.isEmpty(field.value)) {
            fieldView.setTag(field.value);
            // Only "DaysOff" shows as tiaoxiu; any other non-empty value shows as jiabanfei, while
            // the tag keeps the raw value.
            fieldView.setTextItemValue("DaysOff".equals(field.value) ? R.string.tiaoxiu : R.string.jiabanfei);
        }
        fieldView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new MoaSelectDialog(getContext(), R.string.overtime_pay, new int[] { R.string.tiaoxiu, R.string.jiabanfei },
                        new MoaSelectDialog.OnItemSelectListener() {
                            @Override
                            public void onItemSelected(int position, String value) {
                                // Position 0 is the first entry of the int array, tiaoxiu, so the
                                // array order and this mapping must change together.
                                fieldView.setTag(position == 0 ? "DaysOff" : "Overtime");
                                fieldView.setTextItemValue(value);
                            }
                        }).show();
            }
        });
        return fieldView;
    }

    private void setTimeTag(TextFieldView fieldView, String value, boolean hour) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        try {
            // Example: "1500000000000" is taken as milliseconds directly, and any other text is
            // parsed with timeFormat for hour fields or dateFormat otherwise. A digit string too
            // long for a long throws NumberFormatException, and either failure leaves both the tag
            // and the text unset.
            long millis = TextUtils.isDigitsOnly(value) ? Long.parseLong(value) : (hour ? timeFormat : dateFormat).parse(value).getTime();
            fieldView.setTag(Long.valueOf(millis));
            fieldView.setTextItemValue(hour ? formatTime(millis) : dateFormat.format(millis));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private TextFieldView createRadioField(final ItemField field, final Activity activity) {
        final TextFieldView fieldView = new TextFieldView(getContext(), null);
        fieldView.setTextItemLabel(field.label);
        if (!TextUtils.isEmpty(field.value)) {
            try {
                // The saved value is the JSON of an ItemValue; JSON that fails to map leaves the
                // field unselected.
                ItemValue selected = new Gson().fromJson(field.value, ItemValue.class);
                if (selected != null) {
                    fieldView.setTag(selected);
                    fieldView.setTextItemValue(selected.text);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        fieldView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity == null) {
                    // Without an activity the click does nothing, since the choice has to come
                    // back through that activity's result.
                    return;
                }
                Intent intent = new Intent(activity, SelectRadioItemActivity.class);
                intent.putExtra("select_title", field.label);
                // Copied into an ArrayList because putParcelableArrayListExtra needs that type;
                // null values give an empty list.
                ArrayList<ItemValue> values = field.values != null
                        ? new ArrayList<ItemValue>(field.values) : new ArrayList<ItemValue>();
                intent.putParcelableArrayListExtra("extra_data_list", values);
                ItemValue selected = (ItemValue) fieldView.getTag();
                if (selected != null) {
                    intent.putExtra("select_index", selected.value);
                }
                // Sent so the picker can hand it back, letting onActivityResult find this control
                // by id.
                intent.putExtra("select_field_id", field.viewId);
                activity.startActivityForResult(intent, REQUEST_SELECT_RADIO);
            }
        });
        return fieldView;
    }

    /** 单选界面的结果：所选项写入对应字段 */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, a cancel or no data are ignored, so the host may
        // forward every result here.
        if (requestCode != REQUEST_SELECT_RADIO || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        String fieldId = data.getStringExtra("select_field_id");
        ItemValue selected = data.getParcelableExtra("select_item");
        if (fieldId == null || selected == null) {
            return;
        }
        try {
            // Example: a select_field_id of "7" looks up view id 7; a view found there that is not
            // a TextFieldView is left unchanged.
            View view = findViewById(Integer.parseInt(fieldId));
            if (view instanceof TextFieldView) {
                view.setTag(selected);
                ((TextFieldView) view).setTextItemValue(selected.text);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /** 选日期和时间（日、时、分），从字段已选的时间或现在开始 */
    public void showTimeSelectDialog(final TextFieldView textFieldView, String title) {
        if (timeSelectDialog == null) {
            timeSelectDialog = new WorkReportTimeDialog(getContext(), 1);
        }
        Long current = getTimeValue(textFieldView);
        // Opens at the field's current choice, or at the present time when nothing has been
        // chosen.
        timeSelectDialog.setTime(current != null ? current : System.currentTimeMillis());
        timeSelectDialog.setTitle(title);
        // The listener is replaced on every open, so the result goes to the field tapped last.
        timeSelectDialog.setOnButtonListener(new BaseTimeSelectDialog.OnButttonListener() {
            @Override
            public void onClick(List<BaseTimeSelectDialog.TimeItem> items) {
                Calendar cal = Calendar.getInstance();
                // Starts from the day picked in the first item, then sets the hour and minute from
                // the second and third; seconds and milliseconds carry over from the first item's
                // value.
                cal.setTimeInMillis((Long) items.get(0).value);
                cal.set(Calendar.HOUR_OF_DAY, (Integer) items.get(1).value);
                cal.set(Calendar.MINUTE, (Integer) items.get(2).value);
                textFieldView.setTag(Long.valueOf(cal.getTimeInMillis()));
                textFieldView.setTextItemValue(formatTime(cal.getTimeInMillis()));
                timeSelectDialog.dismiss();
            }
        });
        timeSelectDialog.show();
    }

    /** 选日期 */
    public void showDateSelectDialog(final TextFieldView textFieldView, String title) {
        final Calendar cal = Calendar.getInstance();
        Long current = getTimeValue(textFieldView);
        if (current != null) {
            cal.setTimeInMillis(current);
        }
        DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based like Calendar's, so they pass straight through,
                // and the time is set to local midnight.
                cal.set(year, month, dayOfMonth, 0, 0, 0);
                cal.set(Calendar.MILLISECOND, 0);
                textFieldView.setTag(Long.valueOf(cal.getTimeInMillis()));
                textFieldView.setTextItemValue(dateFormat.format(cal.getTimeInMillis()));
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(title);
        dialog.show();
    }

    /** 点选字段所选的毫秒（tag），没有选时为 null */
    protected Long getTimeValue(TextFieldView view) {
        if (view == null) {
            return null;
        }
        Object tag = view.getTag();
        // A tag of another type, such as a radio field's ItemValue, gives null.
        return tag instanceof Long ? (Long) tag : null;
    }

    /** 去掉首尾空白，null 为 "" */
    protected String normalizeText(String text) {
        return text == null ? "" : text.trim();
    }

    protected String formatTime(long millis) {
        return timeFormat.format(millis);
    }

    protected String formatDateTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(millis);
    }

    /** 表单校验时的提示 */
    public static class FormToast {
        private final Context context;

        public FormToast(Context context) {
            this.context = context;
        }

        public void showToast(String text) {
            // Uses the context captured when the form was created.
            CustomToast.makeText(context, text).show();
        }
    }
}
