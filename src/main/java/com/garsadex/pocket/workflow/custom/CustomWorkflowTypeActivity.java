/*
 * Editor for custom workflow form fields, built on FormTemplateActivity. saveForm numbers the
 * fields, appends an optional photo field and returns the Gson-serialized array to the caller as
 * the activity result. onTextClick numbers the fields the same way and opens a preview.
 * handleFinish and handleCancel choose between closing, saving and a discard dialog, based on
 * isNewForm and hasChanges.
 */
package com.garsadex.pocket.workflow.custom;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.garsadex.natgas.R;
import com.garsadex.pocket.common.business.template.FormTemplateActivity;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.workflow.custom.item.ItemField;
import com.garsadex.pocket.workreport.activity.WrkReportPreviewActivity;

/**
 * 定制流程类型界面
 */
public class CustomWorkflowTypeActivity extends FormTemplateActivity {
    /** 自定义流程标志 */
    private boolean customFlag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (hintTips != null) {
            hintTips.setTips(R.string.workflow_form_hint);
        }
        setTitleBarText(getString(R.string.custom_form2));
        Intent intent = getIntent();
        // The flag defaults to true when the extra is absent.
        customFlag = intent.getBooleanExtra("is_custom_flag", true);
    }

    private boolean isCustomFlag() {
        return customFlag;
    }

    @Override
    public void saveForm() {
        // An empty field list is refused only when the custom flag is set and isNewForm() is true.
        if ((fields == null || fields.size() == 0) && isCustomFlag() && isNewForm()) {
            showToastRes(R.string.please_add_custom_form);
        } else {
            JsonArray jsonArray = new JsonArray();
            Gson gson = new Gson();
            for (int i = 0; i < fields.size(); i++) {
                ItemField template = fields.get(i);
                // Ids are renumbered from the list position, so three fields get "10000", "10001"
                // and "10002".
                template.id = "" + (10000 + i);
                jsonArray.add(template.toJsonElement());
            }
            // The optional "photo" field is appended only when at least one field was written.
            if (jsonArray != null && jsonArray.size() > 0) {
                ItemField template = new ItemField("photofield");
                template.id = "photo";
                template.label = getString(R.string.photo_prove);
                template.required = false;
                jsonArray.add(template.toJsonElement());
            }
            Intent intent = new Intent();
            intent.putExtra("custom_flag", true);// 自定义流程
            // The whole array, photo field included, goes back to the caller as one JSON string.
            intent.putExtra("extra_option_setting", gson.toJson(jsonArray));
            setResult(RESULT_OK, intent);
            super.finish();
            AndroidUtils.applyExitAnimation(this);
        }
    }

    @Override
    public void onTextClick(View view) {
        if (fields != null) {
            // The fields are numbered the same way as in saveForm, so the preview sees the ids a
            // save would produce.
            for (int i = 0; i < fields.size(); i++) {
                ItemField template = fields.get(i);
                template.id = "" + (10000 + i);
            }
            // With exactly one field, that field's label replaces customName.
            if (fields.size() == 1) {
                customName = fields.get(0).label;
            }
            Intent intent = new Intent();
            intent.setClass(this, WrkReportPreviewActivity.class);
            intent.putExtra("custom_name", customName);
            intent.putExtra("title_name",
                    CustomWorkflowTypeActivity.this.getResources().getString(
                            R.string.preview));
            intent.putExtra("is_edit", isNewForm());
            intent.putExtra("data_extra",
                    fields);
            startActivity(intent);
        }
    }


    @Override
    public ItemField createNewField() {
        return new ItemField("textfield");
    }

    @Override
    public boolean isNewForm() {
        // This returns the inherited isEdit flag unchanged.
        return isEdit;
    }

    @Override
    protected void handleFinish() {
        // An unchanged new form closes; every other case goes through saveForm.
        if (isNewForm() && !hasChanges()) {
            super.finish();
            AndroidUtils.applyExitAnimation(this);
        } else {
            saveForm();
        }
    }

    @Override
    protected void handleCancel() {
        if (isNewForm()) {
            saveForm();
        } else {
            // && binds tighter than ||, so the screen closes quietly when nothing changed and
            // either the original list was non-empty or the current list is empty. Example:
            // unchanged, no original fields, two current fields leads to the discard dialog.
            if (!hasChanges() && (originalFields != null && originalFields.size() != 0
                    || fields == null || fields.size() <= 0)) {
                super.finish();
                AndroidUtils.applyExitAnimation(this);
            } else {
                showDiscardDialog(getString(R.string.cancel_new2));
            }
        }
    }
}
