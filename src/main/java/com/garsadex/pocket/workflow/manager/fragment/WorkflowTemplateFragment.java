/*
 * Lets the user pick a template for a new approval type from a single-choice list. It keeps two
 * pieces of state: processTypeId, and formData, the form design as a JSON array; both may be
 * seeded from the arguments in onCreate. Choosing a different template resets formData to that
 * type's default form from defaultForm, while choosing the same one keeps an edited form. The
 * settings button opens the current template's settings activity through the host, which passes
 * the returned JSON into setOptionSetting. The host reads the final state through getProcessTypeId
 * and getFormData.
 */
package com.garsadex.pocket.workflow.manager.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.workflow.base.OptionSettingActivity;
import com.garsadex.pocket.workflow.common.FormFieldFactory;
import com.garsadex.pocket.workflow.common.helper.JsonArrayHelper;
import com.garsadex.pocket.workflow.custom.CustomWorkflowTypeActivity;
import com.garsadex.pocket.workflow.manager.ApproveFieldFactory;
import com.garsadex.pocket.workflow.manager.ExpenseFieldFactory;
import com.garsadex.pocket.workflow.manager.LeaveFieldFactory;
import com.garsadex.pocket.workflow.manager.optionsetting.AccountOptionSettingActivity;
import com.garsadex.pocket.workflow.manager.optionsetting.ExpensesOptionSettingActivity;
import com.garsadex.pocket.workflow.manager.optionsetting.GoOutOptionSettingActivity;
import com.garsadex.pocket.workflow.manager.optionsetting.LeaveOfficeOptionSettingActivity;
import com.garsadex.pocket.workflow.manager.optionsetting.LeaveOptionSettingActivity;
import com.garsadex.pocket.workflow.manager.optionsetting.NewLeaveOptionSettingActivity;
import com.garsadex.pocket.workflow.manager.optionsetting.NewOverTimeOptionSettingActivity;
import com.garsadex.pocket.workflow.manager.optionsetting.NewTravelOptionSettingActivity;
import com.garsadex.pocket.workflow.manager.optionsetting.OfficeArticleOptionSettingActivity;
import com.garsadex.pocket.workflow.manager.optionsetting.OverTimeOptionSettingActivity;
import com.garsadex.pocket.workflow.manager.optionsetting.RegularWorkOptionSettingActivity;
import com.garsadex.pocket.workflow.manager.optionsetting.TravelOptionSettingActivity;
import com.garsadex.pocket.workflow.manager.optionsetting.UseCarOptionSettingActivity;
import com.garsadex.pocket.workflow.manager.optionsetting.UseSealOptionSettingActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * 新建审批类型的模板：选一种模板（决定类型id与默认表单），可再进入该类型的表单设置
 * （结果经宿主的 onActivityResult(1000) 交回 setOptionSetting）。
 */
public class WorkflowTemplateFragment extends Fragment {

    /** 请求码：表单设置的结果由宿主收到 */
    static final int REQUEST_OPTION_SETTING = 1000;

    /** 模板：名称、类型id、设置界面 */
    static class Template {
        /**
         * String resource shown as the row label.
         */
        final int nameRes;
        /**
         * Numeric text; defaultForm parses it with Integer.parseInt.
         */
        final String typeId;
        /**
         * Activity opened for this template's form settings.
         */
        final Class<?> settingClass;

        Template(int nameRes, String typeId, Class<?> settingClass) {
            this.nameRes = nameRes;
            this.typeId = typeId;
            this.settingClass = settingClass;
        }
    }

    /**
     * Array order is the list order, so a row position indexes this array directly; "0" is the
     * blank template and also the fragment's default type, so that row starts checked unless the
     * arguments give another id.
     */
    static final Template[] TEMPLATES = {
            new Template(R.string.workflow_template_blank, "0", CustomWorkflowTypeActivity.class),
            new Template(R.string.workflow_template_leave, "3", LeaveOptionSettingActivity.class),
            new Template(R.string.workflow_template_leave_day, "14", NewLeaveOptionSettingActivity.class),
            new Template(R.string.workflow_template_overtime, "4", OverTimeOptionSettingActivity.class),
            new Template(R.string.workflow_template_overtime_new, "9", NewOverTimeOptionSettingActivity.class),
            new Template(R.string.workflow_template_account, "5", AccountOptionSettingActivity.class),
            new Template(R.string.workflow_template_travel, "6", TravelOptionSettingActivity.class),
            new Template(R.string.workflow_template_travel_new, "10", NewTravelOptionSettingActivity.class),
            new Template(R.string.workflow_template_expenses, "11", ExpensesOptionSettingActivity.class),
            new Template(R.string.workflow_template_go_out, "12", GoOutOptionSettingActivity.class),
            new Template(R.string.workflow_template_article, "15", OfficeArticleOptionSettingActivity.class),
            new Template(R.string.workflow_template_seal, "16", UseSealOptionSettingActivity.class),
            new Template(R.string.workflow_template_car, "17", UseCarOptionSettingActivity.class),
            new Template(R.string.workflow_template_regular, "18", RegularWorkOptionSettingActivity.class),
            new Template(R.string.workflow_template_leave_office, "19", LeaveOfficeOptionSettingActivity.class) };

    private String processTypeId = "0";
    /**
     * Starts empty, which matches the default form for the blank type "0".
     */
    private JsonArray formData = new JsonArray();
    private ListView listView;

