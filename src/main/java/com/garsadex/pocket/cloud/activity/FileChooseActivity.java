/*
 * Lets the user pick local files under external storage and hands them to a caller-supplied
 * FileAction. FileChooseHandler owns the path stack, the current listing and the selection.
 * FileFilterPresenter checks each file against size, count and emptiness rules and reports
 * problems through FileListener. The handler reports navigation and selection changes back through
 * listener callbacks, and each of these redraws the path, the list and the confirm button with
 * showFiles. On confirm, the action runs onPrepare on the UI thread, then upload on a background
 * task, then finishWithUploads with the upload result.
 */
package com.garsadex.pocket.cloud.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.cloud.CloudNavigator;
import com.garsadex.pocket.cloud.FileNavigator;
import com.garsadex.pocket.cloud.FilterFileConfigure;
import com.garsadex.pocket.cloud.activity.presenter.FileChooseHandler;
import com.garsadex.pocket.cloud.activity.presenter.FileFilterPresenter;
import com.garsadex.pocket.uin.common.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择本机文件：浏览目录、勾选文件（受数量与大小限制），确认后交给调用方的 FileAction 处理
 * （如建本地云盘记录），由它返回结果。由 CloudNavigator.openFileChooser 打开。
 */
public class FileChooseActivity extends BaseActivity implements FileFilterPresenter.FileListener,
		FileChooseHandler.SelectionListener, FileChooseHandler.NavigationListener {

	/**
	 * 选好文件之后的动作；随 Intent 传递（须实现 Parcelable）
	 */
	public interface FileAction<R, P> {
		/**
		 * Runs on the UI thread just before the upload task starts.
		 */
		void onPrepare(BaseActivity activity);

		/**
		 * Runs inside AsyncTask.doInBackground, off the UI thread; it receives a copy of the
		 * selection and the values from getParams.
		 */
		R upload(BaseActivity activity, List<File> files, P... params);

		/**
		 * Called on the UI thread with whatever upload returned; it is expected to finish the
		 * activity or report the outcome.
		 */
		void finishWithUploads(BaseActivity activity, R result);

		P[] getParams();
	}

	private FileChooseHandler handler;
	private FileListAdapter adapter;
	private FileAction action;
	private TextView pathView;
	private Button confirmButton;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_file_choose;
	}

	@Override
	protected Intent parseIntent(Intent intent) {
		// Without the extra, the count limit falls back to
		// FilterFileConfigure.DEFAULT_COUNT_LIMIT.
		int maxCount = intent.getIntExtra(CloudNavigator.EXTRA_MAX_COUNT, FilterFileConfigure.DEFAULT_COUNT_LIMIT);
		FilterFileConfigure configure = (FilterFileConfigure) intent.getSerializableExtra(CloudNavigator.EXTRA_CONFIGURE);
		Parcelable actionExtra = intent.getParcelableExtra(CloudNavigator.EXTRA_ACTION);
		// A missing action extra, or one that is not a FileAction, leaves action null, and
		// confirm() then does nothing.
		action = actionExtra instanceof FileAction ? (FileAction) actionExtra : null;

		File root = Environment.getExternalStorageDirectory();
		// Browsing starts at the external storage root, and the handler enforces maxCount on the
		// selection.
		handler = new FileChooseHandler(this, new FileNavigator(root.getPath()), 4, maxCount);
		// A missing configuration is replaced by a default FilterFileConfigure, so the filter
		// always has rules to apply.
		FileFilterPresenter filter = new FileFilterPresenter(configure != null ? configure : new FilterFileConfigure(), this);
		filter.refreshUnlimit();
		filter.queryUnlimitStatus();
		// The handler passes candidate files through the filter before it selects them.
		handler.setHost(filter);
		handler.setSelectionListener(this);
		handler.setNavigationListener(this);

		pathView = (TextView) findViewById(R.id.txt_current_path);
		confirmButton = (Button) findViewById(R.id.btn_confirm);
		ListView list = (ListView) findViewById(R.id.list_files);
		adapter = new FileListAdapter();
		list.setAdapter(adapter);
		// Row clicks go straight to the handler, which answers through onEnterDir or
		// onFileSelected, and both of these redraw the screen.
		list.setOnItemClickListener(handler);
		confirmButton.setOnClickListener(this);
		return intent;
	}

	@Override
	protected void onDataReady() {
		// The path is refreshed before the first draw, so showFiles reads a current listing.
		handler.refreshPath();
		showFiles();
	}

	@Override
	public void onClick(View v) {
		if (v == confirmButton) {
			confirm();
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void onBackPressed() {
		// Back climbs one directory while the stack holds more than one path: with three entries
		// it goes to the parent; with one it leaves the screen.
		if (handler.getPathStack() != null && handler.getPathStack().size() > 1) {
			handler.goParent();
			showFiles();
		} else {
			super.onBackPressed();
		}
	}

	private void showFiles() {
		pathView.setText(handler.getCurrentPath());
		adapter.setFiles(handler.getCurrentFiles());
		// Confirm is clickable only while at least one file is selected.
		confirmButton.setEnabled(handler.getSelectedCount() > 0);
	}

	@SuppressWarnings("unchecked")
	private void confirm() {
		// Guards against a missing action and an empty selection, so upload never runs with an
		// empty list.
		if (action == null || handler.getSelectedCount() == 0) {
			return;
		}
		// The selection is copied first, so changes in the handler during the upload do not alter
		// the list being uploaded.
		final List<File> files = new ArrayList<File>(handler.getSelectedFiles());
		action.onPrepare(this);
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				return action.upload(FileChooseActivity.this, files, action.getParams());
			}

			@Override
			protected void onPostExecute(Object result) {
				action.finishWithUploads(FileChooseActivity.this, result);
			}
		}.execute();
	}

	// ------------------------------------------------------------------ FileListener

	@Override
	public void onEmptyFile(File file) {
		showCenterToastRes(R.string.file_size_zero_warnning);
	}

	@Override
	public void onFileMissing(File file) {
		showCenterToastRes(R.string.file_no_exist_wranning);
	}

	@Override
	public void onActionResult(File file, int limit) {
		// Shows the size-limit message that includes the limit value from the filter.
		showCenterToast(getString(R.string.file_size_out_of_limit_inwifi, limit));
	}

	@Override
	public void onCountLimit(File file, int count) {
		showCenterToast(getString(R.string.file_size_out_of_limit_no_wifi, count));
	}

	@Override
	public String getLogTag() {
		return "FileChooseActivity";
	}

	// ------------------------------------------------------------------ SelectionListener

	@Override
	public void onFileSelected(File selectedFile, boolean isAdd) {
		showFiles();
	}

	@Override
	public void onMaxReached(int max) {
		// Shows the same message as onCountLimit, filled with the selection maximum.
		showCenterToast(getString(R.string.file_size_out_of_limit_no_wifi, max));
	}

	// ------------------------------------------------------------------ NavigationListener

	@Override
	public void onGoParent(FileChooseHandler.FileInfo info) {
		showFiles();
	}

	@Override
	public void onEnterDir(FileChooseHandler.FileInfo info) {
		showFiles();
	}

	@Override
	public void onRefresh(FileChooseHandler.FileInfo info) {
		showFiles();
	}

	@Override
	public void onPathUnreadable(String dir) {
		showCenterToastRes(R.string.path_unreachable);
	}

	/**
	 * 当前目录的文件，已选的打勾
	 */
	public class FileListAdapter extends BaseAdapter {
		private List<File> files = new ArrayList<File>();

		void setFiles(List<File> files) {
			// A null listing shows as an empty list rather than failing in getCount.
			this.files = files == null ? new ArrayList<File>() : files;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when one is given; otherwise it inflates the platform's
			// multiple-choice row, which is a CheckedTextView.
			CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
					: getLayoutInflater().inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
			File file = files.get(position);
			// Directory names get a trailing slash, so "Download" shows as "Download/".
			view.setText(file.isDirectory() ? file.getName() + "/" : file.getName());
			// The check mark comes from the handler's selection on every redraw, not from the list
			// view's own choice state.
			view.setChecked(handler.getSelectedFiles() != null && handler.getSelectedFiles().contains(file));
			return view;
		}
	}
}
