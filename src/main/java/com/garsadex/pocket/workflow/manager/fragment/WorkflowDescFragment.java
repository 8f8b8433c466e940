/*
 * Builds the last screen for creating an approval type as a vertical stack of views made in code:
 * a copy-to row, a scope row, a more-settings row and a multi-line description box. Tapping the
 * copy-to row opens the multi-person chooser. The scope and more-settings rows only call into the
 * host when it is a CreateWorkflowTypeActivity. The host feeds results back through
 * setPermissionNames and addCopyToContacts; both keep their state in fields and redraw through
 * showNames, which does nothing until the view exists. getRequest copies the description and the
 * copy-to people into the request builder.
 */
package com.garsadex.pocket.workflow.manager.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.workflow.entity.request.ProcessRequestBuilder;
import com.garsadex.pocket.workflow.manager.CreateWorkflowTypeActivity;
import com.garsadex.pocket.workflow.manager.param.IDName;

import java.util.ArrayList;
import java.util.List;

/**
 * 新建审批类型的最后一步：抄送人、适用范围（由宿主选择部门）、更多设置与描述
 */
public class WorkflowDescFragment extends Fragment {
    /**
     * One builder kept for the fragment's lifetime; every getRequest call overwrites its
     * description and copy-to fields and returns this same object.
     */
    private final ProcessRequestBuilder request = new ProcessRequestBuilder();
    /**
     * Chosen copy-to people in the order they were added, with no two entries of the same
     * serverId; kept outside the view so it is there before the view is built.
     */
    private final List<Contact> copyToContacts = new ArrayList<Contact>();
    private EditText descEdit;
    private TextView copyToText;
    private TextView permissionText;
    /**
     * Starts empty so the scope label shows an empty name until the host supplies one.
     */
    private String permissionNames = "";

    public static WorkflowDescFragment newInstance(Bundle args) {
        WorkflowDescFragment f = new WorkflowDescFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        copyToText = row(root);
        copyToText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentLauncher.startChooser(getActivity(), new ChooserParamHolder.Builder()
                        .withChooseMode(ChooserType.TYPE_CHOOSE_PERSON_NORMAL)
                        .withSingleChoice(false)
                        .withIncludeSelf(true)
                        .withTitleName(getString(R.string.workflow_copyto_title))
                        .withActivity(getActivity())
                        .build());
            }
        });
        permissionText = row(root);
        permissionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The instanceof check makes the row do nothing under any other host instead of
                // failing on the cast.
                if (getActivity() instanceof CreateWorkflowTypeActivity) {
                    ((CreateWorkflowTypeActivity) getActivity()).openDepartmentChooser();
                }
            }
        });
        TextView more = row(root);
        more.setText(R.string.workflow_more_setting);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof CreateWorkflowTypeActivity) {
                    ((CreateWorkflowTypeActivity) getActivity()).openMoreSetting();
                }
            }
        });
        descEdit = new EditText(getActivity());
        descEdit.setHint(R.string.workflow_desc_hint);
        descEdit.setGravity(Gravity.TOP);
        descEdit.setMinLines(3);
        root.addView(descEdit);
        // Draws whatever names were set before the view existed.
        showNames();
        return root;
    }

    private TextView row(LinearLayout root) {
        TextView tv = new TextView(getActivity());
        // Converts 12 dp to pixels: density 2.0 gives 24 px on each side, and the cast truncates,
        // so 1.33 gives 15.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        root.addView(tv);
        return tv;
    }

    private void showNames() {
        // The setters may run before onCreateView; the state stays in fields and onCreateView
        // draws it later.
        if (copyToText == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Joins names with the enumeration comma 、, so contacts named A and B give "A、B"; no
        // contacts put an empty string into the format.
        for (Contact c : copyToContacts) {
            if (sb.length() > 0) {
                sb.append('、');
            }
            sb.append(c.name);
        }
        copyToText.setText(getString(R.string.workflow_copyto_names, sb.toString()));
        permissionText.setText(getString(R.string.workflow_permission_names, permissionNames));
    }

    /** 适用范围（部门名）由宿主选好后写入 */
    public void setPermissionNames(String names) {
        // Null is stored as an empty string so the label never formats the word null.
        permissionNames = names == null ? "" : names;
        showNames();
    }

    /** 追加抄送人（已有的不重复） */
    public void addCopyToContacts(List<Contact> contacts) {
        // Each incoming contact is checked against the list as it grows, so a serverId repeated
        // within the same input is added only once; existing [7] plus input [7, 9, 9] leaves [7,
        // 9].
        for (Contact c : contacts) {
            boolean exists = false;
            for (Contact old : copyToContacts) {
                if (old.serverId == c.serverId) {
                    exists = true;
                }
            }
            if (!exists) {
                copyToContacts.add(c);
            }
        }
        showNames();
    }

    /** 描述与抄送人 */
    public ProcessRequestBuilder getRequest() {
        // Before the view exists the description is empty; otherwise leading and trailing spaces
        // are trimmed.
        request.process.setDesc(descEdit == null ? "" : descEdit.getText().toString().trim());
        // A copy is handed over, so later additions here do not change the list already stored in
        // the request.
        request.process.setCopyToContacts(new ArrayList<Contact>(copyToContacts));
        List<IDName> copyTo = new ArrayList<IDName>();
        for (Contact c : copyToContacts) {
            IDName n = new IDName();
            // serverId becomes the id text, so 42 becomes "42".
            n.id = String.valueOf(c.serverId);
            n.realname = c.name;
            copyTo.add(n);
        }
        // Clearing first keeps repeated getRequest calls from adding the same people twice.
        request.process.clearCopyTo();
        request.process.addCopyTo(copyTo);
        return request;
    }
}
