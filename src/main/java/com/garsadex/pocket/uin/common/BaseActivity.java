/*
 * Common screen frame. activity_base supplies a title area, top and bottom slots, a content
 * column, and shared empty and retry text views, and the subclass layout from getLayoutId is
 * inflated into that column. onCreate runs fixed hooks in this order: initViews, parseIntent,
 * initArgs, the title bar, initListeners, setupEmptyState, a restore pass when a saved bundle
 * exists, and finally onDataReady. executeTask runs subclass work through runBackgroundTask, with
 * start and result hooks keyed by task id and type. The visibility helpers post to the UI thread,
 * so background code can call them.
 */
package com.garsadex.pocket.uin.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.bitmapfun.ImageLoadCallback;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.annotation.FormUtils;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.login.activity.KeyboardAwareFrameLayout;
import com.garsadex.pocket.login.activity.KeyboardListenLinearLayout;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.AsyncTaskHandle;
import com.garsadex.pocket.utils.BitmapUtils;
import com.garsadex.pocket.utils.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends BaseImageCacheActivity implements View.OnClickListener {
	private FrameLayout topLayout;

	private FrameLayout bottomLayout;

	private FrameLayout topContainer;

	private TextView emptyView;

	private TextView retryView;

	private LinearLayout contentLayout2;

	private FrameLayout contentFrame;

	/**
	 * Root of the base layout; it also takes the background color and reports keyboard state.
	 */
	private KeyboardListenLinearLayout keyboardLayout;

	private ViewGroup titleContainer;

	/**
	 * Holds the TitleBar built in initLoadingDialog; it is null when shouldCreateLoading returns
	 * false.
	 */
	protected TitleBar loadingDialog;

	private boolean initialized;

	private boolean restored;

	/**
	 * Set in initArgs by a screen with text input: its soft keyboard is hidden when it finishes.
	 */
	protected boolean hasEditor;

	protected final boolean isRestored() {
		return restored;
	}

	private Class fromActivity;

	protected final Class getFromActivity() {
		return fromActivity;
	}

	private Class returnActivity;

	protected abstract int getLayoutId();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_base);

		if (savedInstanceState != null) {
			// Set before any hook runs, so isRestored is already valid in initViews, parseIntent
			// and every later hook.
			restored = true;
		}

		initialized = true;
		// initViews runs before parseIntent, so getLayoutId, onContentInflated, useListTextColor
		// and isKeyboardListening cannot rely on values read from the intent or set in initArgs.
		initViews();
		parseIntent(getIntent());
		initArgs();
		// The title bar reads getTitleText and getLoadingArgs, so the values they return may come
		// from parseIntent or initArgs.
		if (shouldCreateLoading()) {
			initLoadingDialog();
		}
		initListeners();
		setupEmptyState();

		if (savedInstanceState != null) {
			onRestoreState();
            // This runs with the saved bundle between onRestoreState and onRestoreComplete.
            // FormUtils.saveInstanceState receives the outgoing bundle in onSaveInstanceState.
            FormUtils.restoreInstanceState(this,savedInstanceState);
			onRestoreComplete();

		}

		// Runs on both fresh starts and restores, after the restore hooks; onRetry calls it again.
		onDataReady();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        FormUtils.saveInstanceState(this,outState);
	}

	private void initViews() {
		contentFrame = (FrameLayout) findViewById(R.id.fl_content);
		topContainer = (FrameLayout) this.findViewById(R.id.fl_content_top);
		emptyView = (TextView) this.findViewById(R.id.tv_empty_view);
		retryView = (TextView) this.findViewById(R.id.tv_touch_to_retry);
		int textColor;
		// The empty and retry views share one text color, chosen by useListTextColor.
		if (useListTextColor()) {
			textColor = getResources().getColor(R.color.no_data_text_for_list);
		} else {
			textColor = getResources().getColor(R.color.no_data_text_for_normal);
		}

		emptyView.setTextColor(textColor);
		retryView.setTextColor(textColor);
		topLayout = (FrameLayout) this.findViewById(R.id.fl_top);
		bottomLayout = (FrameLayout) this.findViewById(R.id.fl_bottom);
		keyboardLayout = (KeyboardListenLinearLayout) this.findViewById(R.id.ll_base_activity_root);
		if (isKeyboardListening()) {
			// State -3 calls onKeyboardShown and -2 calls onKeyboardHidden; any other value is
			// ignored.
			keyboardLayout.setOnKeyboardStateChangedListener(new KeyboardAwareFrameLayout.OnKeyboardStateChangedListener() {
				@Override
				public void onKeyboardStateChanged(int state) {
					switch (state) {
					case -3:
						onKeyboardShown();
						break;
					case -2:
						onKeyboardHidden();
						break;
					default:
						break;
					}
				}
			});
		}
		titleContainer = (ViewGroup) findViewById(R.id.title_container);

		contentLayout2 = (LinearLayout) findViewById(R.id.ll_content);
		int layoutId = getLayoutId();
		// Inflated with no parent, so layout_ attributes on the layout's root are dropped; the
		// zero-height, weight-1 params make it fill the height ll_content has left over.
		View rootContent = LayoutInflater.from(this).inflate(layoutId, null);
		LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		contentLp.weight = 1;
		contentLayout2.addView(rootContent, contentLp);

		onContentInflated(rootContent);
	}

	protected Intent parseIntent(Intent intent) {
		// If present, both extras must be Class objects; an absent extra leaves its field null.
		fromActivity = (Class) intent.getSerializableExtra("extra_from_activity");
		returnActivity = (Class) intent.getSerializableExtra("extra_return_to_activity");
		return intent;
	}
	
	protected void onContentInflated(View root) {

	}

	protected void initArgs() {

	}

	protected boolean isTitleShown() {
		return false;
	}

	protected boolean isKeyboardListening() {
		return false;
	}

	protected boolean shouldCreateLoading() {
		return true;
	}

	protected Object[] getLoadingArgs() {
		return null;
	}

	protected String getTitleText() {
		return "";
	}

	protected int getBackgroundColor() {
		return getResources().getColor(R.color.activity_bg2);
	}

	protected void initLoadingDialog() {
		loadingDialog = TitleBar.createTitleWithListener(this, R.string.title_null, this, getLoadingArgs());
		loadingDialog.setCenterLabel(getTitleText());
	}

	protected void initListeners() {

	}

	protected void setupEmptyState() {
		keyboardLayout.setBackgroundColor(getBackgroundColor());
		emptyView.setText(getEmptyText());
		// Returning true makes the empty view consume every touch, so while it is visible the
		// views beneath it receive none.
		emptyView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		retryView.setOnClickListener(BaseActivity.this);

		if (isTitleShown()) {
			// When a title is shown, the root takes focus, so no child holds focus at start.
			keyboardLayout.setFocusableInTouchMode(true);
			keyboardLayout.requestFocus();
		}
	}

	protected void onDataReady() {

	}

	protected String getEmptyText() {
		return this.getString(R.string.no_data);
	}

	/**
	 * Pairs a task's id and type; it is stored as the task's tag and read back in each callback.
	 */
	private class TaskInfo {
		public int taskId;
		public int taskType;

		public TaskInfo(int taskId, int taskType) {
			this.taskId = taskId;
			this.taskType = taskType;
		}
	}

	private List<AsyncTaskHandle> asyncTasks = new ArrayList<>();
	/**
	 * task begin notify
	 */
	protected void onTaskStart(int taskId, int taskType) {

	}

	/**
	 * subclass handle data task
	 */
	protected Object runBackgroundTask(int taskId, int taskType, Object... args) {
		return null;
	}

	/**
	 * task complete notify
	 */
	protected void onTaskResult(int taskId, int taskType, Object result) {

	}

	protected void onBackClicked() {
		finish();
	}

	protected void onRightClicked() {

	}

	protected void onRetry() {
		// Hides the retry view, then repeats onDataReady, the same entry point used at the end of
		// onCreate.
		setRetryViewVisible(false);
		onDataReady();
	}

	protected void onKeyboardShown() {

	}

	protected void onKeyboardHidden() {

	}

	protected void onRestoreState() {

	}

	protected void onRestoreComplete() {

	}

	protected boolean useListTextColor() {
		return false;
	}

	protected final boolean isEmptyViewVisible() {
		// Reads visibility directly, unlike the setters, so call it on the UI thread.
		return emptyView.getVisibility() == View.VISIBLE;
	}

	protected final void setEmptyViewVisible(final boolean visible) {
		// runOnUiThread runs at once when already on the UI thread and posts otherwise, so this
		// can be called from runBackgroundTask.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

	protected final boolean isRetryViewVisible() {
		return retryView.getVisibility() == View.VISIBLE;
	}

	protected final void setRetryViewVisible(final boolean visible) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				retryView.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * onTaskStart and onTaskResult receive the id and type from the tag, and runBackgroundTask
	 * receives them plus the args passed to execute. If the tag is missing, that hook is skipped,
	 * a line is logged, and the result stays null.
	 */
	protected final void executeTask(final int taskId, final int taskType, Object... args) {
		AsyncTaskHandle<Object, Void, Object> task = new AsyncTaskHandle<Object, Void, Object>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				Object taskInfo = getTag();
				if (taskInfo instanceof TaskInfo) {
					onTaskStart(((TaskInfo) taskInfo).taskId, ((TaskInfo) taskInfo).taskType);
				} else {
					AppLogger.log("BaseActivity", "Cannot find taskId when execute onPreExecute");
				}
			}

			@Override
			protected Object doInBackground(Object... params) {
				Object taskInfo = getTag();
				Object result = null;
				if (taskInfo instanceof TaskInfo) {
					result = runBackgroundTask(((TaskInfo) taskInfo).taskId, ((TaskInfo) taskInfo).taskType, params);
				} else {
					AppLogger.log("BaseActivity", "Cannot find taskId when execute doInBackground");
				}
				return result;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				Object taskInfo = getTag();
				if (taskInfo instanceof TaskInfo) {
					onTaskResult(((TaskInfo) taskInfo).taskId, ((TaskInfo) taskInfo).taskType, result);
				} else {
					AppLogger.log("BaseActivity", "Cannot find taskId when execute onPostExecute");
				}
			}
		};
		// The tag is set before execute, so it is present in onPreExecute. Tasks stay in the
		// list, and finish cancels all of them.
		asyncTasks.add(task);
		task.setTag(new TaskInfo(taskId, taskType));
		task.execute(args);
	}

	// ////////////////////// top bottom ////////////////////////////
	/**
	 * 添加topView
	 * 
	 * @param child
	 * @param params null则使用child原先的params, layoutparams必须为FrameLayout的
	 */
	protected final void addTopView(View child, FrameLayout.LayoutParams params) {
		if (params == null) {
			// If the child's current params are not FrameLayout ones, full width and wrapped
			// height are used instead.
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if (lp instanceof FrameLayout.LayoutParams) {
				params = (FrameLayout.LayoutParams) lp;
			} else {
				params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		}
		topLayout.addView(child, params);
	}

	protected FrameLayout getTopLayout() {
		return topLayout;
	}

	protected FrameLayout getBottomLayout() {
		return bottomLayout;
	}

	protected final void addBottomView(View child, FrameLayout.LayoutParams params) {
		if (params == null) {
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if (lp instanceof FrameLayout.LayoutParams) {
				params = (FrameLayout.LayoutParams) lp;
			} else {
				// Same fallback as addTopView: full width and wrapped height.
				params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		}
		bottomLayout.addView(child, params);
	}

	protected void setBottomVisible(boolean visible) {
		if (bottomLayout != null) {
			if (visible) {
				bottomLayout.setVisibility(View.VISIBLE);
			} else {
				bottomLayout.setVisibility(View.GONE);
			}
		}
	}

	protected final void removeBottomView(View view) {
		bottomLayout.removeView(view);
	}

	public final void hideContainers() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Hides the top, content and bottom areas together, then calls showLoading with
				// empty text; showContainers calls dismissLoadingDialog first, then shows the
				// three areas again.
				topLayout.setVisibility(View.GONE);
				contentFrame.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.GONE);
				showLoading("");
			}
		});
	}

	public final void showContainers() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
				topLayout.setVisibility(View.VISIBLE);
				contentFrame.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * 内容区是否正在显示(hideContainers 之后为 false, showContainers 之后为 true)
	 */
	public final boolean showContainersFlag() {
		return contentFrame != null && contentFrame.getVisibility() == View.VISIBLE;
	}

	public final void loadImage(ImJsonParser.ImPictureOrFile file, ImageView v, boolean circle, int width, int height,
                                int defWidth) {
		// Each loader sets fade-in and the placeholder on imageWorker from the parent class before
		// loading; the placeholder bitmap is sized from width, height and defWidth.
		PictureInfo info = PictureInfo.newImageSmall(file.toString(), false);

		info.circle = circle;
		imageWorker.setImageFadeIn(false);
		Bitmap bitmap = BitmapUtils.createBitmap(width, height, defWidth);
		imageWorker.setLoadingImage(bitmap);
		imageWorker.loadImage(info, v);
	}

	public final void loadImageWithCallback(ImJsonParser.ImPictureOrFile file, ImageView v, boolean circle, int width, int height,
			int defWidth, boolean useRgb8888, ImageLoadCallback callBack) {
		PictureInfo info = PictureInfo.newImageSmall(file.toString(), false);
		info.circle = circle;
		// Same as loadImage, plus a chosen ARGB_8888 flag and a callback for the result.
		info.isARGB8888 = useRgb8888;

		imageWorker.setImageFadeIn(false);
		Bitmap bitmap = BitmapUtils.createBitmap(width, height, defWidth);
		imageWorker.setLoadingImage(bitmap);
		imageWorker.loadImage(info, v, callBack);
	}

	public final void loadPngImage(ImJsonParser.ImPictureOrFile file, ImageView v, boolean circle, int width, int height,
                                   int defWidth) {
		PictureInfo info = PictureInfo.newImageSmall(file.toString(), false);
		info.circle = circle;
		info.isARGB8888 = true;

		// Sets the PNG compress format on imageWorker; loadImage and loadImageWithCallback set no
		// format, so they leave it as it is.
		imageWorker.setCompressFormat(Bitmap.CompressFormat.PNG);
		imageWorker.setImageFadeIn(false);
		Bitmap bitmap = BitmapUtils.createBitmap(width, height, defWidth);
		imageWorker.setLoadingImage(bitmap);
		// The cast selects the callback overload of loadImage, here with no callback.
		imageWorker.loadImage(info, v, (ImageLoadCallback) null);
	}

	protected final void setLoadingBackground(int color) {
		// Recolors the root and both status views so they match while loading.
		keyboardLayout.setBackgroundColor(color);
		emptyView.setBackgroundColor(color);
		retryView.setBackgroundColor(color);
	}

	public void logMessage(final String msg) {
		// getLogTag() supplies the log tag.
		AppLogger.log(getLogTag(), msg);
	}

	public void addViewOnContent(View view) {
		// Adds to fl_content, which hideContainers and showContainers toggle; the subclass layout
		// itself was placed in ll_content.
		contentFrame.addView(view);
	}

	public void removeViewOnContent(View view) {
		contentFrame.removeView(view);
	}

	public FrameLayout getContentFrame() {
		return contentFrame;
	}

	@Override
	public void onClick(View v) {
		// Routes the title's left id to onBackClicked, its right id to onRightClicked, and the
		// retry view, which setupEmptyState wired here, to onRetry; other ids are ignored.
		switch (v.getId()) {
		case R.id.view_title_left:
			onBackClicked();
			break;
		case R.id.view_title_right:
			onRightClicked();
			break;
		case R.id.tv_touch_to_retry: {
			onRetry();
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void finish() {
		if (hasEditor) {
			KeyboardUtils.hideKeyboard(this);
		}
		if (asyncTasks != null && asyncTasks.size() > 0) {
			for (AsyncTaskHandle asyncTask : asyncTasks) {
				asyncTask.cancel(true);
			}
		}
		super.finish();
	}

	protected final void setTitleVisible(boolean visible) {
		titleContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	protected String getLogTag() {
		// The default tag is the concrete subclass's simple name, which logMessage uses.
		return getClass().getSimpleName();
	}

	public void setTopContainerBackground(int resId) {
		// Sets the background of fl_content_top, stored as topContainer, not of the fl_top slot
		// that addTopView fills.
		topContainer.setBackgroundResource(resId);
	}
}