    public static WorkflowTemplateFragment newInstance(Bundle args) {
        WorkflowTemplateFragment f = new WorkflowTemplateFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // A missing or empty type keeps "0".
            String type = args.getString("extra_process_type_id");
            if (!TextUtils.isEmpty(type)) {
                processTypeId = type;
            }
            // Runs before any view exists; a missing, empty or malformed value leaves formData
            // empty.
            setOptionSetting(args.getString("extra_option_setting"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        Button setting = new Button(getActivity());
        setting.setText(R.string.workflow_template_setting);
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSetting();
            }
        });
        root.addView(setting);
        listView = new ListView(getActivity());
        List<String> names = new ArrayList<String>();
        for (Template t : TEMPLATES) {
            names.add(getString(t.nameRes));
        }
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, names));
        // Checks the row whose typeId matches; an id that is not in the table leaves no row
        // checked.
        for (int i = 0; i < TEMPLATES.length; i++) {
            if (TEMPLATES[i].typeId.equals(processTypeId)) {
                listView.setItemChecked(i, true);
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(TEMPLATES[position]);
            }
        });
        // Height 0 with weight 1 lets the list fill the space left below the button.
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    /** 换模板时表单换成该类型的默认表单 */
    void choose(Template t) {
        // Picking the current template again keeps a form that was already edited in the settings.
        if (t.typeId.equals(processTypeId)) {
            return;
        }
        processTypeId = t.typeId;
        // Moving from "3" to "10", for example, replaces the leave form with the business-trip
        // fields minus the transport field.
        formData = defaultForm(new FormFieldFactory(getActivity()), t.typeId, getString(R.string.reason));
    }

    static JsonArray defaultForm(FormFieldFactory f, String typeId, String reason) {
        // typeId must be numeric or parseInt throws; ids without a case, such as "0", give an
        // empty form.
        int type = Integer.parseInt(typeId);
        switch (type) {
            case 3:
                return f.leaveFields();
            case 14:
                return f.leaveTotalDayFields();
            case 4:
                return f.overtimeFields();
            case 9:
                // 加班（按时段）：与其表单设置（补偿方式关）相同
                return f.overtimeFields();
            case 5:
                return f.accountFields();
            case 6:
                return f.businessTripFields();
            case 10:
                // 多城出差：与其表单设置（交通工具、住宿关）相同
                JsonArray trip = f.businessTripFields();
                // JsonArray.remove(JsonElement) drops the first element equal to the one found by
                // its id.
                trip.remove(JsonArrayHelper.findById(trip, "transport"));
                return trip;
            case 17:
                return f.tripApproveFields();
            case 11:
                return f.expensesFields();
            case 12:
                return f.goOutFields();
            case 15:
                return f.commonApproveFields();
            // 用印、转正、离职：与各自的表单设置开关都关时相同
            case 16:
                // This is the only case that uses the reason label passed in.
                return form(ApproveFieldFactory.createSecondItem(true),
                        ApproveFieldFactory.createReasonField(reason, true), ApproveFieldFactory.createExecuteTimeField(false));
            case 18:
                return form(ExpenseFieldFactory.createFirstItem(true), ExpenseFieldFactory.createSecondItem(true),
                        ExpenseFieldFactory.createFourthItem(true), ExpenseFieldFactory.createExecutorField(false));
            case 19:
                return form(LeaveFieldFactory.createApplicantField(true), LeaveFieldFactory.createDepartmentField(true),
                        LeaveFieldFactory.createLeaveDateField(true), LeaveFieldFactory.createLeaveReasonField(true),
                        LeaveFieldFactory.createRemarkField(false));
            default:
                return new JsonArray();
        }
    }

    /**
     * Adds the items in argument order, which keeps the field order as listed in each case.
     */
    private static JsonArray form(JsonObject... items) {
        JsonArray form = new JsonArray();
        for (JsonObject item : items) {
            form.add(item);
        }
        return form;
    }

    private void openSetting() {
        // Opens the settings for the template that matches processTypeId, passing the current form
        // as JSON text in Create mode; if no template matches, nothing is started.
        for (Template t : TEMPLATES) {
            if (t.typeId.equals(processTypeId)) {
                Intent intent = new Intent(getActivity(), t.settingClass);
                intent.putExtra("extra_option_setting", formData.toString());
                intent.putExtra("extra_create_or_edit", OptionSettingActivity.Mode.Create.name());
                // Started from the host activity, so the result arrives in the host's
                // onActivityResult with request code 1000, not in this fragment.
                getActivity().startActivityForResult(intent, REQUEST_OPTION_SETTING);
                return;
            }
        }
    }

    /** 表单设置的结果（JSON 数组文本）；空或不是数组时不变 */
    public void setOptionSetting(String optionSetting) {
        // Null or empty text leaves formData as it is.
        if (TextUtils.isEmpty(optionSetting)) {
            return;
        }
        try {
            // Text that is not valid JSON, or JSON that is not an array, throws a RuntimeException
            // that is caught here, so formData keeps its earlier value.
            formData = new JsonParser().parse(optionSetting).getAsJsonArray();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public String getProcessTypeId() {
        return processTypeId;
    }

    public JsonArray getFormData() {
        // Returns the live array. A later choose replaces the field, so a reference taken earlier
        // still holds the old form.
        return formData;
    }
}
