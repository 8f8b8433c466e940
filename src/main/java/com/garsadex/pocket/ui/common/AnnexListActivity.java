/*
 * Reads a RichAttachment list from the intent extra keyed "'data" and keeps a copy in annexes. A
 * plain adapter shows each item as one line holding the last path segment of its filePath. The
 * title bar is built with this activity as its listener, and onClick finishes the activity.
 */
package com.garsadex.pocket.ui.common;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.pojo.RichAttachment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 列出附件（Intent 里 "'data" 下的 RichAttachment 列表），每行是本地文件名。
 * 由 IntentLauncher.startAnnexList 打开。
 */
public class AnnexListActivity extends BaseFragmentActivity implements View.OnClickListener {

	/**
	 * Filled once in onCreate; the adapter reads it directly.
	 */
	private final List<RichAttachment> annexes = new ArrayList<RichAttachment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_annex_list);
		TitleBar.createTitleWithListener(this, R.string.annex_list_title, this, ImageButton.class,
				R.drawable.new_back_btn, TitleBar.separatorMarker);
		ArrayList<RichAttachment> list = getIntent().getParcelableArrayListExtra("'data");
		// A missing extra leaves the list empty.
		if (list != null) {
			annexes.addAll(list);
		}
		((ListView) findViewById(R.id.annex_list)).setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return annexes.size();
			}

			@Override
			public RichAttachment getItem(int position) {
				return annexes.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// Rows are recycled; simple_list_item_1 is a TextView, which the cast below
					// relies on.
					convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
				}
				// A null path shows an empty row. Otherwise only the file name is shown, for
				// example b.pdf for /sdcard/a/b.pdf.
				String path = getItem(position).filePath;
				((TextView) convertView).setText(path == null ? "" : new File(path).getName());
				return convertView;
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Any click routed here closes the screen.
		finish();
	}
}
