package com.garsadex.pocket.workflow.base;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * 工作流界面的基类：标题栏、主线程Handler、Gson，以及申请界面共用的流程数据
 */
public class BaseWorkflowActivity extends BaseFragmentActivity {
    /** 标题栏，由子类创建 */
    protected TitleBar titleBar;
    /** 主线程Handler */
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected Gson gson = new Gson();
    /** 出错时显示的对话框，由子类创建 */
    protected Dialog errorDialog;
    /** loadProcessView 返回的流程数据 */
    protected JsonObject processInfo;
    /** 审批步骤一栏 */
    protected TextImageNormalForm approvalStepForm;
}
