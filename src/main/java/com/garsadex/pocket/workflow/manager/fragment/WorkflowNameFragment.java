/*
 * Shows one single-line box for an approval type's name, pre-filled on first creation from the
 * argument keyed by EDIT_NAME, and lets the host read the trimmed name and check that it has at
 * least two characters.
 */
package com.garsadex.pocket.workflow.manager.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garsadex.natgas.R;
import com.garsadex.pocket.workflow.manager.edit.EditWorkflowTypeActivity;

/**
 * 审批类型的名称（新建第一步、修改名称）：至少两个字
 */
public class WorkflowNameFragment extends Fragment {
    private EditText nameEdit;

    public static WorkflowNameFragment newInstance(Bundle args) {
        WorkflowNameFragment f = new WorkflowNameFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        nameEdit = new EditText(getActivity());
        nameEdit.setHint(R.string.input_workflow_name_hint2);
        nameEdit.setSingleLine();
        Bundle args = getArguments();
        // Applies the argument only on first creation, so re-creation from saved state does not
        // apply it again.
        if (args != null && savedInstanceState == null) {
            nameEdit.setText(args.getString(EditWorkflowTypeActivity.EditType.EDIT_NAME.toString()));
        }
        return nameEdit;
    }

    public String getName() {
        return nameEdit == null ? "" : nameEdit.getText().toString().trim();
    }

    /** 名称至少两个字 */
    public boolean isValid() {
        // Counts after trimming, so " a " is one character and fails while "ab" passes; before the
        // view exists the name is empty and fails.
        return getName().length() >= 2;
    }
}
