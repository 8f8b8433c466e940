/*
 * Runs team creation and team modification as a stack of step fragments in one container. Create
 * mode goes from a name step to an info step, gathering name, photo and members into a
 * TeamCreateRequest. It may upload the photo first, then passes the request to the group DAO, and
 * on success opens the new group's chat. Modify mode starts on an info screen, can rename through
 * a name step, and saves through the DAO. Back-stack entry names, set to fragment class names in
 * showFragment, decide which title bar shows, and the getters share teamGroup, draftGroup, mode
 * and createRequest with the fragments.
 */
package com.garsadex.pocket.roster.activity.team.create;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IM.activity.refact.MoaChatActivity;
import com.garsadex.pocket.IM.cache.MessageCacheDao;
import com.garsadex.pocket.IM.pojo.EntityConvert;
import com.garsadex.pocket.IM.pojo.MessageCache;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragment;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.net.FileServiceHolder;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.file.service.FileService;
import com.garsadex.pocket.roster.db.GroupManager;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.activity.team.ImageScaleWithSyncNewActivity;
import com.garsadex.pocket.roster.activity.team.show.ShowTeamActivity;
import com.garsadex.pocket.roster.net.TeamCreateRequest;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.ContactGroup;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.GroupType;
import com.garsadex.pocket.roster.service.GroupService;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.BitmapUtils;
import com.garsadex.pocket.utils.FragmentUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * 创建或修改团队主界面
 *
 */
