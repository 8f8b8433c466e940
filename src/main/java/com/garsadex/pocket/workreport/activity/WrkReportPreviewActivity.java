/*
 * Shows a read-only-style preview of a custom work report form, built from the field list, title
 * and report type passed in the launching intent. onCreate reads the extras, finds the views and
 * then binds the fields into WrkReportCustomFormLayout, so the form needs both the data and the
 * views to exist first. When opened in edit mode it plays matching enter and exit transitions.
 * Results from radio and image pickers started by the form are routed back into the form layout or
 * its image grid.
 */
package com.garsadex.pocket.workreport.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.workflow.custom.item.ItemField;
import com.garsadex.pocket.workreport.pojo.WrkReport;
import com.garsadex.pocket.workreport.pojo.WrkReport.ReportType;
import com.garsadex.pocket.workreport.wedgit.ImageGridView;
import com.garsadex.pocket.workreport.wedgit.WrkReportCustomFormLayout;

import java.util.ArrayList;

/**
 * 自定义工作汇报预览界面
 */
public class WrkReportPreviewActivity extends BaseFragmentActivity implements View.OnClickListener {
    
    private ArrayList<ItemField> dataList = new ArrayList<ItemField>();
    private WrkReportCustomFormLayout formLayout;
    private TitleBar titleBar;
    private WrkReport.ReportType reportType;
    private boolean editMode = false;
    private String customName;
    private String titleName;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resize mode keeps the form's text fields visible above the soft keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_wrkreport_preview);
        // Extras are read first because setupForm needs both the views from initViews and this
        // data.
        readIntentExtras();
        initViews();
        setupForm();
        if (editMode) {
            AndroidUtils.applyEnterAnimation(this);
        }
    }

    private void initViews() {
        formLayout = (WrkReportCustomFormLayout)findViewById(R.id.form_layout);
        // The title bar starts with the daily preview title; setupForm replaces it when a custom
        // title or another report type applies.
        titleBar = TitleBar.createTitleWithListener(this, R.string.daliy_preview, this, TextView.class, R.string.close,
            TitleBar.separatorMarker);
    }

    private void readIntentExtras() {
        reportType = (WrkReport.ReportType)getIntent().getSerializableExtra("extra_work_report_type");
        // The keys read here match the extras put by WrkreportFormTemplateActivity.onTextClick.
        dataList = getIntent().getParcelableArrayListExtra("data_extra");
        customName = getIntent().getStringExtra("custom_name");
        titleName = getIntent().getStringExtra("title_name");
        editMode = getIntent().getBooleanExtra("is_edit", false);
        AppLogger.log("工作汇报类型：", reportType == null ? "null" : reportType.name());
    }

    private void setupForm() {
    	// A non-empty custom title wins over the type-based one; with no title and no known type
    	// the initial daily title stays.
    	if(!TextUtils.isEmpty(titleName)){
    		titleBar.setCenterLabel(titleName);
    	}else{
	        if (reportType == ReportType.DAILY) {
	            titleBar.setCenterTextResource(R.string.daliy_preview);
	        } else if (reportType == ReportType.WEEKLY) {
	            titleBar.setCenterTextResource(R.string.week_preview);
	        } else if (reportType == ReportType.MONTHLY) {
	            titleBar.setCenterTextResource(R.string.month_preview);
	        }
    	}
        // 工作汇报多行文本最大包含1500个字
        int multipleMax = formLayout.countMultiFields(dataList);
        // The 1500-character cap on multi-line text is set only when the form has more than one
        // multi-line field.
        if (multipleMax > 1) {
            formLayout.setMulitMaxLength(1500);
        }
        // customName is passed along so the layout can use the label of a single custom field.
        formLayout.bindFields(dataList, this,customName);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.view_title_left:
            finish();
            break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is applied after super.finish, pairing with the enter animation from
        // onCreate, and only in edit mode.
        if (editMode) {
            AndroidUtils.applyExitAnimation(this);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Radio selections belong to the form layout itself and are handled before the image grid
    	// is checked.
    	if(requestCode == WrkReportCustomFormLayout.REQUEST_SELECT_RADIO){
    		formLayout.onActivityResult(requestCode, resultCode, data);
    		return;
    	}
    	// Forms without an image grid ignore image picker results.
    	if(formLayout.getImageGridView() == null){
    		return;
    	}
    	switch(requestCode){
    	case ImageGridView.REQUEST_VIEWER:
    		formLayout.getImageGridView().onPickResult(requestCode, resultCode, data);
    		break;
    	case ImageGridView.REQUEST_GALLERY:
    		formLayout.getImageGridView().onPickResult(requestCode, resultCode, data);
    		break;
    	case ImageGridView.REQUEST_CAMERA:
    		formLayout.getImageGridView().onPickResult(requestCode, resultCode, data);
    		break;
    	}
    }
}
