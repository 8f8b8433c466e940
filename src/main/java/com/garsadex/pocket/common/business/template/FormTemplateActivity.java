/*
 * Base screen for building a form as a list of up to 20 fields, which the user can add, edit,
 * delete and reorder by dragging. Fields arrive as a JSON array in the "form_iitem_json_data"
 * extra. loadIntentData parses them into fields, the working list shown by the adapter, and into
 * originalFields, a separate baseline used for change detection. The add and edit dialogs take a
 * label and open CustomMultiFromTypeActivity for the type. Its result returns through
 * onActivityResult into currentField and the open dialog. Subclasses supply the new-field
 * template, saving and the headline click.
 */
package com.garsadex.pocket.common.business.template;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.garsadex.natgas.R;
import com.garsadex.pocket.acl.activity.FormFieldAdapter;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.ui.widget.addform.AddFormDialogBuilder;
import com.garsadex.pocket.ui.widget.editform.EditFormDialogBuilder;
import com.garsadex.pocket.uin.widget.FormTips;
import com.garsadex.pocket.uin.widget.dslv.DragSortListView;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DensityUtils;
import com.garsadex.pocket.workflow.custom.item.ItemField;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加子字段的拖动列表
 */
public abstract class FormTemplateActivity extends BaseFragmentActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, FormFieldAdapter.FieldClickListener, DragSortListView.DropListener {
    protected TitleBar titleBar;
    protected TextView headlineView;
    protected DragSortListView listView;
    protected FormFieldAdapter adapter;

    protected String titleName;
    protected String customName;
    /**
     * Parsed array from the intent with a photofield entry removed; null when no data was passed
     * or parsing failed.
     */
    protected JsonArray jsonData = null;
    /**
     * Working list shown by the adapter; add, edit and delete change it and push it to the
     * adapter, while a drop copies the adapter's order back into it.
     */
    protected ArrayList<ItemField> fields = new ArrayList<ItemField>();
    /**
     * Holds objects separate from fields, so edits to the working list never alter this baseline;
     * empty when nothing was loaded.
     */
    protected ArrayList<ItemField> originalFields = new ArrayList<ItemField>(); // 原始数据，修改比较所用