public class CreateModifyTeamActivity extends BaseFragmentActivity implements
		FragmentManager.OnBackStackChangedListener {
	private View infoTitleLayout;
	private TextView titleText;
	private View nameTitleLayout;
	private ImageButton backButton;
	private TextView cancelButton, nameTitleText, finishButton;

	private View stepTitleView;

	/** 用于创建业务填写流程 */
	private TitleBar stepTitleBar;

	/**
	 * Team being modified, loaded from the local DAO by teamGroupId. It stays null in Create mode
	 * and when the lookup finds nothing.
	 */
	private Group teamGroup;
	private long teamGroupId;
	/**
	 * Decoded preview of the chosen photo. It is recycled before each replacement and again in
	 * onDestroy.
	 */
	private Bitmap teamBitmap;
	/**
	 * Both are set from the picked photo, and startCreate uploads only when both are non-empty.
	 */
	private String imagePath, imageHash;

	private FragmentManager fragmentManager;

	private TeamCreateRequest createRequest;

	/**
	 * Caller tag read from the intent. finish uses it to decide whether to apply the exit
	 * animation.
	 */
	String fromSource = null;
	/**
	 * Members chosen in the contact chooser, without the current user. As a HashSet, contacts that
	 * are equal under their equals are held once.
	 */
	private Collection<Contact> selectedContacts = new HashSet<Contact>();

	/**
	 * Working copy that the name step writes into in Modify mode before its values are copied onto
	 * teamGroup.
	 */
	private Group draftGroup = new Group();

	private TeamMode mode = TeamMode.Create;

	/** 是否正在创建 */
	private boolean creating = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_create_team);

		readIntent();
		initViews();

		fragmentManager = getSupportFragmentManager();
		// Registered before any step is pushed, so every commit, including the first, passes
		// through onBackStackChanged to set the title bars.
		fragmentManager.addOnBackStackChangedListener(this);

		// Create mode pushes the name step with extra_from 0x01, which the name fragment uses to
		// pick its step-title hint colour.
		if (mode == TeamMode.Create) {
			initCreateRequest();
			showCreateNameStep();
			Bundle createName = new Bundle();
			createName.putByte("extra_from", (byte) 0x01);
			showFragment(CreateModifyTeamName.class, createName);

		} else if (mode == TeamMode.Modify) {
			showModifyInfoTitle();
			try {
				teamGroup = GroupManager.dao.getGroup(teamGroupId);
				// A missing group only raises a toast. The info fragment is still shown, as it is
				// after the database error below.
				if (teamGroup == null) {
					showToastRes(R.string.team_dismissed);
				}

				showFragment(ModifyTeamInfo.class, null);
			} catch (SQLException e) {
				e.printStackTrace();
				showToastRes(R.string.error_code_sql);
				showFragment(ModifyTeamInfo.class, null);
			}

		}
	}

	/**
	 * 读取 intent
	 */
	private void readIntent() {
		Intent it = this.getIntent();
		if (it == null) {
			return;
		}
		// valueOf needs the exact constant name, Create or Modify, and any other non-null value
		// throws IllegalArgumentException. A missing extra keeps the default Create.
		String createModifyExtra = it.getStringExtra("extra_create_or_modify");
		if (createModifyExtra != null) {
			mode = TeamMode.valueOf(createModifyExtra);
		}

		if (mode == TeamMode.Modify) {
			// Defaults to 0 when the extra is absent.
			teamGroupId = it.getLongExtra("extra_team_group_id", 0);
		}

		fromSource = it.getStringExtra("extra_from");

	}

	private void initViews() {
		infoTitleLayout = findViewById(R.id.update_info_title_ll);
		nameTitleLayout = findViewById(R.id.update_name_title_rl);
		stepTitleView = findViewById(R.id.stepTitleView);

		TitleBar infoTitleBar = TitleBar.createTitleInContainer(this,
				R.id.update_info_title_ll, R.string.modify_info, null,
				ImageButton.class, Integer.valueOf(R.drawable.new_back_btn));
		backButton = (ImageButton) infoTitleBar.getLeftView(0);
		titleText = (TextView) infoTitleBar.getCenterTitleView();

		TitleBar nameTitleBar = TitleBar.createTitleInContainer(this,
				R.id.update_name_title_rl, R.string.team_name, null,
				TextView.class, Integer.valueOf(R.string.cancel),
				TitleBar.separatorMarker, TextView.class,
				Integer.valueOf(R.string.finish));
		cancelButton = (TextView) nameTitleBar.getLeftView(0);
		nameTitleText = (TextView) nameTitleBar.getCenterTitleView();
		finishButton = (TextView) nameTitleBar.getRightItem(0);

		nameTitleText.setText(R.string.team_name);
		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveTeamName();
			}
		});

		// The left item goes back one step, or closes the screen when only one step is stacked.
		// The right item forwards to nextClickListener, whose action depends on the visible step.
		stepTitleBar = TitleBar.createTitleWithCenter(this, true,
				2, R.id.stepTitleView, 0,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.view_title_left: {
							// 取消按钮返回上一步
							if (getSupportFragmentManager()
									.getBackStackEntryCount() > 1) {
								getSupportFragmentManager().popBackStack();
							} else {
								finish(); // 如果只有一步时,退出该界面.
							}
							break;
						}
						case R.id.view_title_right: {
							// 按钮按下
							nextClickListener.onClick(v);

							break;
						}
						default:
							break;
						}
					}
				}, TextView.class, Integer.valueOf(R.string.cancel),
				TitleBar.separatorMarker, TextView.class,
				Integer.valueOf(R.string.next_step));

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CreateModifyTeamActivity.this.finish();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This bar is shown only for the Modify rename step, so popping returns to the
				// info screen beneath it.
				fragmentManager.popBackStack();
			}
		});
	}

	/** 填写界面的下一步点击监听 */
	private View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// With at least one step stacked, the fragment in the container decides the action:
			// the create name step advances to info, the modify name step saves the rename, and
			// the info step starts creation.
			if (CreateModifyTeamActivity.this.fragmentManager
					.getBackStackEntryCount() > 0) {

				if (isCreateNameStep()) {

					CreateModifyTeamName createTeamName = (CreateModifyTeamName) CreateModifyTeamActivity.this.fragmentManager
							.findFragmentById(R.id.fragment_container);

					// An invalid name keeps the user on this step. Validity is decided by
					// TeamNameHelper.checkName inside the fragment.
					if (createTeamName.isNameValid()) {
						createTeamName.applyNameToGroup();
						// 创建 infofragment
						Bundle createInfo = new Bundle();

						showFragment(CreateTeamInfo.class, createInfo);
					}
				} else if (isModifyNameStep()) {

					CreateModifyTeamName modifyTeamName = (CreateModifyTeamName) CreateModifyTeamActivity.this.fragmentManager
							.findFragmentById(R.id.fragment_container);

					if (modifyTeamName.isNameValid()) {

						modifyTeamName.applyNameToGroup();
						// Name and thumbnail are copied from the draft the fragment has just
						// filled. With no loaded team, nothing is saved.
						if (CreateModifyTeamActivity.this.teamGroup != null) {
							CreateModifyTeamActivity.this.teamGroup.name = CreateModifyTeamActivity.this.draftGroup.name;
							CreateModifyTeamActivity.this.teamGroup.thumbLabel = CreateModifyTeamActivity.this.draftGroup.thumbLabel;

							final TeamNameHelper helper = new TeamNameHelper(
									CreateModifyTeamActivity.this);
							helper.saveTeam(imagePath, teamGroup);
						}
					}

				} else if (isInfoStep()) {
					CreateTeamInfo createTeamInfo = (CreateTeamInfo) CreateModifyTeamActivity.this.fragmentManager
							.findFragmentById(R.id.fragment_container);

					// Input is written into the shared request before startCreate reads it.
					createTeamInfo.saveInput(); // 保存数据

					startCreate();
				}

			} else { // 按下了第一步的下一步.

				// Reached only with an empty back stack, where the first step for the current mode
				// is pushed.
				if (mode == TeamMode.Create) {
					showFragment(CreateModifyTeamName.class, null);
				} else if (mode == TeamMode.Modify) {
					showFragment(ModifyTeamInfo.class, null);
				}
			}
		}
	};

	/**
	 * 初始化创建请求, 当前用户作为群主和成员
	 */
	private void initCreateRequest() {
		// Sets the current user as owner and, when their contact is known, as the first member id.
		// onNewIntent rebuilds the list in the same order.
		createRequest = new TeamCreateRequest();
		createRequest.group = new Group();
		createRequest.memberIds = new ArrayList<Long>();
		createRequest.group.type = GroupType.CUSTOMER;
		createRequest.group.groupOwnId = MoaApplication.getInstance().getCurrentUserId();
		Contact contact = MoaApplication.getInstance().getCurrentContact();
		if (contact != null) {
			createRequest.memberIds.add(contact.serverId);
		}
	}

	/**
	 * 提交创建流程
	 */
	private void submitCreateGroup() {

		List<ContactGroup> mGroups = new ArrayList<ContactGroup>();

		// Null ids are skipped, so memberCount counts only real ids. For example, memberIds [5,
		// null, 9] gives two relations and memberCount 2.
		for (Long cid : createRequest.memberIds) {
			if (cid == null) {
				continue;
			}
			ContactGroup groupRelation = new ContactGroup();
			groupRelation.contactServerId = cid;
			mGroups.add(groupRelation);
		}

		createRequest.group.memberCount = mGroups.size();

		GroupManager.dao.createGroup(createRequest.group, mGroups, new ResultCallback() {

			@Override
			public <T> void onResult(ResultCallback.CallbackResult<T> result) {
				// A result that arrives while the screen is closing is dropped before any UI work.
				if (isFinishing() || CreateModifyTeamActivity.this.isActivityDestroyed()) {
					return;
				}

				// Cleared before the result is inspected, so startCreate can run again after a
				// failure.
				CreateModifyTeamActivity.this.creating = false;

				if (result == null) {
					return;
				}

				if (result.isError) {
					dismissLoadingDialog();
					showToast(getFormattedLabel(result.errorCode));
				} else {
					// The new group's server id comes back in data. A null is treated as 0 and
					// goes to the logging branch.
					long serverId = result.data == null ? 0 : (Long) result.data;
					if (serverId > 0) {
						// Rereads the stored group by server id so the chat screen receives the
						// saved record.
						Group group = new GroupService().getGroup(serverId);
						Intent intent = new Intent(CreateModifyTeamActivity.this, MoaChatActivity.class);
						intent.putExtra("type", "group");
						intent.putExtra("entity", group);
						startActivity(intent);
						dismissLoadingDialog(); // 开启聊天界面前, 取消掉进度条
						finish();
						// The message cache entry is written after finish, and only for a group
						// with at least one member. The latest sender and content are cleared so
						// the cached conversation starts with no last message.
						if (group == null || group.memberCount < 1) {
							return;
						}
						EntityConvert entityConvert = new EntityConvert();
						MessageCache mCache = entityConvert.groupToMessageCache(group);
						mCache.latestMessageFromName = null;
						mCache.latestContent = null;
						try {
							MessageCacheDao.instance.saveOrUpdateCache(mCache);
						} catch (SQLException mE) {
							mE.printStackTrace();
							AppLogger.error("CreateModifyTeamActivity", mE);
						}
					} else {
						dismissLoadingDialog();
						AppLogger.error("CreateModifyTeamActivity", "group server id <= 0");
					}
				}
			}
		});

	}

	/**
	 * Title state for the info step: step index 1, with the left item labelled previous step and
	 * the right item labelled finish.
	 */
	private void showCreateInfoStep() {
		stepTitleView.setVisibility(View.VISIBLE);
		infoTitleLayout.setVisibility(View.GONE);
		nameTitleLayout.setVisibility(View.GONE);

		stepTitleBar.setCenterTextResource(R.string.input_team_data);
		stepTitleBar.setRightTextResource(0, R.string.finish);
		stepTitleBar.setLeftTextResource(0, R.string.pre_step);

		stepTitleView.setVisibility(View.VISIBLE);
		stepTitleBar.setCurrentStep(1);
	}

	/**
	 * The Modify rename step uses the separate cancel/finish bar instead of the step bar.
	 */
	private void showModifyNameTitle() {

		stepTitleView.setVisibility(View.GONE);
		infoTitleLayout.setVisibility(View.GONE);
		nameTitleLayout.setVisibility(View.VISIBLE);

	}

	/**
	 * Title state for the name step: step index 0, with cancel and next step.
	 */
	private void showCreateNameStep() {

		stepTitleView.setVisibility(View.VISIBLE);
		infoTitleLayout.setVisibility(View.GONE);
		nameTitleLayout.setVisibility(View.GONE);

		stepTitleBar.setCenterTextResource(R.string.input_team_name);
		stepTitleBar.setRightTextResource(0, R.string.next_step);
		stepTitleBar.setLeftTextResource(0, R.string.cancel);

		stepTitleView.setVisibility(View.VISIBLE);
		stepTitleBar.setCurrentStep(0);

	}

	private void showModifyInfoTitle() {
		infoTitleLayout.setVisibility(View.VISIBLE);
		nameTitleLayout.setVisibility(View.GONE);
		stepTitleView.setVisibility(View.GONE);
	}

	@Override
	public void onBackStackChanged() {

		// Entry names are the fragment simple names given in showFragment, so the top entry
		// identifies the visible step. An empty stack, a null name or an unknown name leaves the
		// titles unchanged.
		int count = fragmentManager.getBackStackEntryCount();
		if (count > 0) {
			String entryName = getSupportFragmentManager()
					.getBackStackEntryAt(count - 1).getName();
			if (entryName != null
					&& entryName.equals(CreateModifyTeamName.class
							.getSimpleName())) {

				if (mode == TeamMode.Modify) {
					showModifyNameTitle();
				} else {
					showCreateNameStep();
				}

			} else if (entryName != null
					&& entryName.equals(CreateTeamInfo.class.getSimpleName())) {
				showCreateInfoStep();

			} else if (entryName != null
					&& entryName.equals(ModifyTeamInfo.class.getSimpleName())) {
				showModifyInfoTitle();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The first step is never popped, so the container is never left empty. With a single
		// entry, the screen closes instead.
		if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
			getSupportFragmentManager().popBackStack();

		} else {
			finish();
		}
	}

	/**
	 * 显示indexFragment
	 * 
	 * @param indexFragment
	 * @param data
	 */
	public void showFragment(Class<?> indexFragment, Bundle data) {
		Object newFragObj;
		try {
			// newInstance needs a public no-argument constructor. A class that is not a
			// BaseTeamFragment is created but never shown, and construction errors are only
			// printed.
			newFragObj = indexFragment.newInstance();
			if (newFragObj instanceof BaseTeamFragment) {

				BaseFragment newFragment = (BaseFragment) newFragObj;
				if (data != null) {
					newFragment.setArguments(data);
				}

				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.replace(R.id.fragment_container, newFragment);
				// The simple class name is the entry name that onBackStackChanged matches on.
				ft.addToBackStack(indexFragment.getSimpleName());
				FragmentUtils.commit(ft);
			}

		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		List<Contact> selectedStaffs = new ArrayList<Contact>();
		// The chooser signals success with has_choose_type 1 and leaves its picks in the
		// application-wide contact selection, which is emptied once read.
		if (intent != null && intent.getIntExtra("has_choose_type", -1) == 1) {
			List<Contact> mContacts = MoaApplication.getInstance().getContactSelection().getSelectedContacts();
			if (mContacts != null) {
				selectedStaffs.addAll(mContacts);
			}
			MoaApplication.getInstance().getContactSelection().clear();
		} else {
			AppLogger.error("CreateModifyTeamActivity", "select team member failure");
			return;
		}
		Fragment holderP = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// Picks apply only while the info step is visible. memberIds is then rebuilt with the
		// current user first, followed by each selected contact's server id.
		if (holderP instanceof CreateTeamInfo) {
			CreateTeamInfo fragement = (CreateTeamInfo) holderP;
			this.selectedContacts.clear();
			this.selectedContacts.addAll(selectedStaffs);
			fragement.setMemberCount(selectedContacts.size());
			this.createRequest.memberIds.clear();
			Contact contact = MoaApplication.getInstance().getCurrentContact();
			if (contact != null) {
				createRequest.memberIds.add(contact.serverId);
			}
			createRequest.memberIds.addAll(getSelectedContactIds());
		}
	}

	/**
	 * 开始创建群
	 */
	private void startCreate() {

		// Blocks repeated taps while an upload or create call runs. The flag is cleared in the
		// create callback, or after an upload error with code 2.
		if (creating) {
			return;
		}
		creating = true;

		showLoading(R.string.creating_team);

		// When both path and hash are set, the photo is uploaded first, and submission follows
		// only on a non-error result with errorCode 1. Without a photo, the group is submitted at
		// once.
		if (!TextUtils.isEmpty(imagePath) && !TextUtils.isEmpty(imageHash)) {

			FileService.uploadFile(imagePath, imageHash, null, null,
					new ResultCallback() {
						@Override
						public <T> void onResult(ResultCallback.CallbackResult<T> result) {

							if (result.isError) {
								if (result.errorCode == 2) {
									dismissLoadingDialog();
									showToastRes(R.string.upload_avator_fail);
									creating = false;
								}
							} else if (result.errorCode == 1) {
								submitCreateGroup();
							}
						}
					});

		} else {
			submitCreateGroup();
		}

	}

	private void onPhotoPicked(int requestCode, int resultCode, Intent data) {
		// The scale screen returns here under request code 5, with the image path in bitmappath.
		// The path must name an existing file.
		if (resultCode != RESULT_OK) {
			AppLogger.error("CreateModifyTeamActivity", "select team photo failure");
			return;
		}

		Fragment holderP = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (holderP instanceof CreateTeamInfo) {
			CreateTeamInfo fragment = (CreateTeamInfo) holderP;
			if (data != null) {
				imagePath = data.getStringExtra("bitmappath");

				if (TextUtils.isEmpty(imagePath)
						|| !new File(imagePath).exists()) {
					showToastRes(R.string.error_image_fail);
					return;
				}

				// The previous preview is recycled before the new file is decoded, so only one
				// team bitmap is held at a time.
				if (teamBitmap != null && !teamBitmap.isRecycled()) {
					teamBitmap.recycle();
					teamBitmap = null;
				}

				teamBitmap = BitmapUtils.decodeFile(imagePath);
				fragment.setTeamImage(teamBitmap);
				// The file hash is the upload key and, together with the path, is serialised into
				// thumbLabel. In Create mode the label goes into the request group.
				imageHash = FileServiceHolder.getInstance().getFileManager()
						.getFileHash(imagePath);
				ImJsonParser.ImPictureOrFile imageFile = new ImJsonParser.ImPictureOrFile();
				imageFile.setProperty(imagePath);
				imageFile.setFileKey(imageHash);
				createRequest.group.thumbLabel = imageFile.toString();
			}
		} else if (holderP instanceof ModifyTeamInfo) {
			ModifyTeamInfo fragment = (ModifyTeamInfo) holderP;
			if (data != null) {
				imagePath = data.getStringExtra("bitmappath");

				if (TextUtils.isEmpty(imagePath)
						|| !new File(imagePath).exists()) {
					showToastRes(R.string.error_image_fail);
					return;
				}

				if (teamBitmap != null && !teamBitmap.isRecycled()) {
					teamBitmap.recycle();
					teamBitmap = null;
				}

				teamBitmap = BitmapUtils.decodeFile(imagePath);
				fragment.setTeamImage(teamBitmap);
				imageHash = FileServiceHolder.getInstance().getFileManager()
						.getFileHash(imagePath);

				ImJsonParser.ImPictureOrFile imageFile = new ImJsonParser.ImPictureOrFile();
				imageFile.setProperty(imagePath);
				imageFile.setFileKey(imageHash);
				String thumbLabel = imageFile.toString();
				// In Modify mode the same label is written to both the draft and the loaded team.
				draftGroup.thumbLabel = thumbLabel;
				teamGroup.thumbLabel = thumbLabel;
			}
		}
	}

	/**
	 * 图片返回后打开缩放界面
	 *
	 * @param resultCode
	 * @param data
	 */
	private void onScaleResult(int requestCode, int resultCode, Intent data) {
		// After a camera capture in Modify mode, a non-empty photoPath opens the scale screen. Its
		// result comes back under request code 5 and reaches onPhotoPicked.
		if (resultCode == RESULT_OK && resultEnabled) {
			if (!isTextEmpty(photoPath)) {
				Intent intent = new Intent(this, ImageScaleWithSyncNewActivity.class);
				intent.putExtra("extra_team_group_id", teamGroup.getServerId());
				intent.putExtra("bitmappath", photoPath);
				startActivityForResult(intent, 5);
			} else {
				System.gc();
				showToastRes(R.string.cameraerror);
				dismissProgressDialog();
			}
		}
	}

	/**
	 * 从相册选取图片成功后，邦定图片
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	private void onCropResult(int requestCode, int resultCode, Intent data) {
		// Gallery picks go through handleGalleryPick with an intent already filled for the scale
		// screen.
		Intent intent = new Intent(this, ImageScaleWithSyncNewActivity.class);
		if (resultEnabled) {
			intent.putExtra("extra_team_group_id", teamGroup.getServerId());
			intent.putExtra("bitmappath", photoPath);
			handleGalleryPick(intent, data);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Codes 3 and 4 are handled here only in Modify mode. In Create mode they, like every
		// other code, go to the superclass.
		if (requestCode == 5) {
			onPhotoPicked(requestCode, resultCode, data);
		} else if (requestCode == 3 && mode == TeamMode.Modify) {
			onScaleResult(requestCode, resultCode, data);
		} else if (requestCode == 4 && mode == TeamMode.Modify) {
			onCropResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Maps selectedContacts to server ids in the set's iteration order.
	 */
	List<Long> getSelectedContactIds() {
		List<Long> selectedContactIds = new ArrayList<Long>();
		for (Contact contact : selectedContacts) {
			selectedContactIds.add(contact.getServerId());
		}
		return selectedContactIds;
	}

	public void openMemberChooser() {
		ChooserParamHolder.Builder phBuilder = new ChooserParamHolder.Builder();
		phBuilder.withChooseMode(ChooserType.TYPE_CHOOSE_PERSON_NORMAL).withTitleName(getResources().getString(R.string.choose_group_member))
				.withExtensionTag(0).withSingleChoice(false).withIncludeSelf(false).withShowHeader(true).withActivity(this);
		// Allows up to 499 picks with withIncludeSelf(false). The current user is added to
		// memberIds separately in onNewIntent.
		phBuilder.withMaxCount(499);

		MoaApplication.getInstance().getContactSelection().clear();

		if (selectedContacts != null) {
			// The current picks seed the shared selection before the chooser starts. The chooser's
			// result comes back through onNewIntent.
			MoaApplication.getInstance().getContactSelection().setSelectedContacts(new ArrayList<Contact>(selectedContacts));
		} else {
			MoaApplication.getInstance().getContactSelection().setSelectedContacts(new ArrayList<Contact>());
		}

		Intent intent = new Intent(this, CommonChooseActivity.class);
		intent.putExtra("choose_param", phBuilder.build());
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (teamBitmap != null && !teamBitmap.isRecycled()) {
			teamBitmap.recycle();
			teamBitmap = null;
		}

		// Empties the shared selection so these picks are not carried into a later chooser use.
		MoaApplication.getInstance().getContactSelection().clear();
	}

	/**
	 * 创建或修改模式
	 * 
	 * @return
	 */
	public TeamMode getMode() {
		return mode;
	}

	public Group getTeamGroup() {
		return teamGroup;
	}

	public Group getDraftGroup() {
		return draftGroup;
	}

	/**
	 * 获取请求
	 * 
	 * @return
	 */
	public TeamCreateRequest getCreateRequest() {
		return createRequest;
	}

	private boolean isModifyNameStep() {
		Fragment holderP = fragmentManager
				.findFragmentById(R.id.fragment_container);
		if (mode == TeamMode.Modify && holderP instanceof CreateModifyTeamName) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isCreateNameStep() {
		Fragment holderP = fragmentManager
				.findFragmentById(R.id.fragment_container);
		if (mode == TeamMode.Create && holderP instanceof CreateModifyTeamName) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isInfoStep() {
		Fragment holderP = fragmentManager
				.findFragmentById(R.id.fragment_container);
		if (holderP instanceof CreateTeamInfo) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 保存团队名字
	 */
	private void saveTeamName() {
		// A rename from the cancel/finish bar needs a loaded team and a valid name in the visible
		// name fragment.
		if (teamGroup == null) {
			return;
		} else {
			BaseTeamFragment frag = getCurrentTeamFragment();
			if (frag instanceof CreateModifyTeamName) {
				CreateModifyTeamName nameFrag = (CreateModifyTeamName) frag;
				if (nameFrag.isNameValid()) {
					nameFrag.applyNameToGroup();
					teamGroup.name = draftGroup.name;
					try {
						showLoading(R.string.updating_team_status);

						GroupManager.dao.updateGroup(teamGroup, new ResultCallback() {

							@Override
							public <T> void onResult(ResultCallback.CallbackResult<T> result) {

								if (isFinishing() || CreateModifyTeamActivity.this.isActivityDestroyed()) {
									return;
								}

								if (result == null) {
									dismissLoadingDialog();
									return;
								}

								if (result.isError) {
									dismissLoadingDialog();
									showToastRes(R.string.sign_modify_fail);

								} else {
									int rowCount = result.data == null ? -1
											: (Integer) result.data;

									// data carries the updated row count. Exactly 1 returns to the
									// info screen, a null result (-1) is logged, and any other
									// count only dismisses the dialog.
									if (rowCount == -1) {
										AppLogger.error("CreateModifyTeamActivity", "update local group failure");
									} else if (rowCount == 1) {
										fragmentManager.popBackStack();
									}
									dismissLoadingDialog();
								}
							}
						});

					} catch (SQLException e) {
						e.printStackTrace();
					}

				}
			}
		}
	}

	/**
	 * Throws when the container holds anything other than a team step fragment.
	 */
	private BaseTeamFragment getCurrentTeamFragment() {
		Fragment holderP = fragmentManager.findFragmentById(R.id.fragment_container);
		if (holderP instanceof BaseTeamFragment) {
			return (BaseTeamFragment) holderP;
		} else {
			throw new RuntimeException("BaseTeamFragment is only be added to CreateTeamActivity");
		}
	}

	/**
	 * 区分创建还是修改模式
	 */
	public enum TeamMode {
		Create, Modify
	};

	@Override
	public void finish() {
		super.finish();
		// The exit animation runs after super.finish, only for callers tagged ShowTeamActivity.TAG
		// or MoaFragmentTabActivity.
		if (!TextUtils.isEmpty(fromSource) &&
				(fromSource.equals(ShowTeamActivity.TAG) ||
						fromSource.equals("MoaFragmentTabActivity"))) {
			AndroidUtils.applyExitAnimation(this);
		}
	}
}
