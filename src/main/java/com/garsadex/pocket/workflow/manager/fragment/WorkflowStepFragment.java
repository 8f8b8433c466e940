package com.garsadex.pocket.workflow.manager.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.workflow.manager.edit.EditWorkflowTypeActivity;
import com.garsadex.pocket.workflow.manager.param.IDName;
import com.garsadex.pocket.workflow.manager.param.WorkflowStep;

import java.util.ArrayList;
import java.util.List;

/**
 * 审批步骤：每步一位审批人，按顺序排列；“添加审批步骤”选人后追加一步，长按一步删除。
 * 所选的人由宿主界面交回 onContactChosen。
 */
public class WorkflowStepFragment extends Fragment {
    private final ArrayList<WorkflowStep> steps = new ArrayList<WorkflowStep>();
    private LinearLayout stepLayout;

    public static WorkflowStepFragment newInstance(Bundle args) {
        WorkflowStepFragment f = new WorkflowStepFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            ArrayList<WorkflowStep> given = args.getParcelableArrayList(EditWorkflowTypeActivity.EditType.EDIT_STEP.toString());
            if (given != null) {
                steps.addAll(given);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        stepLayout = new LinearLayout(getActivity());
        stepLayout.setOrientation(LinearLayout.VERTICAL);
        root.addView(stepLayout);
        Button add = new Button(getActivity());
        add.setText(R.string.add_step);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseApprover();
            }
        });
        root.addView(add);
        showSteps();
        return root;
    }

    private void chooseApprover() {
        IntentLauncher.startChooser(getActivity(), new ChooserParamHolder.Builder()
                .withChooseMode(ChooserType.TYPE_CHOOSE_PERSON_NORMAL)
                .withSingleChoice(true)
                .withIncludeSelf(true)
                .withTitleName(getString(R.string.select_approval_person))
                .withActivity(getActivity())
                .build());
    }

    private void showSteps() {
        if (stepLayout == null) {
            return;
        }
        stepLayout.removeAllViews();
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < steps.size(); i++) {
            final WorkflowStep step = steps.get(i);
            TextView tv = new TextView(getActivity());
            tv.setPadding(pad, pad, pad, pad);
            tv.setText(getString(R.string.workflow_step_item, i + 1, executorNames(step)));
            tv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    steps.remove(step);
                    showSteps();
                    return true;
                }
            });
            stepLayout.addView(tv);
        }
    }

    private static String executorNames(WorkflowStep step) {
        StringBuilder sb = new StringBuilder();
        for (IDName e : step.getExecutors()) {
            if (sb.length() > 0) {
                sb.append('、');
            }
            sb.append(e.realname);
        }
        return sb.toString();
    }

    /** 选好的审批人追加为新的一步；null 表示没有选人 */
    public void onContactChosen(Contact contact) {
        if (contact == null) {
            return;
        }
        WorkflowStep step = new WorkflowStep();
        IDName executor = new IDName();
        executor.id = String.valueOf(contact.serverId);
        executor.realname = contact.name;
        step.getExecutors().add(executor);
        step.setName(getString(R.string.workflow_step_name, steps.size() + 1));
        steps.add(step);
        showSteps();
    }

    public List<WorkflowStep> getSteps() {
        return steps;
    }

    /** 至少一步，且每步都有审批人 */
    public boolean validate() {
        if (steps.isEmpty()) {
            return false;
        }
        for (WorkflowStep s : steps) {
            if (s.getExecutors().isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