    protected EditFormDialogBuilder editDialog;// 编辑表单类型
    protected AddFormDialogBuilder addDialog;
    /**
     * Field held by the open add or edit dialog; onActivityResult replaces it with the field
     * returned from the type screen.
     */
    protected ItemField currentField;
    protected RelativeLayout addLayout;
    protected LinearLayout addHintLayout;
    protected FormTips hintTips;
    /**
     * Taken from the "is_edit" extra; together with a non-empty original list it decides
     * isNewForm.
     */
    protected boolean isEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //输入键盘，整个布局随之调整
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_form_template);
        // Must come first. initViews hands fields to the adapter and chooses the title-bar
        // layout from originalFields and isEdit.
        loadIntentData();
        initViews();
        // initFooter creates hintTips and addLayout and sets the adapter built in initViews, so it
        // must run before bindListeners and refreshHeader use those views.
        initFooter();
        bindListeners();
        refreshHeader();
    }

    protected void initViews() {
        // When isNewForm is false the bar gets text Cancel and Finish buttons; otherwise it gets
        // only a back image button. The title comes from "extra_title", defaulting to custom_form.
        if (!isNewForm()) {
            titleBar = TitleBar.createTitleWithListener(this, getIntent().getIntExtra("extra_title", R.string.custom_form), this, TextView.class,
                    R.string.cancel, TitleBar.separatorMarker, TextView.class, R.string.finish);
        } else {
            titleBar = TitleBar.createTitleWithListener(this, getIntent().getIntExtra("extra_title", R.string.custom_form), this, ImageButton.class, R.drawable.new_back_btn,
                    TitleBar.separatorMarker);
        }
        listView = (DragSortListView) findViewById(android.R.id.list);
        headlineView = (TextView) findViewById(R.id.textViewHeadline);

        adapter = new FormFieldAdapter(this, this);
        if (fields != null) {
            adapter.setFields(fields);
        }
    }

    protected void setTitleBarText(String text) {
        if (titleBar != null) {
            titleBar.setCenterLabel(text);
        }
    }

    /**
     * An empty list shows the hint and hides the headline; a non-empty one does the reverse and
     * moves the add row down 34 dp. Call it after every change in field count; drop does not need
     * it because the count stays the same.
     */
    private void refreshHeader() {
        hintTips.setVisibility(CollectionUtils.isNotEmpty(fields) ? View.GONE : View.VISIBLE);
        headlineView.setVisibility(CollectionUtils.isNotEmpty(fields) ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) addLayout.getLayoutParams();
        layoutParams.topMargin = DensityUtils.dpToPx(getResources(), CollectionUtils.isNotEmpty(fields) ? 34 : 0);
        addLayout.requestLayout();
    }

    public void loadIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            customName = intent.getStringExtra("custom_name");
            titleName = intent.getStringExtra("title_name");
            isEdit = intent.getBooleanExtra("is_edit", false);

            // 解析外部传入的表单内容
            String jsonDataStr = intent.getStringExtra("form_iitem_json_data");
            if (!TextUtils.isEmpty(jsonDataStr)) {
                try {
                    // getAsJsonArray throws when the text is not an array; the outer catch then
                    // leaves fields and originalFields empty.
                    jsonData = new JsonParser().parse(jsonDataStr).getAsJsonArray();

                    if (jsonData != null) {
                        // ------------去掉原来照片字段---------------------
                        JsonObject removedPhotoJson = null;
                        // Looks for an object whose "xtype" is "photofield"; if several match,
                        // only the last one found is removed. Elements whose xtype cannot be read
                        // as a string are skipped by the inner catch.
                        for (JsonElement json : jsonData) {
                            if (json != null) {
                                try {
                                    boolean validJson = json.isJsonObject() && json.getAsJsonObject().has("xtype")
                                            && "photofield".equals(json.getAsJsonObject().get("xtype").getAsString());
                                    if (validJson) {
                                        removedPhotoJson = json.getAsJsonObject();
                                    }
                                } catch (Exception e) {
                                   e.printStackTrace();
                                }
                            }
                        }
                        if (removedPhotoJson != null) {
                            // Removed only after the loop, since changing the array while
                            // iterating over it would break the iteration.
                            jsonData.remove(removedPhotoJson);
                        }

                        // Deserialized twice from the same array to get two independent sets of
                        // objects; an empty result leaves fields as it was.
                        ArrayList<ItemField> datas = new Gson().fromJson(jsonData, new TypeToken<ArrayList<ItemField>>() {
                        }.getType());
                        if (CollectionUtils.isNotEmpty(datas)) {
                            fields.clear();
                            fields.addAll(datas);
                            originalFields = new Gson().fromJson(jsonData, new TypeToken<ArrayList<ItemField>>() {
                            }.getType());
                            // Both lists get the same defaults, so hasChanges compares like with
                            // like.
                            initFieldDefaults(fields);
                            initFieldDefaults(originalFields);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void initFieldDefaults(ArrayList<ItemField> dataFields) {
        if (CollectionUtils.isNotEmpty(dataFields)) {
            for (ItemField field : dataFields) {
                if (field != null) {
                    field.initDefaults();
                }
            }
        }
    }

    protected void setHintTips(String tips) {
        hintTips.setTips(tips);
    }

    protected void bindListeners() {
        listView.setDropListener(this);
        addLayout.setOnClickListener(this);
        headlineView.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    private void initFooter() {
        View footerView = LayoutInflater.from(this).inflate(R.layout.foot_form_template, null);
        addLayout = (RelativeLayout) footerView.findViewById(R.id.add_form_layout);
        addHintLayout = (LinearLayout) footerView.findViewById(R.id.add_form_hint_layout);
        hintTips = (FormTips) footerView.findViewById(R.id.add_form_hint);
        // The footer with the add row and hint is added before setAdapter, the order some Android
        // versions require for footers.
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
    }

    @Override
    public void drop(int from, int to) {
        // Dropping an item on its own place is ignored; otherwise the adapter reorders its list
        // and fields is rebuilt from it, so the adapter's order wins.
        if (from != to) {
            adapter.moveItem(from, to);
            fields.clear();
            fields.addAll(adapter.getFields());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.view_title_left:
            handleCancel();
            break;
        case R.id.view_title_right:
            handleFinish();
            break;
        case R.id.textViewHeadline:
        	onTextClick(v);
            break;
        case R.id.add_form_layout:
            // The 20-field limit is checked before the add dialog opens; editing never changes the
            // count.
            if (fields.size() >= 20) {
                new MoaAlertDialog.Builder(this, MoaAlertDialog.ButtonMode.ONE)
                        .setMessage(getString(R.string.add_form_max)).create().show();
            } else {
                showAddDialog();
            }
            break;
        }
    }

    /**
     * When isNewForm is true, cancel and back both save through the subclass. Otherwise a
     * non-empty list asks before discarding, and an empty one closes through super.finish,
     * bypassing any subclass override of finish.
     */
    protected void handleCancel() {
        if (isNewForm()) {
            saveForm();
        } else {
            if (CollectionUtils.isNotEmpty(fields)) {
                showDiscardDialog(getString(R.string.cancel_new));
            } else {
                super.finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        handleCancel();
    }

    /**
     * An empty list is refused with a toast; an unchanged form for which isNewForm holds just
     * closes, and anything else is saved by the subclass.
     */
    protected void handleFinish() {
        if (!CollectionUtils.isNotEmpty(fields)) {
            showCenterToastRes(R.string.please_add_form);
        } else {
            if (isNewForm() && !hasChanges()) {
                finish();
            } else {
                saveForm();
            }
        }
    }

    /**
     * True when the form was loaded with at least one field or opened with "is_edit"; it chooses
     * the title-bar layout and the cancel and finish paths.
     */
    public boolean isNewForm() {
        return CollectionUtils.isNotEmpty(originalFields) || isEdit;
    }

    /**
     * Compares position by position with ItemField.equals and returns at the first mismatch. A
     * different size counts as a change, and with no original fields the result is false. Example:
     * originals [A, B] and fields [B, A] report a change after a drag.
     */
    protected boolean hasChanges() {
        boolean hasChange = false;
        JsonArray array = new JsonArray();
        Gson gson = new Gson();
        // 先判断是否有修改
        if (CollectionUtils.isNotEmpty(originalFields)) {
            if (originalFields.size() == fields.size()) {
                for (int i = 0; i < fields.size(); i++) {
                    ItemField newField = fields.get(i);
                    ItemField oldItemField = originalFields.get(i);
                    if (!newField.equals(oldItemField)) {
                        return true;
                    }
                }

            } else {
                hasChange = true;
            }
        }
        return hasChange;
    }

    protected void showDiscardDialog(String msg) {
        final MoaAlertDialog dialog = new MoaAlertDialog(this);
        dialog.setTitle(msg);
        dialog.setMessage("");
        dialog.setNegativeText(getString(R.string.no));
        dialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveText(getString(R.string.yes));
        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    private void showAddDialog() {
        // Fresh field from the subclass template; the dialog describes it with the adapter's type
        // text plus the required or optional label.
        currentField = createNewField();
        Intent intent = new Intent(this, CustomMultiFromTypeActivity.class);
        intent.putExtra("field_data", currentField);

        // Request code 1000 ties type-screen results to this add dialog in onActivityResult.
        addDialog = new AddFormDialogBuilder(this).setTitle(getString(R.string.add_form_title))
                .setHint(getString(R.string.form_name_emtry)).setMaxLength(12)
                .setTypeLabel(getString(R.string.form_type)).setTypeIntent(intent, 1000)
                .setTypeDescription(adapter.describeType(currentField) + (currentField.required ? getString(R.string.not_nullable) : getString(R.string.wrk_report_input_norequired)));
        addDialog.getDialog().setLeftButtonText(R.string.confirm);
        addDialog.getDialog().setLeftButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = addDialog.getDialog().getInputText().trim();
                // Labels are trimmed, and anything shorter than 2 characters is refused with a
                // toast; for example " A " becomes "A" and is refused.
                if (TextUtils.isEmpty(title) || (title.length() < 2)) {
                    showCenterToastRes(R.string.emergency_contact_less);
                } else {
                    // currentField may by now be the object returned from the type screen, so the
                    // added field carries the picked type and required flag.
                    addField(title, currentField);
                    refreshHeader();
                    addDialog.getDialog().dismiss();
                }
            }
        });
        addDialog.getDialog().show();
    }

    private void showEditDialog(final int position) {
        if (CollectionUtils.isValidIndex(fields, position)) {
            // The edit dialog works on this object; onActivityResult may swap currentField for the
            // returned copy, which replaceField then puts in this position.
            currentField = fields.get(position);
            if (currentField != null) {
                Intent intent = new Intent(this, CustomMultiFromTypeActivity.class);
                intent.putExtra("field_data", currentField);

                editDialog = new EditFormDialogBuilder(this).setTitle(getString(R.string.edit_form)).setHint(getString(R.string.form_name_emtry))
                        .setContent(currentField.label).setMaxLength(12).setTypeLabel(getString(R.string.form_type))
                        .setTypeIntent(intent, 1001)
                        .setTypeDescription(adapter.describeType(currentField) + (currentField.required ? getString(R.string.not_nullable) : getString(R.string.wrk_report_input_norequired)));
                editDialog.getDialog().setLeftButtonText(R.string.delete);
                editDialog.getDialog().setRightButtonText(R.string.confirm);
                editDialog.getDialog().setLeftButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 删除该区域表单字段
                        fields.remove(position);
                        // The field at the captured position has just been removed; the adapter
                        // gets the shorter list and the header is refreshed in case it is now
                        // empty.
                        adapter.setFields(fields);
                        refreshHeader();
                        if (editDialog.getDialog() != null) {
                            editDialog.getDialog().dismiss();
                        }
                    }
                });
                editDialog.getDialog().setRightButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String title = editDialog.getDialog().getInputText().trim();
                        if (TextUtils.isEmpty(title) || (title.length() < 2)) {
                            showCenterToastRes(R.string.emergency_contact_less);
                        } else {
                            replaceField(title, currentField, position);
                            refreshHeader();
                            editDialog.getDialog().dismiss();
                        }
                    }
                });
                editDialog.getDialog().show();
            }
        }
    }

    /**
     * Canceled results and missing data are ignored. A null field in the result, which means a
     * single-choice type with no options, keeps the current one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((resultCode == RESULT_OK) && (data != null)) {
            ItemField itemDatas = (ItemField) data.getParcelableExtra("field_data");
            if (itemDatas != null) {
                currentField = itemDatas;
            }
            // The dialog's type intent is rebuilt with the updated field, so reopening the type
            // screen starts from the latest choice.
            Intent intent = new Intent(this, CustomMultiFromTypeActivity.class);
            intent.putExtra("field_data", currentField);
            // Code 1000 updates the add dialog and 1001 the edit dialog, each only while that
            // dialog is still showing.
            if ((requestCode == 1000) && (currentField != null)) {
                if (addDialog != null && addDialog.getDialog() != null && addDialog.getDialog().isShowing()) {
                    addDialog.setTypeIntent(intent, 1000);
                    String describe = adapter.describeType(currentField) + (currentField.required ? getString(R.string.not_nullable) : getString(R.string.wrk_report_input_norequired));
                    addDialog.setTypeDescription(describe);
                    addDialog.getDialog().show();
                }
            } else if ((requestCode == 1001) && (currentField != null)) {
                if (editDialog != null && editDialog.getDialog() != null && editDialog.getDialog().isShowing()) {
                    editDialog.setTypeIntent(intent, 1001);
                    String describe = adapter.describeType(currentField) + (currentField.required ? getString(R.string.not_nullable) : getString(R.string.wrk_report_input_norequired));
                    editDialog.setTypeDescription(describe);
                    editDialog.getDialog().show();
                }
            }
        }
    }

    private void addField(String title, ItemField datas) {
        datas.label = title;
        fields.add(datas);
        adapter.setFields(fields);
    }

    /**
     * Removing and then inserting at pos keeps both the list length and the field's place; the new
     * label is set before the field goes back in.
     */
    private void replaceField(String title, ItemField data, int pos) {
        fields.remove(pos);
        data.label = title;
        fields.add(pos, data);
        adapter.setFields(fields);
    }

    // 抽象方法------------------------------------------------------------
    public abstract ItemField createNewField();

    public abstract void saveForm();

    public abstract void onTextClick(View v);

    @Override
    public void onFieldClick(int position) {
        showEditDialog(position);
    }

    /**
     * Positions outside the adapter's field list are ignored; valid ones are handled like a field
     * click from the adapter.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        List<ItemField> list = adapter.getFields();
        if (CollectionUtils.isValidIndex(list, position)) {
            onFieldClick(position);
        }
    }
}
