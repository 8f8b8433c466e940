/*
 * Defines the office-supplies request form for option type "15" as a fixed list of three fields:
 * article info, a reason labelled from string resources, and an executor field. There are no
 * switches, so nothing is read from the screen. Saving replaces the inherited mainLayout with
 * those same three fields whenever a layout is already present.
 */
package com.garsadex.pocket.workflow.manager.optionsetting;

import android.os.Bundle;

import com.google.gson.JsonArray;
import com.garsadex.natgas.R;
import com.garsadex.pocket.workflow.base.OptionSettingActivity;
import com.garsadex.pocket.workflow.manager.ArticleOptionItems;

/**
 * 办公用品领用 配置
 */
public class OfficeArticleOptionSettingActivity extends OptionSettingActivity {

    /**
     * optionType is assigned before initOptionSetting runs, and setContentView comes before it
     * too.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        optionType = "15";
        setContentView(R.layout.activity_office_article_option_setting);
        super.initOptionSetting();
        titleBar.setCenterTextResource(R.string.office_supplies_option_title);
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void setListeners() {
    }

    @Override
    protected void restoreChecks() {
    }

    @Override
    protected JsonArray buildOptions() {
        // The same three fields are built here and again in saveOptions, so a change to one list
        // needs the same change in the other to keep the two results matching.
        JsonArray preOptionsArray = new JsonArray();
        preOptionsArray.add(ArticleOptionItems.createArticleInfoField(true));
        preOptionsArray.add(ArticleOptionItems.createReasonField(getString(R.string.reason),true));
        preOptionsArray.add(ArticleOptionItems.createExecutorField(false));
        return preOptionsArray;
    }

    @Override
    protected void saveOptions() {
        try {
            // A null mainLayout is left null, so saving never creates a layout where none was
            // loaded.
            if(mainLayout == null) {
                return;
            }
            JsonArray preOptionsArray = new JsonArray();
            preOptionsArray.add(ArticleOptionItems.createArticleInfoField(true));
            preOptionsArray.add(ArticleOptionItems.createReasonField(getString(R.string.reason),true));
            preOptionsArray.add(ArticleOptionItems.createExecutorField(false));
            // The reference is replaced rather than edited, so the stored layout ends as exactly
            // these three fields whatever it held before.
            mainLayout = preOptionsArray;
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }
}
