/*
 * Shows a cloud-drive directory browser as a stack of list fragments, one per directory, and keeps
 * each directory's rows in childrenCache, keyed by the directory row, together with a saved scroll
 * position for coming back. A presenter does the loading and calls back onItemsAdded for local
 * rows, onItemsReplaced for a full network refresh, onCloudListLoaded for the next page and
 * onCloudChanged for an error; each callback checks the directory id before it touches the list.
 * The file chooser (FileUploadAction) and the photo picker (PhotoCompressCallback) write local
 * rows in their own activities and return the new local ids. uploadFiles reads those rows back,
 * puts them at the top of the list and hands them to CloudUploadFileService, and UploadCallback
 * reports progress through uploadIdMap and uploadInfoMap. Dialogs cover folder creation, rename,
 * move and delete, and the static pendingOperation carries a move result back from another screen
 * until applyPendingOperation uses it.
 */
package com.garsadex.pocket.cloud.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garsadex.moa.MOA_JNI;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.acl.activity.CloudPermissionRecordActivity;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.acl.service.PrivilegeChecker;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.cloud.CloudNavigator;
import com.garsadex.pocket.cloud.FilterFileConfigure;
import com.garsadex.pocket.cloud.activity.base.CloudListAbsActivity;
import com.garsadex.pocket.cloud.activity.listener.CloudOperationCallback;
import com.garsadex.pocket.cloud.activity.presenter.CloudLoadPresenter;
import com.garsadex.pocket.cloud.activity.presenter.CloudMainPresenter;
import com.garsadex.pocket.cloud.pojo.Cloud;
import com.garsadex.pocket.cloud.pojo.Cloud.CloudType;
import com.garsadex.pocket.cloud.service.CloudService;
import com.garsadex.pocket.cloud.service.CloudUploadFileService;
import com.garsadex.pocket.cloud.vo.CloudLineVo;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.interfaces.RequestSingleCallbackImpl;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.pojo.RichAttachment;
import com.garsadex.pocket.common.validator.ValidationCallback;
import com.garsadex.pocket.common.validator.Validator;
import com.garsadex.pocket.constants.FileIcons;
import com.garsadex.pocket.constants.FileIcons.ContentKind;
import com.garsadex.pocket.file.path.FilePathResolver;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.notepad.activity.CompressMultiplePhotoPicker;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.roster.service.DomainService;
import com.garsadex.pocket.sangforwidget.dialog.MessageDialogs;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.sangforwidget.dialog.MoaSelectDialog;
import com.garsadex.pocket.search.SearchResultsLauncher;
import com.garsadex.pocket.search.category.SearchCategory;
import com.garsadex.pocket.ui.common.DialogHelper;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.ActionPopupMenu;
import com.garsadex.pocket.uin.common.BaseActivity;
import com.garsadex.pocket.uin.common.FreeListView;
import com.garsadex.pocket.uin.widget.RingProgressbar;
import com.garsadex.pocket.uin.widget.banner.AdvertBanner;
import com.garsadex.pocket.uin.widget.dialog.InputDoubleDialog;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.AsyncTaskHandle;
import com.garsadex.pocket.utils.BitmapUtils;
import com.garsadex.pocket.utils.BitmapUtils.CompResult;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.ProgressUtils;
import com.garsadex.pocket.utils.filenet.model.FileInfo;
import com.garsadex.pocket.utils.filenet.service.FileNetRequest;
import com.garsadex.pocket.utils.filenet.model.UploadStatus;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CloudMainListActivity extends CloudListAbsActivity implements DialogInterface.OnDismissListener,
		CloudOperationCallback, ResultCallback, ActionPopupMenu.OnMenuItemClickListener {

	/**
	 * Static handle to the live screen; set at the end of onCreate and cleared in finish.
	 */
	public static CloudMainListActivity instance;

	/**
	 * Rows of each visited directory, keyed by that directory's row, so lookups depend on
	 * CloudLineVo's equals and hashCode. getOrCreateList fills in an empty list on a miss, which
	 * lets the row-editing code work on a list that is never null.
	 */
	private HashMap<CloudLineVo, List<CloudLineVo>> childrenCache;
	/**
	 * Scroll position per directory, taken by saveScrollPosition before a child is opened and
	 * applied again by changeDirectory when the directory still has cached rows; clearCache drops
	 * it together with the rows.
	 */
	private HashMap<CloudLineVo, ListPosition> scrollPositions;

	/**
	 * ignoreNextSwitch is set by uploadFiles so that the next changeDirectory only drops
	 * pendingUploadIds and returns, and onResume clears it. needsRefresh is set by clearCache,
	 * makes the next directory switch restart unfinished uploads, and is reset at the end of
	 * changeDirectory.
	 */
	private boolean ignoreNextSwitch, initialized, needsRefresh;
	private CloudLoadPresenter presenter;

	/**
	 * Directory now on screen. getItemView, updateActionBar and the presenter callbacks read it
	 * without a null check, so they need changeDirectory to have run at least once.
	 */
	private CloudLineVo currentVo;
	/**
	 * Row picked through onItemSelected; getCurrentParentId uses its id as the parent while the
	 * directory with id 1 is shown.
	 */
	private CloudLineVo parentVo;
	private ActionPopupMenu menuDialog;
	private InputDoubleDialog newDirDialog;
	private Validator nameValidator;

	private LayoutInflater inflater;

	/**
	 * Local ids that startUploads must skip. uploadFiles creates it empty, and changeDirectory and
	 * onItemsAdded clear it and set it to null after they start uploads.
	 */
	private Set<Integer> pendingUploadIds;
	/**
	 * Each upload callback mapped to the localId of the row it is uploading. startUploads checks
	 * containsValue so a row is never started twice, UploadCallback removes its entry on SUCCESS
	 * or FAILED, and cancelUploads empties the map.
	 */
	private Map<ResultCallback, Integer> uploadIdMap = new LinkedHashMap<ResultCallback, Integer>();
	/** Folders the create answer added while a load was running; that load read the list before them. */
	private List<CloudLineVo> createdWhileLoading = new ArrayList<CloudLineVo>();
	/**
	 * Same keys as uploadIdMap but holds the FileInfo handed to the upload service; cancelUploads
	 * needs it to detach every callback from the service.
	 */
	private Map<ResultCallback, FileInfo> uploadInfoMap = new LinkedHashMap<ResultCallback, FileInfo>();
	// 云盘文件名中不能包含这些字符 "\" "/" ":" "*" "?" "\"" "<" ">" "|"
	String illegalNameChars = "\\/:*?\"<>|";

	/**
	 * Written from another screen by MoveAction.onChoose and read once by applyPendingOperation,
	 * which then sets it to null; being static, it outlives the activity that set it.
	 */
	public static PendingOperation pendingOperation;

	/**
	 * Each of the base-class hooks below casts the fragment's Parcelable to CloudLineVo, because
	 * every fragment is built from the row of the directory it shows, and passes it to the
	 * matching method of this class.
	 */
	@Override
	protected int getItemCount(Parcelable p) {
		return getChildCount((CloudLineVo) p);
	}

	@Override
	protected Object getItem(int position, Parcelable p) {
		return getChild(position, (CloudLineVo) p);
	}

	@Override
	protected long getItemId(int position, Parcelable p) {
		return getChildId(position, (CloudLineVo) p);
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent, Parcelable p) {
		return getItemView(position, convertView, parent, (CloudLineVo) p);
	}

	@Override
	protected void onItemClicked(AdapterView view, int position, Parcelable p) {
		onItemClicked(view, position, (CloudLineVo) p);
	}

	@Override
	protected void onPullUpRefresh(Parcelable p) {
		loadMore((CloudLineVo) p);

	}

	@Override
	protected void onPullDownRefresh(Parcelable p) {
		onPullRefresh((CloudLineVo) p);

	}

	/**
	 * Going back ends in clearCache, so the directory being left is loaded fresh when it is opened
	 * again.
	 */
	@Override
	protected void onBackToItem(Parcelable p) {
		clearCache((CloudLineVo) p);

	}

	/**
	 * A fragment coming to the front is the single entry point for switching directory, including
	 * the return to a directory that is already current.
	 */
	@Override
	protected void onFragmentStart(Parcelable p) {
		changeDirectory((CloudLineVo) p);

	}

	/**
	 * A fragment that stops detaches every upload callback this screen registered.
	 */
	@Override
	protected void onFragmentStop(Parcelable p) {
		cancelUploads((CloudLineVo) p);
	}

	@Override
	protected void retry(Parcelable p) {
		retry((CloudLineVo) p);

	}

	/**
	 * initData has to run before instance is published and the first notifyDataChanged, because
	 * the adapter hooks read childrenCache. Right title item 1 gets its own text colour here;
	 * changeDirectory later shows or hides it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLogger.log("CloudMainListActivity", "进入云盘主列表界面");
		initData(savedInstanceState);

		if (titleBar != null) {
			titleBar.setRightTextColor(1, Color.parseColor("#9D5F5F"));
		}

		instance = this;
		initialized = true;
		notifyDataChanged();
	}

	private List<CloudLineVo> getCurrentList() {
		return getOrCreateList(currentVo);
	}

	/**
	 * Never returns null. On a miss the new empty list is stored at once, so rows added to it
	 * later also show up in getChildCount and getChild for the same directory.
	 */
	private List<CloudLineVo> getOrCreateList(CloudLineVo vo) {
		List<CloudLineVo> list = childrenCache.get(vo);
		if (list == null) {
			list = new ArrayList<CloudLineVo>();
			childrenCache.put(vo, list);
		}
		return list;
	}

	/**
	 * Builds the inflater, the presenter (this activity acts as both of its listeners) and the two
	 * caches. The root fragment is pushed only on a fresh start; with saved state nothing is
	 * pushed here.
	 */
	public void initData(Bundle savedInstanceState) {
		inflater = LayoutInflater.from(this);

		presenter = new CloudMainPresenter(this, this);

		childrenCache = new HashMap<CloudLineVo, List<CloudLineVo>>();
		scrollPositions = new HashMap<CloudLineVo, ListPosition>();

		if (savedInstanceState == null) {
			showFragment(CloudLineVo.CloudLineVoMapper.createRoot(), false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops any load still running so that its callback does not reach a destroyed screen.
		if (presenter != null) {
			presenter.cancelTask();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Android 9+ delivers onActivityResult after onStart: a skip uploadFiles set there must not outlive this return
		ignoreNextSwitch = false;
	}

	@Override
	protected void initTitleBar() {
		super.initTitleBar();

		if (titleBar != null) {
			titleBar.setCenterTextResource(R.string.cloud);
		}
	}

	@Override
	protected void onTopLayoutReady(FrameLayout topLayout) {
		super.onTopLayoutReady(topLayout);
	}

	@Override
	protected String getEmptyText() {
		return getString(R.string.none_file);
	}

	/**
	 * Title items are given as pairs of a view class and a resource. After the separator marker
	 * come an image button with the add icon, which is right item 0 and the anchor for showMenu,
	 * and a privilege text, which is right item 1.
	 */
	@Override
	protected Object[] getTitleBarArgs() {
		return new Object[] { ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker,

		ImageButton.class, R.drawable.title_add, TextView.class, R.string.privilege };
	}

	/**
	 * Called when a directory's fragment starts. Returning to the current directory applies any
	 * pending move and restarts uploads; switching to another directory shows its cached rows or
	 * starts a load. It then updates the title and the admin-only privilege item.
	 */
	protected void changeDirectory(CloudLineVo vo) {
		AppLogger.log("CloudMainListActivity", "fragment切换,当前层级：" + currentVo + " 目标层级：" + vo);

		// Set by uploadFiles: the rows that were just returned get their uploads started by
		// uploadFiles itself, so this switch starts nothing and only resets the skip set.
		if (ignoreNextSwitch) {
			ignoreNextSwitch = false;

			if (pendingUploadIds != null) {
				pendingUploadIds.clear();
				pendingUploadIds = null;
			}

			return;
		}

		// A null or root directory gets the search bar header; addSearchBar does nothing when a
		// header is already present.
		if (vo == null || vo.isRoot()) {
			addSearchBar(findTopFragment());
		}

		if (vo == null) {
			return;
		}

		// Coming back to the directory already shown, for example on return from the move screen,
		// keeps the cached rows and only brings them up to date.
		if (currentVo != null && currentVo.equals(vo)) {
			applyPendingOperation();

			// 有前往子目录界面成功的上传，返回时显示上传数据。
			startUploads(null);

			// 无论执行前往子目录界面上传了几个文件,这里上传了所有文件,所以清空.
			if (pendingUploadIds != null) {
				pendingUploadIds.clear();
				pendingUploadIds = null;
			}

			return;
		}

		// The empty view is hidden until a load or updateActionBar decides again.
		setEmptyVisible(false);

		List<CloudLineVo> list = childrenCache.get(vo);
		// needsRefresh comes from clearCache, which ran when a child directory was left; any local
		// row that was not yet uploaded is started again here.
		if (needsRefresh) {
			// 需要重新上传操作
			startUploads(null);

			// 无论执行前往子目录界面上传了几个文件,这里上传了所有文件,所以清空.
			if (pendingUploadIds != null) {
				pendingUploadIds.clear();
				pendingUploadIds = null;
			}
		}

		// Cached rows are shown without reloading, and the saved scroll offset is applied again.
		// For example, if position 12 had its top at -40 px, setSelectionFromTop(12, -40) brings
		// back the same view.
		if (CollectionUtils.isNotEmpty(list)) {
			if (CollectionUtils.isNotEmpty(list)) {
				AppLogger.log("CloudMainListActivity", "获取缓存:" + vo + " 获取结果:" + list.size());
			}

			notifyDataChanged();

			ListPosition pos = scrollPositions.get(vo);
			if (pos != null) {
				// 让 ListView 对指定位置进行偏移，以确保返回时的位置是正确的.
				currentFragment.getListView().setSelectionFromTop(pos.position, pos.offset);
			}
		} else {
			//固定增加延迟 ，保证 在刚打开界面时候，加载提示显示，延迟显示，以增强用户体验。
			if (vo.id == 1) {
				// The directory with id 1 is loaded with loadFolder; any other directory is loaded
				// by page from lastId 0.
				presenter.loadFolder(false, 0);
			} else {
				final CloudLineVo finalVo = vo;
				// finalVo holds the directory so that a load which starts after the delay still
				// uses the directory this call was for, even if currentVo has changed by then.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						loadPage(finalVo.id, false, CloudType.ALL, 0, true, false);
					}
				}, 200);
			}
		}

		// currentVo is set after the cache lookup above, so during that lookup it still names the
		// directory being left.
		currentVo = vo;
		if (titleBar != null) {
			// The company root row is titled with its domain-type string, the directory with id 1
			// with the generic cloud title, and any other directory with its own name.
			if (CloudService.isCompanyRoot(currentVo)) {
				titleBar.setCenterLabel(getString(R.string.root_company_file_name, DomainService.getDomainType()));
			} else {
				titleBar.setCenterLabel(currentVo.id == 1 ? getString(R.string.cloud) : currentVo.name);
			}
		}

		Contact contact = MoaApplication.getInstance().getCurrentContact();
		
		
		// The privilege item (right item 1) is shown only to an ADMIN contact or a holder of the
		// cloud-disk management privilege, and only in the directory with id 1.
		if ((contact != null && contact.pidType == PidType.ADMIN) || 
				PrivilegeChecker.hasPrivilege(PrivilegeType.PRVLG_MNG_CLOUDDISK)) {// 管理员
			if (currentVo.id == 1) {
				if (titleBar != null) {
					titleBar.showRightItem(1);
				}
			} else {
				if (titleBar != null) {
					titleBar.hideRightItem(1);
				}
			}
		} else {
			if (titleBar != null) {
				titleBar.hideRightItem(1);
			}
		}

		// Reset on every path that reaches this point, so one clearCache forces at most one
		// restart of uploads.
		needsRefresh = false;
	}

	
	/**
	 * Uses and then clears the static pendingOperation, always against the current directory's
	 * list.
	 */
	public void applyPendingOperation() {
		if (pendingOperation != null) {
			List<CloudLineVo> list;
			switch (pendingOperation.type) {
			// Removes every row whose server id is in ids; this is the path MoveAction uses so
			// that a moved item leaves the list it came from.
			case 2:
				if (CollectionUtils.isNotEmpty(pendingOperation.ids)) {
					list = getCurrentList();
					for (Iterator<CloudLineVo> it = list.iterator(); it.hasNext();) {
						CloudLineVo vo = it.next();
						if (pendingOperation.ids.contains(vo.id)) {
							it.remove();
						}
					}

					notifyDataChanged();
					updateActionBar(); // 检测为空
				}
				break;
			// Replaces each cached row equal to an incoming one with the incoming object; incoming
			// rows with no match in the list are ignored, not added.
			case 1:
			case 3:
				if (CollectionUtils.isNotEmpty(pendingOperation.vos)) {
					list = getCurrentList();
					for (CloudLineVo vo : pendingOperation.vos) {
						if (list.contains(vo)) {
							list.set(list.indexOf(vo), vo);
						}
					}

					notifyDataChanged();
					updateActionBar(); // 检测为空
				}
				break;
			default:
			}

			pendingOperation = null;
		}
	}

	/**
	 * Detaches every registered callback from CloudUploadFileService, using the current parent id
	 * in the directory with id 1 and the stopping fragment's id otherwise. Emptying both maps lets
	 * startUploads register the same rows again later.
	 */
	protected void cancelUploads(CloudLineVo parent) {
		super.onFragmentStop(parent);

		Set<Map.Entry<ResultCallback, FileInfo>> entrySet = uploadInfoMap.entrySet();

		CloudUploadFileService service = new CloudUploadFileService();
		for (Map.Entry<ResultCallback, FileInfo> entry : entrySet) {
			service.removeCallback(isSupportDir() ? getCurrentParentId() : parent.id, entry.getValue(),
					entry.getKey());
		}

		uploadInfoMap.clear();
		uploadIdMap.clear();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Removes the cached rows and scroll position of currentVo, not of the argument, and sets
	 * needsRefresh so the next changeDirectory restarts uploads.
	 */
	protected void clearCache(CloudLineVo parent) {
		super.onBackToItem(parent);
		setRetryVisible(false);

		childrenCache.remove(currentVo);
		scrollPositions.remove(currentVo);
		AppLogger.log("CloudMainListActivity", "删除缓存:" + currentVo);

		needsRefresh = true;
	}

	/**
	 * The upload and new-folder menu opens only after the permission check on the current
	 * directory succeeds.
	 */
	@Override
	protected void onTitleRightClick() {
		super.onTitleRightClick();

		CloudCommonMethod.checkPermissionThenRun(this, currentVo, new RequestSingleCallbackImpl() {

			@Override
			public void onSingleResult(CallbackResult<?> result) {
				showMenu();
			}
		});
	}


	/**
	 * The header count guard keeps repeated calls from stacking search bars; the list advert is
	 * attached only in the same call that adds the header.
	 */
	protected void addSearchBar(CloudItemFragment<CloudLineVo> top) {
		FreeListView lv = top.getListView();
		if (lv.getHeaderViewsCountFake() <= 0) {
			View searchBar = getLayoutInflater().inflate(R.layout.view_searchbar, null, false);
			searchBar.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SearchResultsLauncher.open(CloudMainListActivity.this, SearchCategory.CLOUD);
				}
			});

			lv.addToHeader(searchBar);
			AdvertBanner.showListAdvert(this, top.getPullListView().getRefreshableView(), top.getAdapter(), "cloud");
		}
	}

	/**
	 * Forwards to the presenter with CloudType.ALL whatever cloudType is passed in.
	 */
	private void loadPage(long id, boolean nextPage, CloudType cloudType, long lastId, boolean showProgress,
			boolean isPull) {
		presenter.loadPage(id, nextPage, CloudType.ALL, lastId, showProgress, isPull);
	}

	/**
	 * The popup is built once and reused, and it drops down under right item 0.
	 */
	public void showMenu() {
		if (menuDialog == null) {
			menuDialog = new ActionPopupMenu(this, R.array.cloud_main_list_menu);
			menuDialog.setOnMenuItemClickListener(this);
		}

		menuDialog.showAsDropDown(titleBar.getRightItem(0));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_title_right2: {
			Intent intent = new Intent(this, CloudPermissionRecordActivity.class);
			startActivity(intent);
		}
			break;
		default:
			super.onClick(v);
		}
	}

	/**
	 * Stores the first visible position and the top offset of its view under currentVo, so
	 * changeDirectory can scroll back to the same spot.
	 */
	public void saveScrollPosition(AdapterView<?> lv) {
		if (lv instanceof ListView) {
			lv = (ListView) lv;
			View child = ((ListView) lv).getChildAt(0);
			ListPosition pos = new ListPosition();
			pos.offset = child.getTop();
			pos.position = ((ListView) lv).getFirstVisiblePosition();
			pos.listView = (ListView) lv;
			scrollPositions.put(currentVo, pos);
		}
	}

	
	/**
	 * The scroll position is saved before anything else, so coming back from a child directory
	 * restores it. A directory row opens that directory. An image row opens the image viewer over
	 * every image in this list, and any other file opens its detail screen only when it already
	 * has a server id.
	 */
	protected void onItemClicked(AdapterView<?> lv, final int position, CloudLineVo parent) {
		saveScrollPosition(lv);

		List<CloudLineVo> list = getOrCreateList(parent);
		if (CollectionUtils.isValidIndex(list, position)) {
			CloudLineVo vo = list.get(position);

			if (vo.cloudType == CloudType.DIR) {
				Log.i("CloudMainListActivity", "start step info");
				enterDirectory(vo);
			} else {

				// For example, with rows [dir, img A, doc, img B] and img B clicked, urls is [A,
				// B] and the viewer opens at index 1; an index of -1 falls back to 0.
				if (vo.contentKind == ContentKind.IMG) {
					ArrayList<String> urls = new ArrayList<String>();
					for (int i = 0; i < list.size(); i++) {
						CloudLineVo temp = list.get(i);
						if (temp.contentKind == ContentKind.IMG && temp.attachment != null) {
							urls.add(temp.attachment.value);
						}
					}

					int index = 0;

					if (vo.attachment != null) {
						index = urls.indexOf(vo.attachment.value);
					}

					File imageFile = ImageLoader.getCacheFile(vo.hashcode);

					 // A row that is still local (id <= 0) opens only when its image is already in
					 // the loader's cache.
					 if (vo.id > 0 || (imageFile != null && imageFile.exists())) {
						 IntentLauncher.CommonNavigator.openImageShowPos(this, urls, true, index != -1 ? index : 0);
						 AndroidUtils.applyEnterAnimation(this);
					 } else {
					 Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
					 }
					 
				} else if (vo.id > 0) {

					if (vo.contentKind == ContentKind.VIDEO) {
						IntentLauncher.startCloudFileDetail(this, vo, vo.attachment);
					} else {
						IntentLauncher.startCloudFileDetail(this, vo, vo.attachment);
					}
				}
			}
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		if (presenter != null) {
			presenter.cancelTask();
		}

		instance = null;
	}

	/**
	 * 0 when the directory was never loaded, so the adapter shows nothing without an entry being
	 * created.
	 */
	protected int getChildCount(CloudLineVo parent) {
		List<CloudLineVo> list = childrenCache.get(parent);
		return list == null ? 0 : list.size();
	}

	/**
	 * Returns null for a directory that has no entry or an index past the end, not an exception.
	 */
	protected Object getChild(int index, CloudLineVo parent) {
		List<CloudLineVo> list = childrenCache.get(parent);
		return list != null && index < list.size() ? list.get(index) : null;
	}

	protected long getChildId(int index, CloudLineVo parent) {
		return 0;
	}

	/**
	 * Binds one row. A domain line gets no controls; a local row (id <= 0) shows either an upload
	 * ring or, when its progress is -1, the failure bar with delete and resend; a server row gets
	 * the options menu. Every branch sets the visibility of the shared views, because convertView
	 * is reused for rows in other states.
	 */
	protected View getItemView(int position, View convertView, ViewGroup parent, CloudLineVo vo) {

		ItemViewHolder holder = null;

		// 可以拆分开设计两种item，这样就不是那么臃肿了
		// 后加进来需要共同显示在一个界面， 就可以这样做了
		if (convertView == null) {
			// The holder is built once per inflated view and kept in its tag; recycled views skip
			// the findViewById calls.
			convertView = inflater.inflate(R.layout.item_cloud_list, parent, false);

			holder = new ItemViewHolder();
			holder.sectionView = (RelativeLayout) convertView.findViewById(R.id.section_view);
			holder.fileContainer = (ViewGroup) convertView.findViewById(R.id.file_container);
			holder.sectionName = (TextView) convertView.findViewById(R.id.section_name);// 我的文件，,公司文件
			holder.fileName = (TextView) convertView.findViewById(R.id.txt_file_name);
			holder.fileTypeImage = (ImageView) convertView.findViewById(R.id.img_file_type);
			holder.controlImage = (ImageView) convertView.findViewById(R.id.img_controll);
			holder.deleteText = (TextView) convertView.findViewById(R.id.txt_delete);
			holder.resendText = (TextView) convertView.findViewById(R.id.txt_resend);
			holder.progressBar = (RingProgressbar) convertView.findViewById(R.id.progressBar);
			holder.failContainer = (LinearLayout) convertView.findViewById(R.id.fail_container);
			holder.lineImage = (ImageView) convertView.findViewById(R.id.img_line);
			convertView.setTag(holder);
		} else {
			holder = (ItemViewHolder) convertView.getTag();
		}

		// The container's tag is the row's localId. UploadCallback looks up a view by id through
		// findItemView and reads this holder from that view's parent tag.
		final CloudLineVo cloudVo = (CloudLineVo) getChild(position, vo);
		holder.fileContainer.setTag(cloudVo.localId);
		holder.position = position;
		holder.lineImage.setVisibility(View.VISIBLE);
		// The "my files" section header appears only above row 0 of the directory with id 1, and
		// only when that row is a domain line; its divider is hidden there.
		if (currentVo.id == 1) {
			if (position == 0 && cloudVo.lineType == Cloud.LineType.DOMAIN) {
				holder.sectionView.setVisibility(View.VISIBLE);
				holder.sectionName.setText(R.string.mine_file);
				holder.lineImage.setVisibility(View.GONE);
			} else {
				holder.sectionView.setVisibility(View.GONE);
				holder.lineImage.setVisibility(View.VISIBLE);
			}
		} else {
			holder.sectionView.setVisibility(View.GONE);
			holder.lineImage.setVisibility(View.VISIBLE);
		}

		// 设置文件名称
		if (CloudService.isCompanyRoot(cloudVo)) {
			holder.fileName.setText(getString(R.string.root_company_file_name, DomainService.getDomainType()));
		} else {
			holder.fileName.setText(cloudVo.name);
		}

		if (isDomainLine(cloudVo)) {
			holder.fileContainer.setSelected(false);
			holder.controlImage.setVisibility(View.GONE);
			holder.controlImage.setOnClickListener(null);

			// 开始销毁状态--因为View 会重用
			holder.failContainer.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.GONE);
		} else {
			if (cloudVo.id <= 0) {
				holder.controlImage.setVisibility(View.GONE);

				// A progress of -1 marks an upload that failed, as set by UploadCallback on
				// FAILED; the resend handler sets it back to 0.
				if (cloudVo.progress == -1) {
					holder.fileContainer.setSelected(true);
					holder.failContainer.setVisibility(View.VISIBLE);
					holder.deleteText.setOnClickListener(new View.OnClickListener() {// 删除动作

								@Override
								public void onClick(View view) {
									deleteCloudRemote(cloudVo);
								}
							});
					holder.resendText.setOnClickListener(new View.OnClickListener() {// 重新发送

								@Override
								public void onClick(View view) {
									resendUpload(cloudVo);
								}
							});

					holder.progressBar.setVisibility(View.GONE);
				} else {
					holder.fileContainer.setSelected(false);
					holder.failContainer.setVisibility(View.GONE);

					holder.progressBar.setVisibility(View.VISIBLE);
					// 百分比
					int temp = (int) (cloudVo.progress * 100);
					int preProgress = holder.progressBar.getProgress();
					// Progress is a fraction turned into a percent, and the ring only moves
					// forward unless it is reset to 0. For example, 0.37 gives 37, which is
					// ignored while the ring already shows 40.
					if (temp == 0 || temp > preProgress) {
						holder.progressBar.updateProgress(temp);
					}

				}

			} else {
				// A row with a server id must not keep ring progress from a reused upload row, so
				// the ring is hidden and set back to 0.
				holder.fileContainer.setSelected(false);
				holder.failContainer.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.GONE);
				holder.progressBar.updateProgress(0);

				holder.controlImage.setVisibility(View.VISIBLE);
				holder.controlImage.setImageResource(R.drawable.cloud_menu);
				holder.controlImage.setOnClickListener(new MenuClickListener(cloudVo));
			}
		}

		// 设置文件类型图标
		if (cloudVo.attachment != null && cloudVo.cloudType == CloudType.FILE && cloudVo.contentKind != null) {
			// Image files show a small thumbnail of their attachment; other files get the icon for
			// their content kind.
			switch (cloudVo.contentKind) {
			case IMG: {
				PictureInfo info = PictureInfo.newImageSmall(cloudVo.attachment.value, false);
				imageWorker.loadImage(info, holder.fileTypeImage);

			}
				break;
			default:
				holder.fileTypeImage.setImageResource(FileIcons.getIconRes(cloudVo.contentKind));
				break;
			}
		} else {
			// Rows with no file attachment are treated as folders, with the company icon for
			// domain lines.
			holder.fileTypeImage.setImageResource(isDomainLine(cloudVo) ? R.drawable.company_file : R.drawable.icon_dir);
		}
		return convertView;
	}

	/**
	 * Takes local row ids with their FileInfo, reads those rows from local storage in the
	 * background, puts them at the top of the current list and starts uploading them. The data map
	 * is expected to come from handleUploadInfos or handlePhotoResult after a picker returns.
	 */
	private void uploadFiles(LinkedHashMap<Integer, FileInfo> data) {
		final Map<ResultCallback, Integer> idMap = new LinkedHashMap<ResultCallback, Integer>();
		final Map<ResultCallback, FileInfo> infoMap = new LinkedHashMap<ResultCallback, FileInfo>();

		// A fresh empty skip set. changeDirectory and onItemsAdded clear it after they have
		// started uploads.
		pendingUploadIds = new HashSet<Integer>();

		Set<Integer> set = new HashSet<Integer>();
		set.addAll(data.keySet());

		for (Map.Entry<Integer, FileInfo> entry : data.entrySet()) {
			UploadCallback callback = new UploadCallback();
			idMap.put(callback, entry.getKey());
			infoMap.put(callback, entry.getValue());
		}

		// Kept in a field, so a later call replaces the reference to an earlier task.
		uploadTask = new AsyncTaskHandle<Iterable<Integer>, Void, List<CloudLineVo>>() {

			@Override
			protected List<CloudLineVo> doInBackground(Iterable<Integer>... params) {
				// Rows are re-read by their local ids and marked justUploaded; loadMore then
				// refuses to page past such a row at the end of the list.
				CallbackResult result = CloudService.queryLocalByIds(params[0]);

				List<CloudLineVo> resultList = null;
				if (result != null && result.list != null) {
					resultList = result.list;
					for (CloudLineVo vo : resultList) {
						vo.justUploaded = true; // 标识为新上传的文件
					}
				}

				return resultList;
			}

			@Override
			protected void onPostExecute(java.util.List<com.garsadex.pocket.cloud.vo.CloudLineVo> result) {
				super.onPostExecute(result);

				// 退出错误状态
				if (isRetryVisible()) {
					setRetryVisible(false);
				}

				// Runs before the new rows are inserted and before their callbacks join
				// uploadIdMap, so it restarts only older unfinished rows; the new ones start in
				// the uploadFiles call below.
				startUploads(null);

				if (result != null) {
					List<CloudLineVo> list = childrenCache.get(currentVo);
					// In the directory with id 1, new rows go in at index 1 so the first row stays
					// on top; elsewhere, or when the list is empty, they go at index 0.
					if (isSupportDir() && CollectionUtils.isNotEmpty(list)) {
						list.addAll(1, result);
					} else {
						list.addAll(0, result);
					}

					notifyDataChanged();
				}

				// 上传类型可能导致,空项目列表.
				updateActionBar();

				CloudUploadFileService service = new CloudUploadFileService();
				// The callbacks are registered before the service is called, so progress arriving
				// at once can already find its row's localId.
				uploadIdMap.putAll(idMap);
				uploadInfoMap.putAll(infoMap);
				service.uploadFiles(getCurrentParentId(), new ArrayList<FileInfo>(infoMap.values()), new ArrayList<ResultCallback>(
						infoMap.keySet()));
			};
		};

		uploadTask.execute(set);
		// Set after execute so that the directory switch on return from the picker does not start
		// the same rows a second time.
		ignoreNextSwitch = true;
	}

	/**
	 * 处理选择图片的结果
	 * 
	 * @param data
	 */
	protected void handlePhotoResult(Intent data) {
		// Each CompResult's extraId holds the local row id that PhotoCompressCallback.doBusiness
		// stored; entries that failed come back as null and are skipped.
		List<CompResult> list = data.getParcelableArrayListExtra("extra_photo_comp_result");

		if (list != null && list.size() > 0) {
			LinkedHashMap<Integer, FileInfo> map = new LinkedHashMap<Integer, FileInfo>();

			for (CompResult cr : list) {
				if (cr != null) {
					FileInfo fileInfo = new FileInfo();

					fileInfo.fileKey = cr.fileKey;
					fileInfo.filePath = cr.file.getAbsolutePath();
					fileInfo.fileType = 1;
					fileInfo.height = cr.imageSize.height;
					fileInfo.width = cr.imageSize.width;
					fileInfo.size = cr.fileSize;

					// The local id becomes the map key that uploadFiles uses to read the row back.
					map.put(Integer.parseInt(cr.extraId), fileInfo);
				}
			}

			uploadFiles(map);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {

			// Carries the UPLOADINFOS list that FileUploadAction.finishWithUploads returns from
			// the file chooser.
			case 2: {
				handleUploadInfos(data);
			}
				break;
			// Request code used by openPhotoPicker; the photo results are read from the returned
			// intent.
			case 10001:
				if (data != null) {
					handlePhotoResult(data);
				} else {
					AppLogger.log("CloudMainListActivity", "intent of onActivityResult is null");
				}

				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Present only to satisfy ResultCallback; a result delivered here is dropped.
	 */
	@Override
	public <T> void onResult(CallbackResult<T> result) {
	}

	/**
	 * Builds the per-row options dialog. Files have Share at index 0, so their rename, move and
	 * delete sit one index later than for folders. Each change first passes the permission check
	 * on the current directory.
	 */
	public void showFileOptions(CloudLineVo vo) {
		final String[] menuList = getResources().getStringArray(

		vo.cloudType == CloudType.FILE ? R.array.file_share : R.array.file_share_dir);

		final CloudLineVo target = vo;
		String fileName = vo.name;
		// The dialog title is the name before its first dot: "report.v2.pdf" gives "report", and a
		// name with no dot is used whole.
		int posi = fileName.indexOf(".");
		fileName = posi != -1 ? fileName.substring(0, posi) : fileName;
		DialogHelper.showSelectDialog(this, fileName, menuList, new MoaSelectDialog.OnItemSelectListener() {

			@Override
			public void onItemSelected(int index, String choiceText) {

				if (target.cloudType == CloudType.FILE) {
					switch (index) {
					case 0: // 分享
					{
						openItem(target);
					}
						break;
					case 1: // 重命名
					{
						ResultCallback callback = new ResultCallback() {

							@Override
							public <T> void onResult(CallbackResult<T> result) {
								CloudCommonMethod.renameCloudItem(CloudMainListActivity.this, target,
										new RequestSingleCallbackImpl() {

											@Override
											public void onSingleResult(CallbackResult<?> result) {
												// Rename errors go through handleDeleteResult, which
												// removes the row when the server reports it missing
												// or deleted.
												if (result.isError) {
													handleDeleteResult(result, target);
												} else {
													// result 的中的data还有别的信息,所以特地解析.
													Cloud cloud = (Cloud) result.data;
													AppLogger.log("CloudMainListActivity", "[云盘] 重命名 结果:" + cloud);
													if (cloud != null) {
														CloudLineVo newData = CloudLineVo.CloudLineVoMapper.fromCloud(cloud);
														AppLogger.log("CloudMainListActivity", "[云盘] 转化:" + newData);
														List<CloudLineVo> list = getCurrentList();
														// The renamed row is matched through CloudLineVo's
														// equals and replaced in place; if nothing matches,
														// the list is only redrawn.
														if (list.contains(newData)) {
															AppLogger.log("CloudMainListActivity", "[云盘] 列表包含数据:" + newData);
															list.set(list.indexOf(newData), newData);
														}

														notifyDataChanged();
													}
												}

											}
										});
							}
						};
						CloudCommonMethod.checkPermissionThenRun(CloudMainListActivity.this, currentVo, callback);
					}
						break;
					case 2: // 移动到
					{
						ResultCallback callback = new ResultCallback() {

							@Override
							public <T> void onResult(CallbackResult<T> result) {
								openDetail(target);
							}
						};
						CloudCommonMethod.checkPermissionThenRun(CloudMainListActivity.this, currentVo, callback);
					}
						break;
					case 3: // 删除
					{
						ResultCallback callback = new ResultCallback() {

							@Override
							public <T> void onResult(CallbackResult<T> result) {
								deleteItem(target);
							}
						};
						CloudCommonMethod.checkPermissionThenRun(CloudMainListActivity.this, currentVo, callback);
					}

						break;
					default:
						break;
					}
				} else {
					switch (index) {
					case 0: // 重命名
					{
						ResultCallback callback = new ResultCallback() {

							@Override
							public <T> void onResult(CallbackResult<T> result) {
								CloudCommonMethod.renameCloudItem(CloudMainListActivity.this, target,
										new RequestSingleCallbackImpl() {

											@Override
											public void onSingleResult(CallbackResult<?> result) {
												if (result.isError) {
													handleDeleteResult(result, target);
												} else {
													// result 的中的data还有别的信息,所以特地解析.
													Cloud cloud = (Cloud) result.data;
													AppLogger.log("CloudMainListActivity", "[云盘] 重命名 结果:" + cloud);
													if (cloud != null) {
														CloudLineVo newData = CloudLineVo.CloudLineVoMapper.fromCloud(cloud);
														AppLogger.log("CloudMainListActivity", "[云盘] 转化:" + newData);
														List<CloudLineVo> list = getCurrentList();
														if (list.contains(newData)) {
															AppLogger.log("CloudMainListActivity", "[云盘] 列表包含数据:" + newData);
															list.set(list.indexOf(newData), newData);
														}

														notifyDataChanged();
													}
												}

											}
										});
							}
						};
						CloudCommonMethod.checkPermissionThenRun(CloudMainListActivity.this, currentVo, callback);
					}
						break;
					case 1: // 移动到
					{
						ResultCallback callback = new ResultCallback() {

							@Override
							public <T> void onResult(CallbackResult<T> result) {
								openDetail(target);
							}
						};
						CloudCommonMethod.checkPermissionThenRun(CloudMainListActivity.this, currentVo, callback);
					}
						break;
					case 2: // 删除
					{

						ResultCallback callback = new ResultCallback() {

							@Override
							public <T> void onResult(CallbackResult<T> result) {
								deleteItem(target);
							}
						};
						CloudCommonMethod.checkPermissionThenRun(CloudMainListActivity.this, currentVo, callback);

					}
						break;
					default:
						break;
					}
				}

			}
		});
	}

	/**
	 * 处理返回的待上传文件列表
	 * 
	 * @param data
	 */
	public void handleUploadInfos(Intent data) {
		ArrayList<SimpleUploadInfo> uploadInfos = data.getParcelableArrayListExtra("UPLOADINFOS");

		if (uploadInfos != null && uploadInfos.size() > 0) {
			// 兼容原来的接口.
			LinkedHashMap<Integer, FileInfo> map = new LinkedHashMap<Integer, FileInfo>(uploadInfos.size());
			FileInfo fileInfo;
			// 转化接口数据,为FileInfo数据
			for (SimpleUploadInfo simpleInfo : uploadInfos) {
				fileInfo = new FileInfo();
				fileInfo.fileKey = simpleInfo.hashcode;
				fileInfo.filePath = simpleInfo.filePath;
				fileInfo.fileType = simpleInfo.status;
				fileInfo.size = simpleInfo.size;

				map.put(simpleInfo.id, fileInfo);
			}
			uploadFiles(map);
		} else {
			showCenterToastRes(R.string.file_no_found);
		}
	}

	/**
	 * Shared error handler for row actions. Not-exist and deleted errors take the row out of the
	 * current list and update the empty view; permission and name-clash errors have their own
	 * messages; any other code is turned into a message by ErrorHandler.
	 */
	public void handleDeleteResult(CallbackResult<?> result, CloudLineVo item) {
		if (result.errorCode == ErrorCodes.CLOUD_NOT_EXIST) {
			showCenterToastRes(item.cloudType == CloudType.FILE ? R.string.file_has_delete : R.string.dir_has_delete);
			getCurrentList().remove(item);
			updateActionBar();
			notifyDataChanged();
		} else if (result.errorCode == ErrorCodes.CLOUD_DELETED) {
			getCurrentList().remove(item);
			showCenterToastRes(item.cloudType == CloudType.FILE ? R.string.file_has_delete : R.string.dir_has_delete);
			updateActionBar();
			notifyDataChanged();
		} else if (result.errorCode == ErrorCodes.CLOUD_NO_PERMISSION) {
			showCenterToastRes(R.string.error_cloud_no_permit);
		} else if (result.errorCode == ErrorCodes.CLOUD_NAME_EXISTS) {
			showCenterToastRes(R.string.error_cloud_repeated_name);
		} else {
			String errorMsg = new ErrorHandler().getErrorMessage(CloudMainListActivity.this, result.errorCode);
			showCenterToast(errorMsg);
		}
	}

	/**
	 * Positions follow the order of R.array.cloud_main_list_menu; the popup is dismissed whatever
	 * was chosen.
	 */
	@Override
	public void onMenuItemClick(int position, String item) {
		switch (position) {
		case 0: {// 上传图片
			openPhotoPicker();
		}
			break;
		case 1: {// 上传文件
			openFileChooser();
		}
			break;
		case 2: // 新建文件夹
		{
			showNewDirDialog();
		}

			break;
		default:
			break;
		}
		menuDialog.dismiss();
	}

	/**
	 * The FileUploadAction travels to the chooser with the current parent id, so that screen can
	 * write the local rows before it returns.
	 */
	public void openFileChooser() {
		CloudNavigator.openFileChooser(this, 20, 2, new FilterFileConfigure(), new FileUploadAction(
				Long.valueOf(getCurrentParentId())));
	}

	/**
	 * Request code 10001 is the one onActivityResult routes to handlePhotoResult; ParentHolder
	 * brings the parent id through to PhotoCompressCallback.doBusiness.
	 */
	protected void openPhotoPicker() {
		IntentLauncher.PhotoPickerNavigator.openCompressPicker(this, 20, true, new PhotoCompressCallback(),
				new ParentHolder(getCurrentParentId()), 10001);
	}

	protected Cloud createDirCloud(String name) {
		Cloud cloud = new Cloud();
		cloud.name = name;
		cloud.cloudType = CloudType.DIR;
		cloud.parentId = getCurrentParentId();
		return cloud;
	}

	/**
	 * The directory with id 1 takes the parent from parentVo, and any other directory is its own
	 * parent. For example, currentVo.id 57 gives 57; id 1 with no parentVo, or no currentVo at
	 * all, gives 0, which the name validator refuses.
	 */
	protected long getCurrentParentId() {
		long parentId = 0;
		if (currentVo != null) {
			if (currentVo.id == 1) {
				if (parentVo != null) {
					parentId = parentVo.id;
				}
			} else {
				parentId = currentVo.id;
			}
		}

		return parentId;
	}

	/**
	 * The folder is created only after the permission check on the current directory passes.
	 */
	private void createDir(final Cloud cloud) {
		ResultCallback callback = new ResultCallback() {

			@Override
			public <T> void onResult(CallbackResult<T> result) {
				createDirRemote(cloud);
			}
		};
		CloudCommonMethod.checkPermissionThenRun(CloudMainListActivity.this, currentVo, callback);
	}

	/**
	 * Inserts a newly created folder. While the retry view is up, the current directory is
	 * reloaded instead of edited. Otherwise the row goes at index 1 of a non-empty list in the
	 * directory with id 1, or else at index 0.
	 */
	protected void addCloudItem(Cloud cloud) {
		if (cloud != null) {
			CloudLineVo vo = CloudLineVo.CloudLineVoMapper.fromCloud(cloud);
			if (vo != null) {
				if (isRetryVisible()) {
					CloudLineVo parent = (CloudLineVo) getCurrentItem();
					if (parent != null) {

						if (parent.id == 1) {
							presenter.loadFolder(false, 0);
						} else {
							loadPage(parent.id, false, CloudType.ALL, 0, true, false);
						}
					}
				} else {
					List<CloudLineVo> list = getCurrentList();
					if (currentVo.id == 1) {
						if (CollectionUtils.isNotEmpty(list)) {
							list.add(1, vo);
						} else {
							list.add(0, vo);
						}
					} else {
						list.add(0, vo);
					}
					// A load in flight read the list before this row existed, so the row is
					// remembered for onItemsReplaced to put back.
					if (presenter.isLoading()) {
						createdWhileLoading.add(0, vo);
					}
					notifyDataChanged();
					updateActionBar();
				}
			}
		}
	}

	/**
	 * The create answer may come on another thread, so it is handled on the UI thread and dropped
	 * once the activity is finishing or destroyed.
	 */
	private void createDirRemote(final Cloud cloud) {
		showProgressDialogRes(null, R.string.creating_now);
		CloudService.createCloud(cloud, new ResultCallback() {

			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (isFinishing() || isActivityDestroyed()) {
							return;
						}
						dismissProgressDialog();

						// On error the dialog stays open with its input, so the name can be
						// corrected; only success clears and closes it.
						if (result.isError) {
							if (result.errorCode == ErrorCodes.CLOUD_NAME_EXISTS) {
								showCenterToastRes(R.string.dir_already_exists);
							} else {
								ErrorHandler errorHandler = new ErrorHandler();
								errorHandler.showError(CloudMainListActivity.this, result.errorCode);
							}

						} else {
							addCloudItem((Cloud) result.data);
							// 创建成功，清除文本输入框之前的输入信息
							newDirDialog.clearInput();
							newDirDialog.dismiss();
						}
					}
				});
			}
		});
	}

	/**
	 * Builds the folder-name validator once, on first confirm.
	 */
	private void initNameValidator() {
		List<Validator.Validation> validationList = new ArrayList<Validator.Validation>();
		// Rules in order: the name must not be empty, it may be at most 200 characters, with
		// whitespace such as newlines counted, and it must not contain / \ : < > * ? or |.
		validationList.add(new Validator.Validation(".{1,}", getString(R.string.please_enter_dir_name)));

		validationList.add(new Validator.Validation("(.|\\s){1,200}", getString(R.string.dir_name_cannot_excceed_200_words)));

		validationList.add(new Validator.Validation("[^/\\\\:<>\\*\\?\\|]+", getString(R.string.file_or_dir_error_alert)));

		nameValidator = new Validator(validationList, new ValidationCallback() {

			@Override
			public void onValid(String text) {
				Cloud cloud = createDirCloud(text);
				// A parent id of 0 means no usable target directory, as when getCurrentParentId
				// found no parentVo, so a data error is shown instead of a request being sent.
				if (cloud.parentId > 0) {
					createDir(cloud);
				} else {
					MessageDialogs.showMessage(CloudMainListActivity.this, R.string.data_wrong);
				}
			}

			@Override
			public void onInvalid(String errText) {
				showCenterToast(errText);
			}
		});
	}

	/**
	 * The dialog and its confirm handler are built once and reused; the confirm handler checks the
	 * directory depth before it validates the name.
	 */
	private void showNewDirDialog() {
		if (newDirDialog == null) {
			newDirDialog = new InputDoubleDialog(this);
			newDirDialog.setMaxLength(200);
			newDirDialog.setAutoShowKeyboard(true);
			newDirDialog.setConfirmClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					LinkedList<CloudLineVo> chain = getDirChain();

					// A null directory chain means the fragment stack can no longer be read, and
					// the only way out offered is to close the screen.
					if (chain == null) {
						// 参数丢失异常，提示重新打开。
						new MoaAlertDialog.Builder(CloudMainListActivity.this, MoaAlertDialog.ButtonMode.ONE)
								.setMessage(CloudMainListActivity.this.getString(R.string.data_missed_and_retry))
								.setPositiveListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										finish();
									}
								}).create().show();
						return;
					} else if (((isDomainRoot()) && (chain.size() - 1 >= 20)) || ((!isDomainRoot()) && (chain.size() >= 20))) {
						//这里来判断有没有超过云盘文件夹的最大层级
						showCenterToastRes(R.string.dir_hierarchy_limit);
						// Reached when the chain is too deep. At a domain root the root does not
						// count: chains of 20 pass and 21 is refused; elsewhere a chain of 20 is
						// already refused.
						return;
					}

					if (nameValidator == null) {
						initNameValidator();
					}
					nameValidator.setText(newDirDialog.getInputValue());
					nameValidator.validate();
				}
			});

			newDirDialog.setTitle(R.string.new_dir);
			newDirDialog.setHintRes(R.string.enter_dir_name_hint);
			newDirDialog.setOnDismissListener(this);
		}

		newDirDialog.setAutoShowKeyboard(true);
		newDirDialog.show();
	}

	/**
	 * Clearing on every dismiss means the next open starts with an empty field, including after a
	 * cancel.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (newDirDialog != null) {
			newDirDialog.clearInput();
		}
	}

	protected boolean fileExists(String filePath) {
		return filePath == null ? false : new File(filePath).exists();
	}

	/**
	 * Starts a single failed upload again. A null row or unbuildable info only shows a toast. A
	 * missing local file gets a dialog that cannot be cancelled, whose button deletes the local
	 * row.
	 */
	public void resendUpload(final CloudLineVo resendVo) {
		if (resendVo == null) {
			showCenterToastRes(R.string.action_fail);
			AppLogger.log("CloudMainListActivity", "resendVo == null");
			return;
		}

		if (!fileExists(resendVo.filePath)) {
			final MoaAlertDialog dialog = new MoaAlertDialog.Builder(this, MoaAlertDialog.ButtonMode.ONE)
					.setMessage(CloudMainListActivity.this.getString(R.string.file_does_not_exist))
					.setPositiveListener(new View.OnClickListener() {

						public void onClick(View v) {
							deleteCloudRemote(resendVo);
						}
					}
					).create();
			dialog.setCancelable(false);
			dialog.show();
			return;
		}

		Gson gson = new Gson();
		FileInfo uploadInfo = buildUploadInfo(gson, resendVo);
		if (uploadInfo != null) {
			// 0 rather than -1 makes getItemView show the ring instead of the failure bar before
			// any progress arrives.
			resendVo.progress = 0; // so the file wall will show progress bar

			notifyDataChanged();//先刷新页面为 上传中 状态

			// The row's localId is registered under the new callback so UploadCallback can find
			// the row.
			UploadCallback callback = new UploadCallback();
			uploadIdMap.put(callback, resendVo.localId);
			uploadInfoMap.put(callback, uploadInfo);

			CloudUploadFileService service = new CloudUploadFileService();
			service.uploadFile(getCurrentParentId(), uploadInfo, callback);
		} else {
			showCenterToastRes(R.string.action_fail);
			AppLogger.log("CloudMainListActivity", "uploadInfo == null");
		}
	}

	/**
	 * Asks CloudCommonMethod to delete the row and handles the answer on the UI thread. A
	 * not-exist error also removes the row, since the item is already gone; other errors only show
	 * a message.
	 */
	public void deleteItem(final CloudLineVo item) {

		CloudCommonMethod.deleteCloudItem(CloudMainListActivity.this, item, true, new ResultCallback() {

			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						List<CloudLineVo> list = getCurrentList();
						if (result.isError) {
							if (result.errorCode == ErrorCodes.CLOUD_NOT_EXIST) {
								list.remove(item);
								updateActionBar();
								notifyDataChanged();
								notifyDataChanged();
							} else {
								String msg = new ErrorHandler().getErrorMessage(CloudMainListActivity.this, result.errorCode);
								showCenterToast(msg);
							}
						} else {
							list.remove(item);
							updateActionBar();
							notifyDataChanged();
						}

					}
				});

			}
		});

	}

	/**
	 * Shows the empty view when there is nothing to list. In the directory with id 1, a list
	 * holding only one domain line counts as empty; for example [domainLine] shows the empty text,
	 * while [domainLine, file] does not.
	 */
	public void updateActionBar() {
		List<CloudLineVo> list = getCurrentList();
		if (currentVo.id == 1) {
			if (CollectionUtils.isNotEmpty(list)) {
				setEmptyVisible(list.size() == 1 && isDomainLine(list.get(0)));
			} else {
				setEmptyVisible(true);
			}

		} else {
			setEmptyVisible(!CollectionUtils.isNotEmpty(list));
		}

		AppLogger.log("CloudMainListActivity", "添加缓存:" + currentVo + " 添加内容:" + list.size());
	}

	// 连接服务器删除数据；
	public void deleteCloudRemote(final CloudLineVo resendVo) {
		deleteTask = new AsyncTaskHandle<Integer, Void, CallbackResult<Void>>() {

			@Override
			protected CallbackResult<Void> doInBackground(Integer... params) {
				return CloudService.deleteCloud(params[0]);
			}

			@Override
			protected void onPostExecute(CallbackResult<Void> result) {
				super.onPostExecute(result);
				if (result == null) {
					showCenterToastRes(R.string.action_fail);
				} else if (result.isError) {
					ErrorHandler errorHandler = new ErrorHandler();
					errorHandler.showError(CloudMainListActivity.this, result.errorCode);
				} else {
					getCurrentList().remove(resendVo);
					notifyDataChanged();
				}
			}
		};
		deleteTask.execute(resendVo.localId);
	}

	public void openItem(CloudLineVo vo) {
		CloudCommonMethod.sendCloudLine(this, vo);
	}

	public void openDetail(CloudLineVo vo) {
		CloudCommonMethod.startMoveTo(this, vo.id, vo.parentId, vo.cloudType, vo.lineType);
	}

	/**
	 * Rebuilds upload info from the row's expand JSON, which buildCloud and PhotoCompressCallback
	 * write with picture.toString(); size and image dimensions come from there, and fileType is
	 * always 1.
	 */
	protected FileInfo buildUploadInfo(Gson gson, CloudLineVo vo) {
		ImJsonParser.ImPictureOrFile picture = gson.fromJson(vo.expand, ImJsonParser.ImPictureOrFile.class);
		FileInfo fileInfo = new FileInfo();
		fileInfo.fileKey = vo.hashcode;
		fileInfo.filePath = vo.filePath;
		fileInfo.fileType = 1;
		fileInfo.height = picture.getHeight();
		fileInfo.width = picture.getWidth();
		fileInfo.size = picture.getSize();
		return fileInfo;
	}

	/**
	 * Starts every row with id <= 0 that is neither in pendingUploadIds nor already in
	 * uploadIdMap, in one batch under the current parent. For example, localIds 5 (tracked), 6
	 * (untracked) and 7 (server id 42) start only 6.
	 */
	private void startUploads(List<CloudLineVo> list) {
		List<CloudLineVo> temp = getCurrentList();
		list = list != null ? list : temp;

		Gson gson = null;
		Map<ResultCallback, FileInfo> map = new LinkedHashMap<ResultCallback, FileInfo>();
		FileInfo fileInfo;
		UploadCallback callback;

		for (CloudLineVo vo : list) {
			// 如果ID <=0表明是刚加载的或者是新上传的文件.
			if (vo.id <= 0) {
				if (pendingUploadIds == null || !pendingUploadIds.contains(vo.localId)) {// 跳过上传新建文件夹界面返回时,已经创建的上传.
					if (!uploadIdMap.containsValue(vo.localId)) {
						// Gson is created only when at least one row needs its expand JSON parsed.
						if (gson == null) {
							gson = new Gson();
						}
						fileInfo = buildUploadInfo(gson, vo);
						callback = new UploadCallback();
						uploadIdMap.put(callback, vo.localId);
						uploadInfoMap.put(callback, fileInfo);
						map.put(callback, fileInfo);
					}
				}

			}
		}

		if (map.size() > 0) {
			CloudUploadFileService service = new CloudUploadFileService();
			Collection<FileInfo> fileInfos = map.values();
			service.uploadFiles(getCurrentParentId(), new ArrayList<FileInfo>(fileInfos), new ArrayList<ResultCallback>(map.keySet()));
		}
	}

	/**
	 * Local rows for a directory. They are used only when the directory is still current, and they
	 * replace the list's contents in the same list object. Rows that are still local then have
	 * their uploads restarted.
	 */
	@Override
	public void onItemsAdded(long parentId, List<CloudLineVo> list) {
		AppLogger.log("CloudMainListActivity", "界面:" + parentId + " bindDataLocal加载完成。" + list.size());
		if (parentId == currentVo.id) {
			List<CloudLineVo> currentList = getCurrentList();
			currentList.clear(); // 清空之前的数据.避免界面无网络时,读取数据后,数据重叠.
			currentList.addAll(list);

			childrenCache.put(currentVo, currentList);
			notifyDataChanged();

			AppLogger.log("CloudMainListActivity", "添加缓存:" + currentVo + " bindDataLocal:" + currentList);

			startUploads(currentList);
			// 无论执行前往子目录界面上传了几个文件,这里上传了所有文件,所以清空.
			if (pendingUploadIds != null) {
				pendingUploadIds.clear();
				pendingUploadIds = null;
			}
		}
	}

	/**
	 * Network rows for a directory, used only while that directory is current. The list is rebuilt
	 * from the server result and the add button is shown again. Folders created during the load
	 * are put back, and both refresh indicators stop.
	 */
	@Override
	public void onItemsReplaced(long parentId, List<CloudLineVo> allItems, List<CloudLineVo> pages) {
		AppLogger.log("CloudMainListActivity", "界面:" + parentId + " bindDataNet。" + allItems.size());
		// 如果切换了界面，回调不加载
		// 因为执行是异步操作，所以需要判断
		if (parentId == currentVo.id) {
			setRetryVisible(false);
			if (titleBar != null) {

				titleBar.showRightItem(0);
			}

			List<CloudLineVo> list = getCurrentList();
			list.clear(); // 清空之前的数据.避免界面无网络时,读取数据后,数据重叠.

			list.addAll(allItems);
			// the list keeps the folders created while this load ran, in the places addCloudItem gave them
			list.removeAll(createdWhileLoading);
			// For example, in the directory with id 1 the server returns [D, A, B] and folder N
			// was created during the load: N is taken out if the server already sent it, and the
			// result is [D, N, A, B].
			list.addAll(currentVo.id == 1 && !list.isEmpty() ? 1 : 0, createdWhileLoading);
			createdWhileLoading.clear();

			childrenCache.put(currentVo, list);
			AppLogger.log("CloudMainListActivity", "添加缓存:" + currentVo + " 添加内容:" + list.size());
			notifyDataChanged();
			updateActionBar();

			completeUpRefresh(currentVo);
			completeDownRefresh(currentVo);

			// Passes true when the page is null or has fewer than 15 rows.
			setScrollLoad(allItems == null || allItems.size() < 15, currentVo);
		}
	}

	@Override
	public List<CloudLineVo> getSelectedItems() {
		// The live list of the current directory, not a copy.
		return getCurrentList();
	}

	/**
	 * A page is dropped when the list's last row belongs to a different parent, or the list is
	 * empty and the page is for another directory, which happens when the user has already switched
	 * directories. An error is shown, but whatever items arrived are
	 * still appended.
	 */
	@Override
	public void onCloudListLoaded(long parentId, long lastId, List<CloudLineVo> sublist, int errCode) {
		AppLogger.log("CloudMainListActivity", "界面:" + parentId + " 分页:" + lastId + " bindDataPages。" + sublist.size());

		List<CloudLineVo> list = getCurrentList();

		// For example, if the last cached row has parentId 7 and the page is for 9, the page is
		// dropped; with an empty list the page must be for currentVo.
		if (CollectionUtils.isNotEmpty(list) ? parentId != list.get(list.size() - 1).parentId : parentId != currentVo.id) {
			return;
		}
		if (errCode != 0) {
			new ErrorHandler().showError(CloudMainListActivity.this, errCode);
		}

		list.addAll(sublist);
		notifyDataChanged();

		childrenCache.put(currentVo, list);

		completeUpRefresh(currentVo);

		AppLogger.log("CloudMainListActivity", "添加缓存:" + currentVo + " 添加内容:" + list.size());
		// Passes true only when the page had fewer than 15 rows and no error came with it.
		setScrollLoad((sublist == null || sublist.size() < 15) && errCode == 0, currentVo);
	}

	/**
	 * A load error for the current directory. A first load (lastId <= 0) shows the retry view only
	 * when nothing is cached, and hides the add button in the directory with id 1; errors on later
	 * pages only show a message. Pull-down always stops.
	 */
	@Override
	public void onCloudChanged(long parentId, long lastId, int errCode) {
		if (parentId != currentVo.id) {
			return;
		}

		AppLogger.log("CloudMainListActivity", "界面:" + parentId + " 分页:" + lastId + " loadDataError。 " + errCode);
		// 第一次加载失败，显示重试界面
		if (lastId <= 0) {
			List<CloudLineVo> list = getCurrentList();
			setRetryVisible(!CollectionUtils.isNotEmpty(list));
			if(currentVo.id == 1 && titleBar != null) {
				titleBar.hideRightItem(0);
			}
		} else {// 不是第一次加载
			new ErrorHandler().showError(this, errCode);
		}
		completeDownRefresh(currentVo);
	}

	/**
	 * Keeps the row that getCurrentParentId uses as the parent in the directory with id 1.
	 */
	@Override
	public void onItemSelected(CloudLineVo vo) {
		parentVo = vo;
	}

	@Override
	public void clearSelection() {
		completeDownRefresh(currentVo);
	}

	/**
	 * Reloads the directory from the start the same way changeDirectory does, then hides the retry
	 * view.
	 */
	protected void retry(CloudLineVo p) {
		AppLogger.log("CloudMainListActivity", "加载失败后,点击重试:" + p);
		if (p.id == 1) {
			presenter.loadFolder(false, 0);
		} else {
			loadPage(p.id, false, CloudType.ALL, 0, true, false);
		}

		setRetryVisible(false);
	}

	/**
	 * 下拉刷新
	 * 
	 * @param p
	 */
	protected void onPullRefresh(CloudLineVo p) {
		AppLogger.log("CloudMainListActivity", "开始下拉刷新:" + p);
		setScrollLoad(false, p);
		if (p.id == 1) {
			presenter.loadFolder(false, 0);
		} else {
			loadPage(p.id, false, CloudType.ALL, 0, true, true);
		}
	}

	/**
	 * 上拉加载
	 * 
	 * @param p
	 */
	protected void loadMore(CloudLineVo p) {
		List<CloudLineVo> list = getCurrentList();
		if (CollectionUtils.isNotEmpty(list)) {
			// 最后一条信息
			CloudLineVo vo = list.get(list.size() - 1);

			AppLogger.log("CloudMainListActivity", "开始分页加载:" + p);
			// A justUploaded row at the end was inserted by uploadFiles, not loaded from the
			// server, so no page is asked for.
			if (vo.justUploaded) {
				AppLogger.log("CloudMainListActivity", "最后一条数据是刚上传的数据,上拉不加载数据.");
				completeUpRefresh(p);
				setScrollLoad(true, p);
			} else {
				presenter.loadPage(vo.parentId, false, CloudType.ALL, 1, false, false);
			}
		} else {
			completeUpRefresh(p);
		}
	}

	/**
	 * True only in the directory with id 1; cancelUploads and uploadFiles use it to pick the
	 * parent id and insert position.
	 */
	@Override
	protected boolean isSupportDir() {
		return currentVo != null && currentVo.id == 1;
	}

	protected boolean isDomainRoot() {
		return currentVo != null && currentVo.lineType == Cloud.LineType.DOMAIN;
	}

	/**
	 * Linear search of the current directory only, by localId; rows of other directories are never
	 * found, and the result is then null.
	 */
	protected CloudLineVo findById(int id) {
		List<CloudLineVo> list = getCurrentList();

		if (list != null) {
			for (CloudLineVo vo : list) {
				if (id == vo.localId) {
					return vo;
				}
			}
		}

		return null;
	}

	private AsyncTaskHandle<Iterable<Integer>, Void, List<CloudLineVo>> uploadTask;
	private AsyncTaskHandle<Integer, Void, CallbackResult<Void>> deleteTask;

	/**
	 * One instance per file upload; the maps are keyed by its identity. Error results are ignored.
	 * Every other result is handled on the UI thread by request status: SUCCESS merges server
	 * data, FAILED marks the row, PAUSE resets the ring, PROCESS advances it.
	 */
	private class UploadCallback implements ResultCallback {
		@Override
		public <T> void onResult(final CallbackResult<T> result) {
			if (!result.isError) {
				final UploadCallback self = this;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						FileNetRequest request = (FileNetRequest) result.data;
						if (request != null) {
							Integer id = null;
							ItemViewHolder holder = null;
							if (uploadIdMap != null) {
								// The row's localId comes from uploadIdMap; the row's view, if on
								// screen, is found by that id and its holder is read from the
								// parent's tag.
								id = uploadIdMap.get(self);
								// 用祖父容器显示.
								View view = findItemView(id);
								if (view != null) {
									ViewGroup p = (ViewGroup) view.getParent();
									if (p != null) {
										holder = (ItemViewHolder) p.getTag();
									}
								} else {
									holder = null;
								}
							}

							// Each returned cloud is matched by its id against the rows' localId,
							// and the server data is copied into that row in place, so the list
							// keeps its objects.
							if (request.status == UploadStatus.SUCCESS) {
								CloudLineVo vo = null;

								if (id != null) {
									vo = findById(id);
								} else {
									AppLogger.log("UploadCallback", "id == null  " + request.status);
								}

								if (vo != null) {
									List<List<Cloud>> resultList = (List<List<Cloud>>) (request.result);
									if (resultList != null && resultList.size() > 0) {
										// 代表每一份添加云盘成功的结果
										List<Cloud> clouds = resultList.get(0);
										if (clouds != null && clouds.size() > 0) {
											for (Cloud c : clouds) {
												if (c != null) {
													CloudLineVo v = findById(c.id);
													if (v != null) {
														CloudLineVo.copy(v, CloudLineVo.CloudLineVoMapper.fromCloud(c));
													}
												}
											}
										}
									}
								} else {
									AppLogger.log("UploadCallback", "vo == null  " + request.status);
								}
								notifyDataChanged();
								// Only SUCCESS and FAILED drop the callback from both maps; PAUSE
								// and PROCESS keep it registered.
								uploadIdMap.remove(self);
								uploadInfoMap.remove(self);
							} else if (request.status == UploadStatus.FAILED) {
								CloudLineVo vo = null;
								if (id != null) {
									vo = findById(id);
								} else {
									AppLogger.log("UploadCallback", "id == null  " + request.status);
								}

								if (vo != null) {
									// -1 is the failed marker that getItemView turns into the
									// delete and resend bar.
									vo.progress = -1;
								} else {
									AppLogger.log("UploadCallback", "vo == null  " + request.status);
								}
								notifyDataChanged();
								uploadIdMap.remove(self);
						    	uploadInfoMap.remove(self);
							} else if (request.status == UploadStatus.PAUSE) {
								// The ring is reset only when the row's view was found; the row's
								// progress is set back to 0 either way.
								if (holder != null && holder.position != null) {
									holder.progressBar.updateProgress(0);
								} else {
									AppLogger.log("UploadCallback", "holder == null || holder.position == null  " + request.status);
								}

								CloudLineVo vo = null;

								if (id != null) {
									vo = findById(id);
								} else {
									AppLogger.log("UploadCallback", "id == null  " + request.status);
								}

								if (vo != null) {
									vo.progress = 0; // so the file wall will show progress bar
								} else {
									AppLogger.log("UploadCallback", "vo == null  " + request.status);
								}

								notifyDataChanged();

							} else if (request.status == UploadStatus.PROCESS) {
								if (holder != null) {
									// Same forward-only rule as in getItemView: 0 always resets
									// the ring, and other values apply only when they are higher
									// than the current value.
									int temp = (int) (request.progress * 100);
									int preProgress = holder.progressBar.getProgress();
									if (temp == 0 || temp > preProgress) {
										holder.progressBar.updateProgress(temp);
									}
								}

								CloudLineVo vo = null;
								if (id != null) {

									vo = findById(id);
								} else {
									AppLogger.log("UploadCallback", "id == null  " + request.status);
								}

								if (vo != null) {
									double p = vo.progress;
									vo.progress = request.progress;
									// The list is redrawn only when the row leaves the failed
									// state, so its failure bar turns back into the ring; normal
									// ticks change only the ring.
									if (p == -1) {
										notifyDataChanged();
									}
								} else {
									AppLogger.log("UploadCallback", "vo == null  " + request.status);
								}
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Views of one list row, kept in the inflated view's tag; position is set on each bind and
	 * checked by the PAUSE path before the ring is reset.
	 */
	private class ItemViewHolder {

		RelativeLayout sectionView;
		TextView sectionName;
		ViewGroup fileContainer;
		TextView fileName;
		ImageView fileTypeImage;
		ImageView controlImage;
		TextView deleteText;
		TextView resendText;
		LinearLayout failContainer;
		RingProgressbar progressBar;
		ImageView lineImage;

		Integer position;

	}

	/**
	 * Holds the row it was bound with, so the options dialog always shows that row even after the
	 * view is reused.
	 */
	private class MenuClickListener implements View.OnClickListener {

		private CloudLineVo vo;

		public MenuClickListener(CloudLineVo vo) {
			this.vo = vo;
		}

		@Override
		public void onClick(View v) {
			showFileOptions(this.vo);

		}

	}

	/**
	 * Runs inside the file chooser activity and travels to it as a Parcelable with the target
	 * parent id. onPrepare shows progress, upload writes a local row per file, and
	 * finishWithUploads returns their ids under UPLOADINFOS with RESULT_OK.
	 */
	public static class FileUploadAction implements Parcelable,
			FileChooseActivity.FileAction<ArrayList<SimpleUploadInfo>, Long> {

		Long parentId;

		public FileUploadAction(Long parentId) {
			this.parentId = parentId;
		}

		/**
		 * Writes one local row for a file: a name cleaned and cut to 200, the file hash, an
		 * attachment binding for the path, and expand JSON with size and image bounds. Returns
		 * null when saving fails, and otherwise the row with its new local id.
		 */
		public Cloud buildCloud(File file) {
			String filePath = file.getPath();
			Cloud c = new Cloud();
			c.parentId = parentId;
			c.name = CloudService.fixFileName(file.getName());
			c.name = CloudService.truncateName(c.name, 200);
			ContentKind contentKind = FileIcons.getContentKind(file.getName());
			c.cloudType = CloudType.FILE;
			c.filePath = filePath;

			// The hash is used as the row's hashcode and file key, and it binds the path so the
			// file can be found again later.
			MOA_JNI moa_JNI = new MOA_JNI();
			c.hashcode = moa_JNI.getFileHash(filePath);
			// 进行关联
			FilePathResolver fpr = new FilePathResolver();
			fpr.bindAttachment(c.hashcode, filePath, RichAttachment.RichAttachmentType.FILE);

			AppLogger.log("CloudMainListActivity", "[拷贝到] 添加文件关联 hashcode:" + c.hashcode + " filePath:" + filePath);

			c.status = Cloud.CloudStatus.UPLOADING;
			c.createdTime = ServerClock.getServerTime();

			Attachment attachment = new Attachment();
			attachment.attachType = 10000;
			attachment.attachName = c.name;
			attachment.attachSize = file.length();
			ImJsonParser.ImPictureOrFile picture = new ImJsonParser.ImPictureOrFile();
			picture.setFileKey(c.hashcode);
			picture.setSize(file.length());
			// Only the bounds are decoded, so no bitmap is loaded. Width and height stay unset
			// unless the decoder reports positive sizes, as for images.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapUtils.decodeFile(file.getAbsolutePath(), options);
			if (options.outWidth > 0) {
				picture.setWidth(options.outWidth);
			}

			if (options.outHeight > 0) {
				picture.setHeight(options.outHeight);
			}

			picture.flag = 1;
			attachment.attachValue = picture.toString().getBytes();
			if (contentKind == ContentKind.IMG) {
				attachment.attachInfo = "picture".getBytes();
			} else {
				attachment.attachInfo = "file".getBytes();
			}

			c.expand = picture.toString();
			c.attachment = attachment;
			// The id the local save returns becomes c.id, and from there the local id that
			// uploadFiles reads back.
			CallbackResult<Integer> result = CloudService.createOrModifyCloudLocal(c);
			if (result.isError) {
				AppLogger.log("CloudMainListActivity", "createOrModifyCloudLocal error: " + result);
				c = null;
			} else {
				c.id = result.data;
			}

			return c;
		}

		/**
		 * Files whose local row could not be saved are left out, so the result can be shorter than
		 * the input or empty.
		 */
		public ArrayList<SimpleUploadInfo> buildUploadInfos(List<File> files) {
			ArrayList<SimpleUploadInfo> uploadInfos = new ArrayList<SimpleUploadInfo>();

			SimpleUploadInfo info;
			Cloud c = null;
			for (File f : files) {// 可选多个，分别保存
				c = buildCloud(f);
				if (c != null) {
					info = new SimpleUploadInfo();
					info.hashcode = c.hashcode;
					info.filePath = c.filePath;
					info.status = 1;
					info.size = f.length();
					info.id = c.id;
					uploadInfos.add(info);
				}
			}

			return uploadInfos;
		}

		@Override
		public void onPrepare(BaseActivity activity) {
			activity.showProgressDialogRes(null, R.string.files_handling);
		}

		@Override
		public ArrayList<SimpleUploadInfo> upload(BaseActivity activity, List<File> files, Long... params) {
			return buildUploadInfos(files);
		}

		/**
		 * With no usable rows the chooser stays open and shows error 12; otherwise it returns the
		 * list to the caller and closes.
		 */
		@Override
		public void finishWithUploads(BaseActivity activity, ArrayList<SimpleUploadInfo> uploadInfos) {
			if (activity != null && !activity.isFinishing()) {
				activity.dismissProgressDialog();
				if (CollectionUtils.isNotEmpty(uploadInfos)) {
					Intent data = new Intent();
					data.putParcelableArrayListExtra("UPLOADINFOS", uploadInfos);
					activity.setResult(Activity.RESULT_OK, data);
					activity.finish();
				} else {
					new ErrorHandler().showError(activity, 12);
					AppLogger.log("FileUploadAction", "uploadInfos is empty ");
				}
			}
		}

		/**
		 * Reads exactly the one long that writeToParcel writes.
		 */
		protected FileUploadAction(Parcel in) {
			parentId = in.readLong();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(parentId);
		}

		public static final Parcelable.Creator<FileUploadAction> CREATOR = new Creator<CloudMainListActivity.FileUploadAction>() {

			@Override
			public FileUploadAction createFromParcel(Parcel source) {
				return new FileUploadAction(source);
			}

			@Override
			public FileUploadAction[] newArray(int size) {
				return new FileUploadAction[size];
			}
		};

		@Override
		public Long[] getParams() {
			return toArray();
		}

		public Long[] toArray() {
			return new Long[] { parentId };
		}
	}

	/**
	 * Choose callback for the move screen. It moves itemId using targetDirId and the first chosen
	 * directory's id, then either closes the screen or reports the error.
	 */
	public static class MoveAction extends CloudChooseConfigure.ChooseListener {

		private long itemId;
		private long targetDirId;
		private CloudType itemType;

		public MoveAction(long id) {
			itemId = id;
		}

		public MoveAction(long id, long targetId, CloudType cloudType) {
			this(id);
			targetDirId = targetId;
			itemType = cloudType;
		}

		public void onMoveResult(BaseFragmentActivity activity, CallbackResult<?> result) {
			if (result.isError) {
				handleMoveError(activity, result);
			} else {
				activity.finish();
			}
		}

		/**
		 * Handles a failed move. A not-exist error brings this list back with CLEAR_TOP and
		 * SINGLE_TOP, which reuses an existing instance and closes the screens above it, and then
		 * finishes the move screen.
		 */
		public void handleMoveError(BaseFragmentActivity activity, CallbackResult<?> result) {
			if (result.errorCode == ErrorCodes.CLOUD_NAME_EXISTS) {
				activity.showCenterToastRes(R.string.error_cloud_the_dir_repeate_name);
				
			} else if (result.errorCode == ErrorCodes.CLOUD_NOT_EXIST) {
				activity.showCenterToastRes(itemType == CloudType.DIR ? R.string.dir_has_delete : R.string.file_has_delete);

				Intent intent = new Intent(activity, CloudMainListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				activity.finish();
			} else if (result.errorCode == ErrorCodes.CLOUD_DELETED) {
				activity.showCenterToastRes(itemType == CloudType.DIR ? R.string.dir_has_delete : R.string.file_has_delete);
			} else {
				activity.showCenterToast(new ErrorHandler().getErrorMessage(activity, result.errorCode));
			}
		}

		@Override
		public void onChoose(final BaseFragmentActivity activity, CloudChooseConfigure configure, final List<CloudLineVo> selectedList) {
			if (CollectionUtils.isNotEmpty(selectedList)) {
				ProgressUtils.showProgress(activity, R.string.moveing);

				CloudService.moveCloud(itemId, targetDirId, selectedList.get(0).id, new RequestSingleCallbackImpl() {

					@Override
					public void onSingleResult(CallbackResult<?> result) {
						ProgressUtils.dismissProgress();

						// A move that succeeded, or whose item is already gone, queues a removal
						// (type 2) of itemId. This happens only when the chosen directory differs
						// from targetDirId, so the source list drops the row when it becomes
						// current again.
						if (!result.isError || result.errorCode == ErrorCodes.CLOUD_DELETED
								|| result.errorCode == ErrorCodes.CLOUD_NOT_EXIST) {
							if (targetDirId != selectedList.get(0).id) {
								pendingOperation = new PendingOperation();
								pendingOperation.type = 2;
								List<Long> idList = new ArrayList<Long>();
								idList.add(itemId);
								pendingOperation.ids = idList;
							}
						}

						onMoveResult(activity, result);
					}
				});

			}
		}
	}

	/**
	 * Runs in the photo picker: doBusiness saves one local row per compressed photo, and
	 * afterBusiness returns the results to the caller.
	 */
	private static class PhotoCompressCallback implements CompressMultiplePhotoPicker.BusinessAction {

		@Override
		public Object doBusiness(CompressMultiplePhotoPicker activity, List<CompResult[]> results, boolean hiQuality, Serializable passThough) {
			List<CompResult> listResult = null;
			if (results != null) {

				List<CompResult> compResults = new ArrayList<CompResult>();
				for (CompResult[] cr : results) {
					// Only the first result of each photo's array is kept.
					compResults.add(cr[0]);
				}

				// The parent id arrives through the picker as the Serializable pass-through that
				// openPhotoPicker supplied.
				ParentHolder ph = (ParentHolder) passThough;

				listResult = new ArrayList<CompResult>(compResults);
				// 保证第一次显示在最上面。
				CompResult cr;
				for (int i = 0; i < listResult.size(); i++) {
					cr = listResult.get(i);
					if (cr != null) {
						Cloud c = new Cloud();
						c.parentId = ph.parentId;
						c.name = CloudService.fixFileName(cr.name);
						c.name = CloudService.truncateName(c.name, 200);
						c.cloudType = CloudType.FILE;
						c.filePath = cr.file.getAbsolutePath();
						c.hashcode = cr.fileKey;
						c.status = Cloud.CloudStatus.UPLOADING;
						c.createdTime = ServerClock.getServerTime();
						Attachment attachment = new Attachment();
						attachment.attachType = 10000;
						attachment.attachName = cr.name;
						attachment.attachSize = cr.fileSize;
						ImJsonParser.ImPictureOrFile picture = new ImJsonParser.ImPictureOrFile();
						picture.setWidth(cr.imageSize.width);
						picture.setHeight(cr.imageSize.height);
						picture.setFileKey(cr.fileKey);
						picture.setSize(cr.fileSize);
						if (hiQuality) {
							picture.flag = 1;
						}

						attachment.attachValue = picture.toString().getBytes();
						attachment.attachInfo = "picture".getBytes();

						c.expand = picture.toString();
						c.attachment = attachment;
						// The local save's id is put in extraId for handlePhotoResult to turn back
						// into the upload key.
						CallbackResult<Integer> result = CloudService.createOrModifyCloudLocal(c);
						// 关联单独处理.
						cr.extraId = String.valueOf(result.data);

						// 上传失败请求失败
						if (result == null || result.isError) {
							// A failed save leaves null in the slot, so afterBusiness can count it
							// and handlePhotoResult skips it.
							listResult.set(i, null);
						}
					}
				}

				Collections.reverse(listResult);
			}

			return listResult;
		}

		/**
		 * Counts the null slots and reports them. All entries, nulls included, are returned under
		 * the photo result key with the quality flag. For example, 5 photos with 2 failures give a
		 * toast with 2, and 3 uploads start.
		 */
		@Override
		public void afterBusiness(CompressMultiplePhotoPicker activity, Object result, boolean hiQuality) {
			activity.dismissProgressDialog();
			if (result != null && result instanceof List<?>) {
				List<CompResult> listResult = (List<CompResult>) result;

				int failed = 0;
				// 遍历检测是否失败
				for (CompResult cr : listResult) {
					if (cr == null) {
						failed++;
					}
				}

				if (failed > 0) {
					activity.showCenterToast(activity.getString(R.string.n_of_the_photo_cannot_be_uploaded, failed));
				}

				Intent data = new Intent();
				// 设置资源
				data.putParcelableArrayListExtra("extra_photo_comp_result", new ArrayList<CompResult>(listResult));
				// 设置质量
				data.putExtra("extra_photo_quality", hiQuality ? 1 : 0);

				activity.setResult(Activity.RESULT_OK, data);
				activity.finish();
			} else {
				activity.showCenterToastRes(R.string.action_fail);
				AppLogger.log("CloudMainListActivity", "afterBusiness: result = " + result);
			}
		}
	}

	/**
	 * Serializable so the parent id can travel through the photo picker as its pass-through
	 * object.
	 */
	public static class ParentHolder implements Serializable {
		public long parentId;

		public ParentHolder(long passthough) {
			parentId = passthough;
		}
	}

	/**
	 * Local row id and file data handed from the file chooser back to this screen. writeToParcel
	 * and the Parcel constructor must read and write the fields in the same order.
	 */
	public static class SimpleUploadInfo implements Parcelable {

		public int id;

		public String hashcode;

		public String filePath;

		public int status = 0;

		public long size;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			parcel.writeInt(id);
			parcel.writeString(hashcode);
			parcel.writeString(filePath);
			parcel.writeInt(status);
			parcel.writeLong(size);
		}

		public SimpleUploadInfo() {
		}

		public SimpleUploadInfo(Parcel parcel) {
			id = parcel.readInt();
			hashcode = parcel.readString();
			filePath = parcel.readString();
			status = parcel.readInt();
			size = parcel.readLong();
		}

		public static final Creator<SimpleUploadInfo> CREATOR = new Creator<CloudMainListActivity.SimpleUploadInfo>() {

			@Override
			public SimpleUploadInfo createFromParcel(Parcel parcel) {
				return new SimpleUploadInfo(parcel);
			}

			@Override
			public SimpleUploadInfo[] newArray(int size) {
				return new SimpleUploadInfo[size];
			}
		};
	}

	public static class PendingOperation {
		public List<CloudLineVo> vos;
		public List<Long> ids;
		// 1、3: 更新 vos 中的数据；2: 移除 ids 中的数据
		public int type;
	}

	/**
	 * Arguments for setSelectionFromTop: the first visible position and its top offset in pixels.
	 */
	public static class ListPosition {
		int position;
		int offset;
		ListView listView;
	}
}
