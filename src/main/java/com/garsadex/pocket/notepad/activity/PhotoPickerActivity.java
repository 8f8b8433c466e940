/*
 * Base screen for choosing images from the device media store. It loads image paths and shows
 * their file names in a single- or multi-choice list, enforcing a maximum. The checked paths and
 * the original-quality flag go to the subclass's onPicked. getMaxCount is read once in onCreate,
 * before the list mode is chosen. returnPaths either returns the paths as a result or hands them
 * to a PickAction taken from the intent.
 */
package com.garsadex.pocket.notepad.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.ui.common.TitleBar;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 从相册选图片: 列出媒体库里的图片, 选好后返回路径(extra_output_photo_path_selected)和是否原图
 * (extra_photo_quality, 1 为原图); 带 extra_action 时改为交给它处理。
 * 可选张数为 extra_module_photo_count_limit 减去 extra_photo_other_part_selected_num。
 */
public abstract class PhotoPickerActivity extends BaseFragmentActivity {

	/** 选好图片后由选图页执行的动作(随 Intent 传入, 所以可序列化) */
	public interface PickAction extends Serializable {
		/**
		 * Receives the picker activity itself, so the action decides whether to finish it.
		 */
		void onPhotosPicked(BaseFragmentActivity activity, List<String> photoPaths);
	}

	/**
	 * Absolute paths of existing media-store images in display order; index i matches list
	 * position i.
	 */
	protected final List<String> photos = new ArrayList<String>();
	protected ListView listView;
	protected CheckBox originalBox;
	protected int maxCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_picker);
		TitleBar.createTitleWithListener(this, R.string.photo_picker_title, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.view_title_left) {
					finish();
				}
			}
		}, ImageButton.class, R.drawable.new_back_btn);
		listView = (ListView) findViewById(R.id.list_photo_picker);
		originalBox = (CheckBox) findViewById(R.id.cb_photo_original);
		originalBox.setChecked(getIntent().getBooleanExtra("extra_original_default", false));
		maxCount = getMaxCount();
		// A limit of exactly 1 switches to single choice, where checking one row clears the
		// previous one.
		listView.setChoiceMode(maxCount == 1 ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
		loadPhotos();
		List<String> names = new ArrayList<String>();
		for (String p : photos) {
			names.add(new File(p).getName());
		}
		listView.setAdapter(new ArrayAdapter<String>(this, maxCount == 1 ? android.R.layout.simple_list_item_single_choice
				: android.R.layout.simple_list_item_multiple_choice, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The new check is already applied when this runs, so going over the limit is
				// undone here. With a limit of 3, a fourth tap leaves 4 checked, which is more
				// than 3, and that row is unchecked again.
				if (getSelected().size() > maxCount) {
					listView.setItemChecked(position, false);
					showToast(getString(R.string.photo_picker_max, maxCount));
				}
			}
		});
		((TextView) findViewById(R.id.txt_photo_picker_empty)).setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);
		findViewById(R.id.btn_photo_picker_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<String> selected = getSelected();
				if (selected.isEmpty()) {
					showToastRes(R.string.photo_picker_none);
					return;
				}
				onPicked(selected, originalBox.isChecked());
			}
		});
	}

	/** 最多可选张数(至少 1) */
	protected abstract int getMaxCount();

	/** 选好了 */
	protected abstract void onPicked(List<String> selected, boolean original);

	/** 媒体库里的图片, 新的在前 */
	protected void loadPhotos() {
		Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		// A null cursor leaves the list empty, which shows the empty text.
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				String path = c.getString(0);
				// Rows without a path, or whose file no longer exists, are skipped, so the list
				// can be shorter than the media store result.
				if (path != null && new File(path).exists()) {
					photos.add(path);
				}
			}
		} finally {
			c.close();
		}
	}

	protected List<String> getSelected() {
		List<String> selected = new ArrayList<String>();
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		for (int i = 0; i < photos.size(); i++) {
			// getCheckedItemPositions can return null, and then nothing counts as selected.
			if (checked != null && checked.get(i)) {
				selected.add(photos.get(i));
			}
		}
		return selected;
	}

	/** 返回选中的路径, 或交给 PickAction */
	protected void returnPaths(List<String> selected, boolean original) {
		PickAction action = (PickAction) getIntent().getSerializableExtra("extra_action");
		if (action != null) {
			// With an action, no result is set and the screen is not finished here.
			action.onPhotosPicked(this, selected);
			return;
		}
		Intent data = new Intent();
		data.putStringArrayListExtra("extra_output_photo_path_selected", new ArrayList<String>(selected));
		data.putExtra("extra_photo_quality", original ? 1 : 0);
		// pass_data from the request is echoed back unchanged in the result.
		data.putExtra("pass_data", getIntent().getStringExtra("pass_data"));
		setResult(RESULT_OK, data);
		finish();
	}
}
