/*
 * Base screen for composing a post: a content box capped at 5000 characters, up to nine pictures,
 * an optional location, one category label and the groups allowed to view it. Form annotations on
 * fields and methods feed the parent class, and BACKUP/CHECK method pairs snapshot the groups and
 * the location so that later edits can be compared against them. Category options are filled in
 * onDataReady, either from saved state when restored or from two chained MomentService calls whose
 * results are applied on the UI thread. Group choice runs through a chooser activity, and the
 * application object holds the chosen groups in both directions. While a location lookup is
 * pending, the locating flag makes formatItem report "no" for locatingToken, and its @Validate
 * regex rejects that value.
 */
package com.garsadex.pocket.moment.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.Labeled;
import com.garsadex.pocket.common.annotation.Backup;
import com.garsadex.pocket.common.annotation.BackupWithMethod;
import com.garsadex.pocket.common.annotation.CollectionItemType;
import com.garsadex.pocket.common.annotation.CollectionType;
import com.garsadex.pocket.common.annotation.FormField;
import com.garsadex.pocket.common.annotation.FormMethod;
import com.garsadex.pocket.common.annotation.FormUtils;
import com.garsadex.pocket.common.annotation.SaveInstance;
import com.garsadex.pocket.common.annotation.Validate;
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.pojo.MapPosition;
import com.garsadex.pocket.location.LocationInfo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.moment.facade.MomentService;
import com.garsadex.pocket.moment.pojo.MomentCategory;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.uin.common.AutoSaveSubmitActivity;
import com.garsadex.pocket.uin.widget.CustomizedViewSingleSelector;
import com.garsadex.pocket.uin.widget.FlexiblePictureLayout;
import com.garsadex.pocket.uin.widget.FormEditText;
import com.garsadex.pocket.uin.widget.IconCbTouchableLayout;
import com.garsadex.pocket.uin.widget.IconTouchableLayout;
import com.garsadex.pocket.uin.widget.SelectLayout;
import com.garsadex.pocket.uin.widget.SingleSelectLayout;
import com.garsadex.pocket.uin.widget.TextTouchableLayout;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.BitmapUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 动态发布和活动发布基类
 */
