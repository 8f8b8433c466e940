/*
 * Name step used both to create and to rename a team. It prefills the field from the shared group
 * and shows the keyboard shortly after start. It checks the trimmed name and writes it into the
 * create request or the draft group, from where the activity reads it.
 */
package com.garsadex.pocket.roster.activity.team.create;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garsadex.natgas.R;
import com.garsadex.pocket.utils.KeyboardUtils;

public class CreateModifyTeamName extends BaseTeamFragment {

	private EditText nameEdit;

	private Runnable showKeyboardTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_create_team_step1, null);
		nameEdit = (EditText) root.findViewById(R.id.name);
		// 自动设置团队名称
		if (group != null) {
			nameEdit.setText(group.getName());
			if (group.getName() != null) {// 保证鼠标位置在文本末尾
				nameEdit.setSelection(group.getName().length());
			}
		}
		Bundle data = getArguments();
		if (data != null) {
			// A missing extra_from reads as 0, so neither branch runs and the layout's hint colour
			// stays.
			byte from = data.getByte("extra_from");
			if (0x01 == from) {
				//从新建流程中进入
				nameEdit.setHintTextColor(ColorStateList.valueOf(getResources().getColor(R.color.form_hint_with_step_title)));
			} else if (0x02 == from) {
				nameEdit.setHintTextColor(ColorStateList.valueOf(getResources().getColor(R.color.form_hint_normal)));
			}
		}

		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The task is kept in a field so that onStop can remove it before its 300 ms delay runs
		// out.
		nameEdit.postDelayed(showKeyboardTask = new Runnable() {

			@Override
			public void run() {
				nameEdit.requestFocus();
				KeyboardUtils.showKeyboard(getActivity(), nameEdit);
			}
		}, 300);
	}

	@Override
	public void onStop() {
		super.onStop();
		nameEdit.removeCallbacks(showKeyboardTask);
		KeyboardUtils.hideKeyboard(getActivity());
	}

	/**
	 * 验证名称
	 * 
	 * @return
	 */
	public boolean isNameValid() {
		String name = nameEdit.getText().toString().trim();
		final TeamNameHelper helper = new TeamNameHelper(getHostActivity());
		return helper.checkName(name);

	}

	public void applyNameToGroup() {
		String name = nameEdit.getText().toString().trim();
		// request is null in Modify mode, so the name goes to draftGroup there, and the activity
		// then copies it into its team group.
		if (mode == CreateModifyTeamActivity.TeamMode.Create && request != null) {
			request.group.setName(name);
		} else if (mode == CreateModifyTeamActivity.TeamMode.Modify && draftGroup != null) {
			draftGroup.setName(name);
		}
	}
}
