/*
 * Lists the preset web-app icons returned by StoreService, checks the one whose fileKey equals the
 * "extra_selected" string, and returns the tapped icon as an attachment. onCreate reads the
 * selection, builds a BaseAdapter over the shared icons list and sets the click handler. It then
 * shows a loading dialog and starts the request. Both callbacks switch to the UI thread before
 * they touch the dialog, the list or the adapter. A tap finishes with RESULT_OK and the attachment
 * under "extra_return_data".
 */
package com.garsadex.pocket.store.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.service.AttachmentConverter;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.store.service.StoreService;

import java.util.ArrayList;
import java.util.List;

/**
 * 为网页应用选图标：列出服务端的预置图标，extra_selected（图标的 fileKey）标为已选；
 * 选中的以附件（extra_return_data）带回。
 */
public class WebAppStoreChooseIconActivity extends BaseImageCacheActivity {

	/**
	 * Changed only on the UI thread inside the request callback. The adapter reads it directly, so
	 * it must be updated before notifyDataSetChanged.
	 */
	private final List<ImJsonParser.ImPictureOrFile> icons = new ArrayList<ImJsonParser.ImPictureOrFile>();
	/**
	 * May be null when the caller passes no selection; no row is checked in that case.
	 */
	private String selected;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_activity_list);
		selected = getIntent().getStringExtra("extra_selected");
		((TextView) findViewById(R.id.store_list_title)).setText(R.string.web_app_choose_icon_title);
		ListView listView = (ListView) findViewById(R.id.store_list);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return icons.size();
			}

			@Override
			public Object getItem(int position) {
				return icons.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused as they are, so the text and the right drawable are
				// both set every time. Passing 0 removes a check mark left over from the row's
				// previous icon.
				if (convertView == null) {
					convertView = LayoutInflater.from(WebAppStoreChooseIconActivity.this).inflate(R.layout.store_item_list_row, parent, false);
				}
				ImJsonParser.ImPictureOrFile icon = icons.get(position);
				TextView title = (TextView) convertView.findViewById(R.id.store_row_title);
				title.setText(icon.fileKey);
				// A null fileKey never matches, so icons without a key are never checked, even
				// when selected is also null.
				boolean checked = icon.fileKey != null && icon.fileKey.equals(selected);
				title.setCompoundDrawablesWithIntrinsicBounds(0, 0, checked ? R.drawable.store_coupon_checked : 0, 0);
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// The cast picks the Parcelable overload of putExtra. It throws ClassCastException
				// if the converted attachment is not Parcelable.
				data.putExtra("extra_return_data", (Parcelable) AttachmentConverter.toAttachment(icons.get(position)));
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});
		showLoading(R.string.store_loading);
		// The callback thread is not assumed, so both branches post their work to runOnUiThread.
		StoreService.getWebAppIcons(new StoreCallback<List<ImJsonParser.ImPictureOrFile>>() {
			@Override
			public void onSuccess(final List<ImJsonParser.ImPictureOrFile> data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Skips the work when the screen was closed while the request was running,
						// so nothing touches a dead activity.
						if (isActivityDestroyed() || isFinishing()) {
							return;
						}
						dismissLoadingDialog();
						// Replaces the list instead of appending to it. Null data leaves the list
						// empty.
						icons.clear();
						if (data != null) {
							icons.addAll(data);
						}
						adapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onError(final int errorCode, String message) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isActivityDestroyed() || isFinishing()) {
							return;
						}
						dismissLoadingDialog();
						// The list keeps its previous contents, which are empty on the first load.
						new ErrorHandler().showError(WebAppStoreChooseIconActivity.this, errorCode);
					}
				});
			}
		});
	}
}