public abstract class MomentBaseSubmitActivity extends AutoSaveSubmitActivity implements
        CompoundButton.OnCheckedChangeListener, SelectLayout.OnSelectChangedListener {
	/**
	 * The regex (.|\s)+ accepts any non-empty text, including text made only of spaces or line
	 * breaks; only an empty field fails with please_enter_content.
	 */
	@Backup
	@FormField(order = 1, viewType = 2, valueType = 1)
	@Validate(regex = "(.|\\s)+", message = R.string.please_enter_content, order = 1)
	protected FormEditText contentInput;

	/**
	 * Bound in initListeners and also returned by createPictureLayout, so the parent class and
	 * this class work on the same picture view.
	 */
	@Backup
	private FlexiblePictureLayout photoLayout;

	protected IconCbTouchableLayout positionLayout;
	protected IconTouchableLayout labelsLayout;
	protected TextTouchableLayout viewPermissionLayout;

	/**
	 * Container whose items are managed by labelSelector, which setupEmptyState creates over it.
	 */
	private SingleSelectLayout labelSelectLayout;
	@Backup
	@FormField(order = 3)
	@SaveInstance(custom = true)
	private CustomizedViewSingleSelector labelSelector;

	/**
	 * Null while location display is off or not yet resolved; set by onLocationResult and cleared
	 * when the position checkbox is unchecked.
	 */
	@FormField(isValue = true, order = 2)
	protected MapPosition position;

	/**
	 * Snapshot written by backupLocation and compared by isLocationChanged.
	 */
	protected MapPosition savedPosition;

	/**
	 * True from when the position checkbox is checked until a usable location arrives or the box
	 * is unchecked; formatItem reads it.
	 */
	private boolean locating;

	@Override
	public String formatItem(Object item) {
		// Returns "no" only for locatingToken while locating is true; every other case, including
		// locatingToken once locating ends, yields "yes".
		return item == locatingToken && locating ? "no" : "yes";
	}

	/**
	 * The value is only ever compared by identity in formatItem; its regex matches just "yes", so
	 * this check fails while a lookup is pending and passes otherwise.
	 */
	@Validate(regex = "yes", message = R.string.please_wait_while_locating, useFormatter = true, order = 2)
	protected Object locatingToken = new Object();

	/**
	 * Current view permission; after the all-members choice it holds one synthetic group with
	 * serverId 1.
	 */
	@CollectionType(collectionClass = ArrayList.class, itemType = @CollectionItemType(type = Parcelable.class))
	@SaveInstance
	protected List<Group> selectedGroups = new ArrayList<Group>();
	@CollectionType(collectionClass = ArrayList.class, itemType = @CollectionItemType(type = Parcelable.class))
	@SaveInstance
	private List<Group> savedGroups = new ArrayList<Group>();

	@FormMethod(order = 4, type = FormUtils.EntityMethodType.BUILD)
	protected List<Long> getGids() {
		// Returns null rather than an empty list when nothing is selected; otherwise it returns
		// the serverIds in selection order, so the all-members selection gives [1].
		List<Long> gids = null;
		if (selectedGroups.size() > 0) {
			gids = new ArrayList<Long>();
			for (Group group : selectedGroups) {
				gids.add(group.serverId);
			}
		}
		return gids;
	}

	@FormMethod(order = 5, type = FormUtils.EntityMethodType.BUILD)
	protected List<Attachment> getPics() {
		return getAttachments();
	}

	@BackupWithMethod(type = FormUtils.BackupMethodType.BACKUP)
	protected void backupGroups() {
		// Copies the list contents, so later changes to selectedGroups do not alter the snapshot,
		// while the Group objects themselves are shared.
		savedGroups.clear();
		savedGroups.addAll(selectedGroups);
	}

	@BackupWithMethod(type = FormUtils.BackupMethodType.CHECK)
	protected boolean isGroupsChanged() {
		// List.equals is order-sensitive and uses Group.equals, so the same groups in a different
		// order count as a change.
		return !savedGroups.equals(selectedGroups);
	}

	@BackupWithMethod(type = FormUtils.BackupMethodType.BACKUP)
	protected void backupLocation() {
		if (position == null) {
			savedPosition = null;
		} else {
			// Stores a new MapPosition built from the current values rather than the same
			// reference.
			savedPosition = new MapPosition(position.lat, position.lon, position.mapaddr);
		}
	}

	@BackupWithMethod(type = FormUtils.BackupMethodType.CHECK)
	protected boolean isLocationChanged() {
		// Both null gives false and exactly one null gives true; otherwise the result is the
		// negation of equals. For example, turning location off after a backup (position null,
		// snapshot set) counts as a change.
		return position == null && savedPosition == null ? false : (position != null
		        && savedPosition != null ? !position.equals(savedPosition) : true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected boolean needLocation() {
		return true;
	}

	@Override
	protected Object[] getLoadingArgs() {
		return new Object[] { TextView.class, R.string.title_cancel, TitleBar.separatorMarker,
		        TextView.class, R.string.title_finish };
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		// Views looked up here are used by setupEmptyState, onDataReady and the listeners below
		// without null checks.
		contentInput = (FormEditText) findViewById(R.id.fe_content);
		positionLayout = (IconCbTouchableLayout) findViewById(R.id.ictl_show_position);
		labelsLayout = (IconTouchableLayout) findViewById(R.id.itl_select_labels);
		viewPermissionLayout = (TextTouchableLayout) findViewById(R.id.ttl_who_can_view);
		labelSelectLayout = (SingleSelectLayout) findViewById(R.id.ssl_labels);
		photoLayout = (FlexiblePictureLayout) findViewById(R.id.gl_photo_container);
	}

	@Override
	protected void setupEmptyState() {
		super.setupEmptyState();
		contentInput.setHint(R.string.moment_create_hint);
		// Copies any existing filters and appends a LengthFilter at the end, so filters already
		// set on the field stay in effect. With two existing filters the new array has three
		// slots, and index 2 gets the 5000-character limit.
		InputFilter[] filters = contentInput.getFilters();
		InputFilter[] expandedFilters = new InputFilter[(filters != null ? filters.length + 1 : 1)];
		if (filters != null) {
			for (int index = 0; index < filters.length; index++) {
				expandedFilters[index] = filters[index];
			}
		}
		// 输入展示边界
		expandedFilters[expandedFilters.length - 1] = new InputFilter.LengthFilter(5000);
		contentInput.setFilters(expandedFilters);
		labelsLayout.setValueTextColor(Color.BLACK);
		labelsLayout.setValueGravity(Gravity.LEFT);
		labelsLayout.refresh();
		positionLayout.setValueSingleLine(true);
		positionLayout.setValueTextColor(Color.BLACK);
		positionLayout.setValueGravity(Gravity.LEFT);
		positionLayout.refresh();
		positionLayout.setExtraIconCheckChangedListener(this);
		viewPermissionLayout.setOnClickListener(this);
		// The initial text matches allMembers starting as true.
		viewPermissionLayout.setValue(R.string.all_member);
		viewPermissionLayout.setFocusableInTouchMode(true);
		viewPermissionLayout.setValueGravity(Gravity.RIGHT);
		// Same limit of nine as getMaxPictureCount.
		photoLayout.setMaxCount(9);
		labelSelectLayout.setOnSelectChangedListener(this);
		// The selector is created here, so labelSelector is null until setupEmptyState has run.
		labelSelector = new CustomizedViewSingleSelector(this, labelSelectLayout);
		viewPermissionLayout.setFocusable(true);
		viewPermissionLayout.setFocusableInTouchMode(true);
		// Focus is requested first, and returning false lets the click listener still receive the
		// event.
		viewPermissionLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				viewPermissionLayout.requestFocusFromTouch();
				return false;
			}
		});
		// 活动分类条目左上角加上活动标识
		labelItemDecorator = new CustomizedViewSingleSelector.ItemViewDecorator() {

			@Override
			public void decorate(RelativeLayout layout) {
				ImageView labelIcon = new ImageView(MomentBaseSubmitActivity.this);
				labelIcon.setImageResource(R.drawable.moment__activity_label);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				layout.addView(labelIcon, params);
			}
		};
	}

	/**
	 * Built in setupEmptyState and applied only to activity categories, both when restoring and
	 * when loading from the service.
	 */
	private CustomizedViewSingleSelector.ItemViewDecorator labelItemDecorator;

	@Override
	protected void onDataReady() {
		super.onDataReady();
		// A restored screen rebuilds the selector without network calls: activity categories from
		// savedCategories come first with their icon, then the normal categories, then the saved
		// selection is re-applied.
		if (isRestored()) {
			for (MomentCategory category : savedCategories) {
				labelSelector.add(category, labelItemDecorator);
			}
			for (MomentCategory category : categories) {
				labelSelector.add(category);
			}
			labelSelector.refreshSelectedState();
			labelsLayout.setTitleSelected(labelSelector.getSelectedValue() == null ? false : true);
			viewPermissionLayout.setValue(joinGroupNames(selectedGroups));
			// The pre-title is highlighted only when specific groups, not all members, are chosen.
			viewPermissionLayout.setPreTitleSelected(allMembers ? false : true);
		} else {
			// Normal categories are requested first; the activity category request starts only
			// from this callback, after the screen is confirmed still alive.
			MomentService.getNormalCategory(false, new LoadCallback() {

				@Override
				public void onStart() {
				}

				@Override
				public <T> void onResult(final ResultCallback.CallbackResult<T> normalCatResult) {
					runOnUiThread(new Runnable() {
						@SuppressWarnings("unchecked")
						public void run() {
							if (isFinishing() || isActivityDestroyed()) { // 界面已经销毁
								return;
							} else {
								// Issued before the normal list below is processed; whichever
								// result lands first, activity items end up ahead of normal ones
								// because they are inserted at index 0.
								MomentService.getActivityCategory(new ResultCallback() {
									@Override
									public <T> void onResult(final ResultCallback.CallbackResult<T> actResult) {
										runOnUiThread(new Runnable() {
											@Override
											@SuppressWarnings("unchecked")
											public void run() {
												if (isFinishing() || isActivityDestroyed()) { // 界面已经销毁
													return;
												} else {
													if (actResult.isError) {
														// 条目的获取存在问题
														new ErrorHandler().showError(
														        MomentBaseSubmitActivity.this,
														        actResult.errorCode);
													} else {
														// 条目的获取没有问题
														List<MomentCategory> activityCatList = (List<MomentCategory>) actResult.data;
														if (activityCatList != null
														        && activityCatList.size() > 0) {
															savedCategories.clear();
															savedCategories.addAll(activityCatList);
															// The selection is read by value and re-applied
															// after the insertions, since adding items at the
															// front moves every existing item.
															List<Labeled> selectedItems = labelSelector
															        .getSelectedValues();
															labelSelector.clearSelected();
															// Walking from last to first while inserting at
															// index 0 keeps the service order: for [A, B], B
															// goes in first and A then goes in front of it,
															// giving A, B.
															for (int i = activityCatList.size() - 1; i >= 0; i--) {
																MomentCategory category = activityCatList
																        .get(i);
																labelSelector.add(category,
																        labelItemDecorator, 0);
															}
															labelSelector
															        .setSelectedValue(selectedItems);
														} else {
															// A null or empty result leaves the selector
															// unchanged and is only logged.
															AppLogger
															        .log("MomentBaseSubmitActivity",
															                "activity categoryList is null");
														}
													}
												}

											}
										});
									}
								});
								if (normalCatResult.isError) {
									// 条目的获取存在问题
									new ErrorHandler().showError(MomentBaseSubmitActivity.this,
									        normalCatResult.errorCode);
								} else {
									// 条目的获取没有问题
									List<MomentCategory> catList = (List<MomentCategory>) normalCatResult.data;
									// Normal categories are appended after any items already
									// present and kept in categories for instance-state restore.
									if (catList != null && catList.size() > 0) {
										categories.clear();
										categories.addAll(catList);
										for (MomentCategory category : catList) {
											labelSelector.add(category);
										}
									} else {
										AppLogger
										        .log("MomentBaseSubmitActivity",
										                "categoryList == null or categoryList.size <= 0;  categoryList = "
										                        + catList);
									}
								}
							}
						}
					});
				}
			});
		}
	}

	@Override
	protected FlexiblePictureLayout createPictureLayout() {
		return photoLayout;
	}

	@Override
	protected int getMaxPictureCount() {
		return 9;
	}

	protected void chooseGroups() {
		ChooserParamHolder.Builder builder = new ChooserParamHolder.Builder();
		// Extension tag 9 comes back as extension_tag and is what handleTakePhotoResult checks.
		builder.withChooseMode(ChooserType.TYPE_CHOOSE_GROUP)
		        .withExtensionTag(9).withIncludeSelf(false).withActivity(this)
		        .withTitleName(getString(R.string.depart_choose)).withAllowEmpty(true);
		ChooserParamHolder chooserParamHolder = builder.build();
		// The application object is the handoff to the chooser. Its chosen groups are cleared
		// first; then either the all-members flag is set, when the only selection is the synthetic
		// group with serverId 1, or the current groups are copied in.
		MoaApplication.getInstance().getChosenGroups().clear();
		if (selectedGroups != null) {
			if (selectedGroups.size() == 1 && selectedGroups.get(0) != null
			        && selectedGroups.get(0).serverId == 1) {
				// all group
				MoaApplication.getInstance().setAllMemberChosen(true);
			} else {
				MoaApplication.getInstance().getChosenGroups().addAll(selectedGroups);
			}
		}
		// Started with startActivity, not for a result; the choice is read by
		// handleTakePhotoResult, which onNewIntent calls.
		Intent intent = new Intent(this, CommonChooseActivity.class);
		intent.putExtra("choose_param", chooserParamHolder);
		startActivity(intent);
	}

	@Override
	public void onSelectChanged(Set<Integer> selectedSet, Set<Integer> currentSelectedSet) {
		// The title highlight follows whether any label item is selected.
		if (selectedSet.size() > 0) {
			labelsLayout.setTitleSelected(true);
		} else {
			labelsLayout.setTitleSelected(false);
		}
	}

	@Override
	protected void onFormDataReady(Object token) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ttl_who_can_view:
			chooseGroups();
			break;
		default:
			super.onClick(v);
		}
	}

	@Override
	protected void onLocationResult(LocationInfo info, boolean mapSaysCool) {
		// Nothing changes unless mapSaysCool is true, so locating stays true and the locatingToken
		// check keeps failing until a usable result arrives or the box is unchecked.
		if (mapSaysCool) {
			// The stored position keeps the address without province, while the displayed value
			// uses the address without city and shows the city as the extra value.
			position = new MapPosition(info.latitude, info.longitude, info.addressWithoutProvince);
			String detailAddr = info.addressWithoutCity;
			positionLayout.setTitleSelected(true);
			positionLayout.setValueTextSize(1, 13);
			positionLayout.setValue(detailAddr);
			positionLayout.showExtraValue();
			positionLayout.setExtraValueText(info.city);
			locating = false;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking shows the locating hint and sets locating before the lookup starts, so a submit
		// in between is blocked by the locatingToken check.
		if (isChecked) {
			positionLayout.setValue(R.string.tip_locationing);
			locating = true;
			startLocation();
		} else {
			// Unchecking drops position so no location is submitted, restores the default look and
			// stops the lookup.
			locating = false;
			position = null;
			positionLayout.setTitleSelected(false);
			positionLayout.setValueTextSize(0,getResources().getDimensionPixelSize(R.dimen.public_form_ItemTextStyle_right));
			positionLayout.setValue(R.string.show_position);
			positionLayout.setExtraValueText("");
			positionLayout.hideExtraValue();
			stopLocation();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleTakePhotoResult(intent);
	}

	protected void handleTakePhotoResult(Intent intent) {
		int flag = intent.getIntExtra("has_choose_type", 0);
		int requestCode = intent.getIntExtra("extension_tag", -1);
		// Acts only when has_choose_type is 1 and extension_tag is 9, the tag set in chooseGroups;
		// any other intent is ignored.
		if (flag == 1
		        && requestCode == 9) {
			allMembers = MoaApplication.getInstance().isAllMemberChosen();
			// All members replaces the selection with one synthetic group (serverId 1, named
			// all_member). Otherwise the chosen groups replace the selection only if non-empty, so
			// an empty choice keeps the previous groups.
			if (allMembers) {
				// all member
				selectedGroups.clear();
				Group allGroup = new Group();
				allGroup.serverId = 1;
				allGroup.name = getString(R.string.all_member);
				selectedGroups.add(allGroup);
			} else {
				List<Group> gp = MoaApplication.getInstance().getChosenGroups();
				if (gp != null && gp.size() > 0) {
					selectedGroups.clear();
					selectedGroups.addAll(gp);
				}
			}
			// Shared chooser state is reset so that it does not carry into the next chooser
			// launch.
			MoaApplication.getInstance().getChosenGroups().clear();
			MoaApplication.getInstance().setAllMemberChosen(false);

			viewPermissionLayout.setValue(joinGroupNames(selectedGroups));
			viewPermissionLayout.setPreTitleSelected(allMembers ? false : true);
		}
	}

	private String joinGroupNames(List<Group> groups){
		// Null gives an empty string, and the separator string is looked up once, at the second
		// name. For example, names A, B, C give A, separator, B, separator, C, and an empty list
		// gives an empty string.
		if (groups == null) {
			return "";
		} else {
			StringBuilder sb = new StringBuilder();
			String comma = null;
			for (int i = 0; i < groups.size(); i++) {
				Group group = groups.get(i);
				if (i != 0) {
					if (comma == null) {
						comma = getString(R.string.comma);
					}
					sb.append(comma);
				}
				sb.append(group.name);
			}
			return sb.toString();
		}
	}
	@Override
	protected Integer provideLayoutId() {
		return R.layout.activity_moment_base_submit;
	}

	@Override
	protected BitmapUtils.Rules getCompressRules() {
		return new BitmapUtils.Rules(300, 300, 128);
	}
	/**
	 * Normal categories, used to rebuild the selector in onDataReady after a restore.
	 */
	@CollectionType(collectionClass = ArrayList.class, itemType = @CollectionItemType(type = Serializable.class))
	@SaveInstance
	private ArrayList<MomentCategory> categories = new ArrayList<MomentCategory>();
	/**
	 * Holds the activity categories from getActivityCategory, shown with the label icon.
	 */
	@CollectionType(collectionClass = ArrayList.class, itemType = @CollectionItemType(type = Serializable.class))
	@SaveInstance
	private ArrayList<MomentCategory> savedCategories = new ArrayList<MomentCategory>();
	/**
	 * Starts true, matching the initial all_member text.
	 */
	@SaveInstance
	private boolean allMembers = true;
}
