/*
 * Lets the user build a custom work report form template for one report type and either return it
 * to the caller or create it on the server. The report type and target groups come from the
 * launching intent. saveForm either returns the field list to a locally creating caller or packs
 * the fields into a ComTemplate via initFooter and uploads it, closing on success. onTextClick
 * renumbers the fields the same way and opens WrkReportPreviewActivity with them.
 */
package com.garsadex.pocket.workreport.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.garsadex.natgas.R;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.business.template.ComTemplate;
import com.garsadex.pocket.common.business.template.ComTemplateService;
import com.garsadex.pocket.common.business.template.FormTemplateActivity;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.workflow.custom.item.ItemField;
import com.garsadex.pocket.workreport.pojo.WrkReport.ReportType;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义表单定制界面
 */
public class WrkreportFormTemplateActivity extends FormTemplateActivity {
    private ReportType reportType;// 汇报类型

    private ArrayList<Group> groupIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The template_type array is indexed by the value ComTemplateService derives from the
        // report type, so the hint text follows the report type read in loadIntentData.
        setHintTips(getResources().getStringArray(R.array.template_type)[ComTemplateService.getTemplateType(reportType)]);
        refreshHeader();
    }

    /**
     * 设置界面顶部相关组件的状态
     */
    private void refreshHeader() {
        if (isNewForm()) {
            titleBar.setCenterTextResource(R.string.custom_form2);
        }
    }

    @Override
    public void loadIntentData() {
        // The report type and group list are read before super.loadIntentData, which completes the
        // intent parsing for this screen.
        reportType = (ReportType)getIntent().getSerializableExtra("extra_work_report_type");
        groupIds = getIntent().getParcelableArrayListExtra("gid_list");
        super.loadIntentData();
        AppLogger.log("工作汇报类型：", reportType == null ? "null" : reportType.name());
    }

    @Override
    protected void setHintTips(String fTips) {
        hintTips.setTips(fTips);

    }

    @Override
    public void saveForm() {
        // 如果是本地创建界面
        if (isNewForm()) {
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("data", new ArrayList<ItemField>(fields));
            setResult(RESULT_OK, intent);
            finish();
        } else {
            showLoading(R.string.creating);
            ComTemplate ft = initFooter();
            ComTemplateService.createTemplate(ft, new ResultCallback() {
                @Override
                public <T> void onResult(final CallbackResult<T> result) {
                    // The result is handled on the UI thread and dropped if the activity was
                    // destroyed meanwhile, so no dialog or toast touches a dead screen.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isActivityDestroyed())
                                return;
                            dismissLoadingDialog();

                            // A failed result with an error code shows the mapped error text; a
                            // null result shows the generic failure message. Both are logged.
                            if (result == null || result.isError) {
                                if (result != null) {
                                    showCenterToast(new ErrorHandler().getErrorMessage(WrkreportFormTemplateActivity.this, result.errorCode));
                                } else {
                                    showCenterToastRes(R.string.sign_create_fail);
                                }
                                AppLogger.log("WrkreportFormTemplateActivity", "error:" + (result == null ? "info is null" : result.errorCode));
                            } else {
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Packs the fields into the template to upload. Each field is renumbered and serialized into
     * one JSON array, which becomes the attachment bytes, and the target group ids come from
     * groupIds.
     */
    private ComTemplate initFooter() {
        ComTemplate ft = new ComTemplate();
        Attachment attachment = null;
        JsonArray jsonArray = new JsonArray();
        Gson gson = new Gson();
        for (int index = 0; index < fields.size(); index++) {
            ItemField itemField = fields.get(index);
            // Ids start at 10000 in list order, e.g. the third field gets "10002"; onTextClick
            // uses the same scheme so the preview shows the same ids.
            itemField.id = "" + (index + 10000);
            JsonElement elem = itemField.toJsonElement();
            jsonArray.add(elem);
        }
        attachment = new Attachment();
        attachment.attachType = 10001;
        attachment.attachValue = gson.toJson(jsonArray).getBytes();
        attachment.attachInfo = "text".getBytes();

        List<Long> groups = new ArrayList<Long>();
        // Null group entries are skipped; every other group contributes its server id.
        for (Group group : groupIds) {
            if (group == null) {
                continue;
            }
            groups.add(group.getServerId());
        }

        ft.attachment = attachment;
        ft.module = 1;
        // The template type comes from the same mapping of the report type that chose the hint
        // text in onCreate.
        ft.type = ComTemplateService.getTemplateType(reportType);
        ft.groupIds = groups;
        return ft;
    }

    @Override
    public void onTextClick(View v) {
        if (fields == null)
            return;
        // 框架预览
        Intent intent = new Intent(this, WrkReportPreviewActivity.class);
        // Ids are renumbered before each preview so they match what initFooter would send.
        for (int i = 0; i < fields.size(); i++) {
            fields.get(i).id = "" + (i + 10000);
        }
        // With exactly one field, its label becomes the custom name shown by the preview.
        if (fields.size() == 1) {
            customName = fields.get(0).label;
        }
        intent.putExtra("custom_name", customName);
        intent.putExtra("data_extra", fields);
        intent.putExtra("extra_work_report_type", reportType);
        startActivity(intent);
    }

    @Override
    public ItemField createNewField() {
        // New fields added in this editor are always of the "textareafield" kind.
        return new ItemField("textareafield");
    }
}
