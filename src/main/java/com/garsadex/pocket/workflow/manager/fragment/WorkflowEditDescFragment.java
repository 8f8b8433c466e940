/*
 * Shows one multi-line box, at least four lines tall, for changing an approval type's description.
 * On first creation it is pre-filled from the argument keyed by the EDIT_DESC name, and getDesc
 * hands the trimmed text back to the host.
 */
package com.garsadex.pocket.workflow.manager.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garsadex.natgas.R;
import com.garsadex.pocket.workflow.manager.edit.EditWorkflowTypeActivity;

/**
 * 修改审批类型的描述
 */
public class WorkflowEditDescFragment extends Fragment {
    private EditText descEdit;

    public static WorkflowEditDescFragment newInstance(Bundle args) {
        WorkflowEditDescFragment f = new WorkflowEditDescFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        descEdit = new EditText(getActivity());
        descEdit.setHint(R.string.workflow_desc_hint);
        descEdit.setGravity(Gravity.TOP);
        descEdit.setMinLines(4);
        Bundle args = getArguments();
        // Pre-fills only on first creation; when the fragment is re-created from saved state, the
        // argument is not applied again.
        if (args != null && savedInstanceState == null) {
            descEdit.setText(args.getString(EditWorkflowTypeActivity.EditType.EDIT_DESC.toString()));
        }
        return descEdit;
    }

    public String getDesc() {
        // Returns an empty string until the view exists, so callers never get null.
        return descEdit == null ? "" : descEdit.getText().toString().trim();
    }
}
