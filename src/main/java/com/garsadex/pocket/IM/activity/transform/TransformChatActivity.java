/*
 * Lets the user pick the chat that messages from the "message" intent extra are forwarded to.
 * Loader 0 fetches recent chats, and onLoadFinished filters and sorts them into RecentChatAdapter.
 * Tapping a row reads its contact or group from the row's ChatViewHolder, while a new target can
 * also arrive from CommonChooseActivity through onNewIntent or onActivityResult. Each path fills
 * selectedContact or selectedGroup and calls showConfirmDialog. Confirming runs transformToChat,
 * which opens MoaChatActivity with the messages and finishes this screen.
 */
package com.garsadex.pocket.IM.activity.transform;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImListVO;
import com.garsadex.pocket.IM.activity.comparator.ImListComparator;
import com.garsadex.pocket.IM.activity.message.MessageTaskLoader;
import com.garsadex.pocket.IM.activity.refact.MoaChatActivity;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.constants.SpecialIds;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.ui.common.DialogHelper;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.common.ActivityHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class TransformChatActivity extends BaseFragmentActivity implements LoaderManager.LoaderCallbacks<Object>,
		View.OnClickListener, AdapterView.OnItemClickListener {
	
	static final String TAG = TransformChatActivity.class.getName();
	private TextView createChatButton;
	private ListView recentList;
	private TextView sectionTitle;
	private RecentChatAdapter adapter;
	private List<IMBaseChatMessage> transformMessages;
	/**
	 * This list keeps growing across loader deliveries and is never cleared; the contains check in
	 * onLoadFinished keeps the same chat from being added twice.
	 */
	private List<ImListVO> recentItems = new ArrayList<ImListVO>();
	private Gson gson = new Gson();

	private Contact selectedContact;
	private Group selectedGroup;

	/**
	 * Both loaders are paused in onPause and resumed in onResume, following the activity's
	 * visibility.
	 */
	private ImageLoader groupAvatarLoader;
	private ImageLoader contactAvatarLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_im_chat_transform);
		ActivityHelper.onActivityCreate(this);
		// 设置标题栏
		initTitleBar();

		createChatButton = (TextView) findViewById(R.id.create_new_chat);
		recentList = (ListView) findViewById(R.id.recently_chat);
		sectionTitle = (TextView) findViewById(R.id.txt_sections);
		sectionTitle.setText(R.string.recently_chat);

		recentList.setOnItemClickListener(this);
		createChatButton.setOnClickListener(this);

		// 加载数据
		loadMessages();
		// The image loaders must exist before initLoader, because rows drawn after onLoadFinished
		// use both of them, and onResume and onPause call them without null checks.
		initImageLoaders();
		initLoader();

	}

	public void initTitleBar() {
		TitleBar.createTitleWithListener(this, R.string.share_to_title, this, TextView.class, R.string.cancel);
	}

	@Override
	public void finish() {
		super.finish();
		ActivityHelper.onActivityFinish(this);
	}

	private void loadMessages() {
		// Expects the extra to be present and each message to have at least one content, since the
		// first content's type becomes the message's type.
		transformMessages = getIntent().getParcelableArrayListExtra("message");
		for (IMBaseChatMessage message : transformMessages) {
			// 取第一个Content中的ContentType
			message.setContentType(message.contents.get(0).contentType);
		}
	}

	private void removeDiscussionGroups(List<ImListVO> recentItems) {
		// Removal goes through the iterator, so the list can shrink during the loop without a
		// ConcurrentModificationException.
		ListIterator<ImListVO> it = recentItems.listIterator();
		while (it.hasNext()) {
			ImListVO chatItem = it.next();
			if (chatItem.imType == ImListVO.ImType.DISCUSSGROUP) {
				it.remove();
			}
		}
	}

	private void initLoader() {
		// 获取最近联系人
		getSupportLoaderManager().initLoader(0, null, this);
	}

	private void initImageLoaders() {
		// 群logo
		ImageLoaderBuilder builder = new ImageLoaderBuilder(this);
		// Only the group loader is bound to this activity; the contact loader is built without
		// binding.
		builder.bindActivity(this);
		groupAvatarLoader = builder.build();
		// contact logo
		contactAvatarLoader = new ImageLoaderBuilder(this).build();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 更新选择的结果
		handleChooseResult(intent);
	}

	public void handleChooseResult(Intent data) {
		// Intents without has_choose_type equal to 1 are ignored, so a plain relaunch of this
		// activity changes nothing here.
		if (data.getIntExtra("has_choose_type", 0) != 1) {
			return;
		}
		String type = data.getStringExtra("type");
		// Choosing one kind clears the other, so showConfirmDialog and transformToChat see only
		// the new target.
		if ("group".equals(type)) {
			selectedContact = null;
			selectedGroup = data.getParcelableExtra("entity");
			showConfirmDialog();
		} else if ("contact".equals(type)) {
			selectedGroup = null;
			selectedContact = data.getParcelableExtra("entity");
			showConfirmDialog();
		} else {
			AppLogger.log(TAG, "illegal argument type when execute onActivityResult");
			return;
		}
	}

	@Override
	public void onClick(View widget) {
		switch (widget.getId()) {
		case R.id.view_title_left:
			finish();
			break;
		case R.id.create_new_chat:
			// 创建新聊天.打开选择器
			openChooser();
			break;
		}

	}

	private void openChooser() {
		// The app-wide contact and group selections are cleared, so choices from an earlier
		// chooser session do not carry into this one.
		MoaApplication.getInstance().getContactSelection().clear();
		MoaApplication.getInstance().getChosenGroups().clear();

		ChooserParamHolder.Builder builder = new ChooserParamHolder.Builder();
		builder.withChooseMode(ChooserType.TYPE_CHOOSE_PERSON_CHAT)
		.withActivity(this)
		.withExtensionTag(8);

		Intent intent = new Intent(this, CommonChooseActivity.class);
		ChooserParamHolder params = builder.build();
		// The chooser is started without asking for a result; a choice that comes back as a new
		// intent is handled in handleChooseResult.
		params.setForward(true);
		intent.putExtra("choose_param", params);
		this.startActivity(intent);
	}

	/**
	 * 选择捕获结果处理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 0 with RESULT_OK and data is read. The branches match
		// handleChooseResult, but there is no has_choose_type check.
		if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
			String type = data.getStringExtra("type");
			Log.i(TAG, "onactivityresult:" + requestCode + " result:" + resultCode);
			if ("group".equals(type)) {
				selectedContact = null;
				selectedGroup = data.getParcelableExtra("entity");
				showConfirmDialog();
			} else if ("contact".equals(type)) {
				selectedGroup = null;
				selectedContact = data.getParcelableExtra("entity");
				showConfirmDialog();
			} else {
				AppLogger.log(TAG, "illegal argument type when execute onActivityResult");
				return;
			}
		}

	}

	private void showConfirmDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_confirm_transform, null);
		ImageView logo = (ImageView) view.findViewById(R.id.transform_chat_logo);
		TextView name = (TextView) view.findViewById(R.id.transform_chat_name);
		String targetName = null;
		// 显示选中目标的头像
		if (selectedContact != null) {
			Contact contact = selectedContact;
			// 加载头像
			targetName = contact.getName();
			PictureInfo info = PictureInfo.newContactSmall(contact.getThumbLabel());
			contactAvatarLoader.loadImage(info, contact.name, logo);
		} else if (selectedGroup != null) {
			selectedGroup.getServerId();
			PictureInfo info = PictureInfo.newGroupSmall(selectedGroup.getThumbLabel());
			groupAvatarLoader.loadImage(info, logo);
			targetName = selectedGroup.getName();
		} else {
			return;
		}
		name.setText(targetName);
		// 显示dialog
		DialogHelper.showCustomDialog(this, getString(R.string.confirm_transform_to), view, getString(R.string.cancel),
				getString(R.string.ok), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Cancel clears the app-wide contact selection and both targets, so the
						// next pick starts empty.
						MoaApplication.getInstance().getContactSelection().clear();
						selectedContact = null;
						selectedGroup = null;
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						transformToChat();
					}
				});

	}

	protected void onResume() {
		super.onResume();
		contactAvatarLoader.setPauseWork(false);
		groupAvatarLoader.setPauseWork(false);
	};

	@Override
	protected void onPause() {
		super.onPause();
		contactAvatarLoader.setPauseWork(true);
		groupAvatarLoader.setPauseWork(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getView stores the holder as the row's tag, and since RecentChatAdapter.getItem returns
		// null, the holder is the only source of the row's target. For an IM_GROUP row, the
		// contact from the item may be null, in which case showConfirmDialog falls back to the
		// group.
		selectedContact = ((ChatViewHolder) view.getTag()).contact;
		selectedGroup = ((ChatViewHolder) view.getTag()).group;
		showConfirmDialog();
	}

	private void transformToChat() {
		// With no messages to forward, a toast is shown and the screen stays open.
		if (transformMessages == null || transformMessages.size() <= 0) {
			AppLogger.log(TAG, "transform target message no exist");
			Toast.makeText(this, R.string.error_transform_tip1, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent localIntent = new Intent(this, MoaChatActivity.class);
		// CLEAR_TOP removes activities above an existing MoaChatActivity in the task, and finish
		// then takes this picker off the back stack.
		localIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (selectedContact != null) {
			localIntent.putExtra("type", "contact");
			localIntent.putExtra("entity", selectedContact);
			// The cast holds because the list was read with getParcelableArrayListExtra, which
			// returns an ArrayList.
			localIntent.putParcelableArrayListExtra("transform_messages", (ArrayList<? extends Parcelable>) transformMessages);
			localIntent.putExtra("transform", true);
			startActivity(localIntent);
			finish();
		} else if (selectedGroup != null) {
			localIntent.putExtra("type", "group");
			localIntent.putExtra("entity", selectedGroup);
			localIntent.putParcelableArrayListExtra("transform_messages", (ArrayList<? extends Parcelable>) transformMessages);
			localIntent.putExtra("transform", true);
			startActivity(localIntent);
			finish();

		} else {
			AppLogger.log(TAG, "not specified target contact or target group on execute onItemClick");
		}
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		Loader<Object> loader = null;
		switch (id) {
		// Only id 0 is used here; any other id returns null.
		case 0:
			// 加载最近分享联系人
			loader = new MessageTaskLoader(this, 1);
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		// 最近联系人
		if (data instanceof List) {
			List<?> list = (List<?>) data;
			for (Object obj : list) {
				if (obj instanceof ImListVO) {
					ImListVO item = (ImListVO) obj;

					// Duplicates are detected through ImListVO.equals, and each delivery only
					// appends chats that are not already present.
					if (!recentItems.contains(item)) {
						// 过滤订阅数据
						if (item.imType == ImListVO.ImType.SUBSCRIPTION_NUMBER_IN_MESSAGE_MAIN_LIST) {
							continue;
						}

						// 过滤官方号、魔法计算器、魔法日历
						if ((item.id == 1055495L)
								&& (item.imType == ImListVO.ImType.USER)
								|| (item.id == SpecialIds.MAGIC_CALCULATOR_SID)
								&& (item.imType == ImListVO.ImType.USER)
								|| (item.id == SpecialIds.MAGIC_CALENDAR_SID)
								&& (item.imType == ImListVO.ImType.USER)) {
							continue;
						}

						recentItems.add(item);
					}
				}
			}

			// Discussion groups are removed after filtering, so they never reach the adapter.
			removeDiscussionGroups(recentItems);
			// 对最近联系人排序
			adapter = new RecentChatAdapter(recentItems);
			try {
				// Collections.sort can throw IllegalArgumentException when the comparator is
				// inconsistent. The exception is swallowed, and the list is shown in whatever
				// order the sort left it.
				Collections.sort(recentItems, new ImListComparator());
			} catch (IllegalArgumentException e) {
				// 异常捕获
			}
			recentList.setAdapter(adapter);

		}
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {

	}

	private class RecentChatAdapter extends BaseAdapter {

		private List<ImListVO> items;

		public RecentChatAdapter(List<ImListVO> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for every position, so the click handler reads the target from the
			// ChatViewHolder instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public int getItemViewType(int position) {
			// IM_GROUP rows use their own layout. With two view types declared, the ListView only
			// passes back a convertView of the same type, so the recycled holder's fields match
			// the layout.
			return items.get(position).imType == ImListVO.ImType.IM_GROUP ? 1 : 0;
		}

		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ChatViewHolder holder;
			if (view == null) {
				holder = new ChatViewHolder();
				// A type 0 holder fills logo, and a type 1 holder fills the three member slots and
				// leaves logo null; loadAvatar only uses logo for USER, team and GROUP rows, which
				// are type 0.
				switch (getItemViewType(position)) {
				case 0:
					view = LayoutInflater.from(TransformChatActivity.this).inflate(R.layout.item_im_transform_recently_chat,
							parent, false);
					holder.logo = (ImageView) view.findViewById(R.id.transform_recent_chat_logo);
					holder.nameView = (TextView) view.findViewById(R.id.transform_recent_chat_name);
					holder.countView = (TextView) view.findViewById(R.id.transform_recent_chat_count);
					break;
				case 1:
					view = LayoutInflater.from(TransformChatActivity.this).inflate(R.layout.item_im_transform_recently_group_chat,
							parent, false);
					holder.root = (RelativeLayout) view.findViewById(R.id.relative_logo_container);
					holder.topCenterLogo = (ImageView) view.findViewById(R.id.img_top_center);
					holder.bottomLeftLogo = (ImageView) view.findViewById(R.id.img_bottom_left);
					holder.bottomRightLogo = (ImageView) view.findViewById(R.id.img_bottom_right);
					holder.nameView = (TextView) view.findViewById(R.id.transform_recent_chat_name);
					holder.countView = (TextView) view.findViewById(R.id.transform_recent_chat_count);
					break;
				}
				view.setTag(holder);

			} else {
				holder = (ChatViewHolder) view.getTag();
			}
			// 加载头像逻辑
			ImListVO item = items.get(position);
			loadAvatar(item, holder, position);
			holder.nameView.setText(item.name);
			// The member count appears only for IM_GROUP rows that carry a group; five members
			// show as "(5)".
			if (item.group != null && item.imType == ImListVO.ImType.IM_GROUP) {
				holder.countView.setText("(" + item.group.memberCount + ")");
			}
			// The row's contact and group stay on the holder so onItemClick can read them.
			holder.contact = item.contact;
			holder.group = item.group;

			return view;
		}

		public void loadAvatar(ImListVO item, ChatViewHolder holder, int pos) {
			// A null imType loads nothing, and types other than those listed below are skipped.
			if (item.imType != null) {
				switch (item.imType) {
				case USER:
					Log.i(TAG, "load -image-->" + item.imType + "---->" + item.contact);
					// 加载联系人头像
					holder.logo.setTag(pos);
					Contact contact = item.contact;
					PictureInfo info = PictureInfo.newContactSmall(contact.getThumbLabel());
					// The PictureInfo is passed as a Gson JSON string, together with the contact
					// name.
					contactAvatarLoader.loadImage(gson.toJson(info), contact.name, holder.logo);
					break;
				case PUBLIC_TEAM:
				case PRIVATE_TEAM:
				case GROUP:
					Log.i(TAG, "load -image-->" + item.imType + "---->" + item.contact);
					// 加载群头像
					holder.logo.setTag(pos);
					PictureInfo groupInfo = PictureInfo.newGroupSmall(item.group.getThumbLabel());
					groupAvatarLoader.loadImage(gson.toJson(groupInfo), holder.logo);
					break;
				case IM_GROUP:
					// 加载最近群聊的最多三个人的头像
					// 顶部居中头像
					if (item.members.size() > 0) {
						Contact c = item.members.get(0);
						// A null member leaves its slot without a new load.
						if (c != null) {
							PictureInfo memberPicture = PictureInfo.newContactSmall(c.thumbLabel);
							contactAvatarLoader.loadImage(gson.toJson(memberPicture), c.name, holder.topCenterLogo);
						}
					} else {
						ImageLoader.cancelWork(holder.topCenterLogo);
						holder.topCenterLogo.setImageResource(R.drawable.shape_circle_white_no_stroke);
					}
					// 左下方头像
					if (item.members.size() > 1) {
						Contact c = item.members.get(1);
						if (c != null) {
							PictureInfo memberPicture = PictureInfo.newContactSmall(c.getThumbLabel());
							contactAvatarLoader.loadImage(gson.toJson(memberPicture), c.name, holder.bottomLeftLogo);
						}

					} else {
						ImageLoader.cancelWork(holder.bottomLeftLogo);
						holder.bottomLeftLogo.setImageResource(R.drawable.shape_circle_white_no_stroke);
					}
					// 右下方头像
					if (item.members.size() > 2) {
						Contact c = item.members.get(2);
						if (c != null) {
							PictureInfo memberPicture = PictureInfo.newContactSmall(c.getThumbLabel());
							contactAvatarLoader.loadImage(gson.toJson(memberPicture), c.name, holder.bottomRightLogo);
						}

					} else {
						ImageLoader.cancelWork(holder.bottomRightLogo);
						holder.bottomRightLogo.setImageResource(R.drawable.shape_circle_white_no_stroke);
					}
					break;

				}
			}
		}
	}

	/**
	 * Holds one row's views and its target. Type 0 rows use logo, type 1 rows use root and the
	 * three member images, and contact and group are read back in onItemClick.
	 */
	private class ChatViewHolder {
		ImageView logo;
		TextView nameView;
		TextView countView;
		Contact contact;
		Group group;
		RelativeLayout root;
		ImageView topCenterLogo;
		ImageView bottomLeftLogo;
		ImageView bottomRightLogo;
	}
}
