/*
 * Edits the user's list of moment categories. It starts from the list MomentService loads, the add
 * button appends a name, tapping a row removes it, and Finish sends the whole list to the server.
 * categories is the one source of truth, and show rebuilds the adapter from it after each change,
 * so row positions match list indexes. Nothing is saved until Finish; back closes the screen
 * without saving.
 */
package com.garsadex.pocket.moment.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.moment.facade.MomentService;
import com.garsadex.pocket.moment.pojo.MomentCategory;
import com.garsadex.pocket.ui.common.TitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 同事圈分类(标签)设置: 添加、点一项删除, 完成时保存到服务器
 */
public class MomentLabelSettingActivity extends BaseFragmentActivity {

	/**
	 * Row i of the adapter always shows categories.get(i), which the item-click removal relies on.
	 */
	private final List<MomentCategory> categories = new ArrayList<MomentCategory>();
	private ArrayAdapter<String> adapter;
	private EditText labelEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moment_label_setting);
		TitleBar.createTitleWithListener(this, R.string.moment_label_setting, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.view_title_left) {
					finish();
				} else if (v.getId() == R.id.view_title_right) {
					save();
				}
			}
		}, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker, TextView.class, R.string.finish);
		labelEdit = (EditText) findViewById(R.id.edit_moment_label);
		ListView list = (ListView) findViewById(R.id.list_moment_labels);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is used directly as the list index because show copies categories
				// into the adapter in order.
				categories.remove(position);
				show();
			}
		});
		findViewById(R.id.btn_moment_label_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				add();
			}
		});
		// The result is posted to the UI thread before touching the list; the loaded categories
		// replace anything added while the load ran, and a failed load leaves the list as it is.
		MomentService.getNormalCategory(false, new LoadCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!result.isError && result.data != null && !isFinishing()) {
							categories.clear();
							categories.addAll((List<MomentCategory>) result.data);
							show();
						}
					}
				});
			}
		});
	}

	/** 空的和重复的不加 */
	private void add() {
		String name = labelEdit.getText().toString().trim();
		if (name.length() == 0) {
			showToastRes(R.string.moment_label_empty);
			return;
		}
		for (MomentCategory c : categories) {
			// The compare is exact after trimming, so "Trip" and "trip" both count as new names.
			if (name.equals(c.category)) {
				showToastRes(R.string.moment_label_exists);
				return;
			}
		}
		MomentCategory c = new MomentCategory();
		c.category = name;
		categories.add(c);
		labelEdit.setText("");
		show();
	}

	private void show() {
		adapter.clear();
		for (MomentCategory c : categories) {
			adapter.add(c.category);
		}
	}

	private void save() {
		// A copy is sent, so taps made while the save runs do not change the list being saved.
		MomentService.setCategory(new ArrayList<MomentCategory>(categories), new ResultCallback() {
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// On error the screen stays open so the user can try again; on success it
						// closes.
						if (result.isError) {
							labelHelper.showError(MomentLabelSettingActivity.this, result.errorCode);
						} else {
							finish();
						}
					}
				});
			}
		});
	}
}
