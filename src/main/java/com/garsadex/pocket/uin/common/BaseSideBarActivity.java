/*
 * Shows a sorted, letter-sectioned contact list with a side index bar, and lets the user add
 * members through a contact chooser or enter a delete mode that shows per-row delete buttons;
 * subclasses supply loading and deletion. onCreate reads intent extras, builds the title bar and
 * list, sets up the popup menu, then calls loadData; onContactsLoaded takes the result and updates
 * the views and adapter. The shared mode field drives both the title-bar buttons and each row's
 * delete button. Leaving through the back key or the left title button returns RESULT_OK with the
 * current member count.
 */
package com.garsadex.pocket.uin.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garsadex.moalib.SideBar;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.base.BaseListAdapter;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.mine.activity.LoginSelfSettingActivity;
import com.garsadex.pocket.roster.activity.PersonDetailActivity;
import com.garsadex.pocket.roster.activity.chooser.ChooseMode;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.config.ChooserConfig;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.InputHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public abstract class BaseSideBarActivity extends BaseImageCacheActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Read by position in pictureProvider; onContactsLoaded's parameter of the same name shadows
	 * this field, and the adapter keeps its own separate list.
	 */
	protected List<Contact> contacts = new ArrayList<Contact>();
	/**
	 * Rows whose contact is in this list never show a delete button, even in DeleteMember mode;
	 * matching uses List.contains, so Contact equality decides.
	 */
	protected List<Contact> protectedContacts = new ArrayList<Contact>();
	/**
	 * Set by the popup menu and the right text button; getView and refreshTitleButtons read it on
	 * every bind or refresh.
	 */
	protected MemberMode mode = MemberMode.AddMember;

	/* ui */
	protected TitleBar titleBar;
	protected TextView headlineView;
	protected TextView emptyView;
	protected LinearLayout dataContainer;
	protected LayoutInflater inflater;
	protected ContactAdapter memberAdapter;
	protected ActionPopupMenu popupMenu;
	/**
	 * Attached to each deletable row's delete button, whose tag holds that row's adapter position.
	 */
	protected View.OnClickListener deleteClickListener;

	private Class returnActivity;
	private Class fromActivity;
	protected String activityTitle;

	private String finishLabel;
	/**
	 * Compared with the right text button's current label to decide whether a tap means add or
	 * finish.
	 */
	private String addLabel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privilege_manage);
		// Set before any data arrives so the image worker can resolve pictures by position.
		imageWorker.setPictureProvider(pictureProvider);
		// Must run before initViews, which uses activityTitle when it is non-null.
		readIntentExtras(getIntent());
		initViews();
		initPopupMenu();
		// Runs last because the load result touches the views and adapter built above.
		loadData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleNewIntent(intent);
	}

	public void initViews() {
		titleBar = TitleBar.createTitleWithListener(this,
				R.string.store_professional_staff_in_use, this, ImageButton.class, R.drawable.new_back_btn,
				TitleBar.separatorMarker, ImageButton.class, R.drawable.menu_shrink, TextView.class,
				R.string.privilege_finish);

		if (activityTitle != null) {
			titleBar.setCenterTitle(activityTitle);
		}

		finishLabel = getString(R.string.privilege_finish);
		addLabel = getString(R.string.add);

		// Right item 0 is the menu ImageButton and item 1 the text button; both stay hidden until
		// refreshTitleButtons picks one after loading.
		titleBar.hideRightItem(1);
		titleBar.hideRightItem(0);

		// staff
		headlineView = (TextView) findViewById(R.id.textViewHeadline);
		ListView memberList = (ListView) findViewById(android.R.id.list);
		emptyView = (TextView) findViewById(R.id.try_load);
		dataContainer = (LinearLayout) findViewById(R.id.data_container);

		memberAdapter = new ContactAdapter();
		SideBar quickBar = (SideBar) findViewById(R.id.sideBar);
		quickBar.setHead(false);
		memberList.setAdapter(memberAdapter);
		memberList.setOnItemClickListener(this);
		quickBar.setListView(memberList);

	}

	public void initPopupMenu() {
		String[] mData = new String[] { getString(R.string.admin_add_member),
				getString(R.string.remove_member) };

		inflater = (LayoutInflater) BaseSideBarActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popupMenu = new ActionPopupMenu(BaseSideBarActivity.this, mData);
		// Restores the collapsed icon however the popup closes; onClick switches it to the
		// expanded icon on opening.
		popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				titleBar.setRightTextResource(0, R.drawable.menu_shrink);
			}
		});

		popupMenu.setOnMenuItemClickListener(new ActionPopupMenu.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, String itemText) {
				// Positions follow the order of mData: 0 is add member, 1 is remove member.
				switch (position) {
				case 0:
					mode = MemberMode.AddMember;
					openMemberChooser();
					break;
				case 1:
					// Hides the menu and back buttons and shows the text button, which then still
					// reads "finish" from refreshTitleButtons, so tapping it leaves delete mode;
					// notifying the adapter re-binds rows to show delete buttons.
					mode = MemberMode.DeleteMember;
					titleBar.hideRightItem(0);
					titleBar.hideLeftItem(0);
					titleBar.showRightItem(1);
					memberAdapter.notifyDataSetChanged();
					break;
				default:

				}
				titleBar.setRightTextResource(0, R.drawable.menu_shrink);
				popupMenu.dismiss();
			}
		});
	}

	protected int getEmptyHintResId() {
		return R.string.store_professional_nostaff_in_use;
	}

	/**
	 * On success an empty result shows a non-clickable hint and a non-empty one shows the list; on
	 * failure the empty view becomes a retry target routed through onClick to loadData, while the
	 * adapter and title buttons are left as they were.
	 */
	public void onContactsLoaded(boolean success, List<Contact> contacts) {
		if (success) {
			if (contacts == null || contacts.size() == 0) {
				dataContainer.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				emptyView.setText(getEmptyHintResId());
				emptyView.setOnClickListener(null); // unbind
			} else {
				dataContainer.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
			// A null list is ignored by setContacts, so the previous rows stay.
			memberAdapter.setContacts(contacts);

			refreshTitleButtons();
		} else {
			dataContainer.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			emptyView.setText(R.string.touch_the_screen_to_retry);
			emptyView.setOnClickListener(this);
		}
	}

	/**
	 * Clears the chooser's shared parameters, then asks for persons only and excludes a copy of
	 * the current members so they cannot be picked again.
	 */
	public void openMemberChooser() {
		ChooserParamHolder.resetAll();
		ChooserConfig chooserConfig = new ChooserConfig(BaseSideBarActivity.this, 0,
				getString(R.string.privilege_choose_member));
		chooserConfig.showPersonOnly = true;
		chooserConfig.showSearch = false;
		chooserConfig.showAll = true;
		chooserConfig.chosenType = ChooseMode.TYPE_DISABLE;
		chooserConfig.excludedContacts = memberAdapter.getContacts();

		IntentLauncher.CommonNavigator.startCustomChooser(this, chooserConfig);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.view_title_left:
			finishWithMemberCount();
			break;
		case R.id.view_title_right:
			titleBar.setRightTextResource(0, R.drawable.menu_expand);
			// Right-aligns the popup with the anchor: a 300 px popup on a 48 px button gives -300
			// + 48 - 14 = -266, so the popup's right edge sits 14 px left of the button's.
			int xPos = -popupMenu.getWidth() + view.getWidth() - 14;
			popupMenu.showAsDropDown(view, xPos, 0);
			break;
		// The same text button means add when the list is empty and finish in delete mode;
		// finishing restores the back and menu buttons and re-binds rows without delete buttons.
		case R.id.view_title_right2:
			TextView quickTextView = (TextView) titleBar.getRightItem(1);
			if (quickTextView.getText().toString().equals(addLabel)) {
				mode = MemberMode.AddMember;
				openMemberChooser();
			} else {
				titleBar.hideRightItem(1);
				titleBar.showLeftItem(0);
				titleBar.showRightItem(0);
				mode = MemberMode.AddMember;
				memberAdapter.notifyDataSetChanged();
				refreshTitleButtons();
			}

			break;
		// Only clickable after a failed load, since onContactsLoaded binds this listener just in
		// that case.
		case R.id.try_load:
			loadData();
			break;
		}
	}

	public abstract void loadData();

	/**
	 * Always reports RESULT_OK; the count extra is added only when the adapter exists.
	 */
	private void finishWithMemberCount() {
		Intent data = new Intent();
		if (memberAdapter != null) {
			data.putExtra("num_code_select_person", memberAdapter.getContacts().size());
		}
		setResult(RESULT_OK, data);
		this.finish();
	}

	/**
	 * short click open new page to detail informations
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps are ignored in delete mode, so a tap there cannot open a detail page.
		if (mode != MemberMode.DeleteMember) {
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder != null && holder.contact != null) {
				// The signed-in user's own row opens self settings instead of the person detail
				// page.
				if (holder.contact.getServerId() == MoaApplication.getInstance().getCurrentUserId()) {
					startActivity(new Intent(this, LoginSelfSettingActivity.class));
				} else {
					Intent intent = new Intent(this, PersonDetailActivity.class);
					intent.putExtra("contact", holder.contact);
					startActivity(intent);
				}
			}
		}
	}

	public abstract void handleNewIntent(Intent intent);

	public abstract void onContactBound(Contact contact);

	private class ViewHolder {
		ImageView topLine;
		ImageView deleteButton;
		ImageView photo;
		TextView nameView;
		TextView departmentView;
		TextView sectionView;
		TextView postView;
		ImageView bottomLine;
		Contact contact;
	}

	public class ContactAdapter extends BaseListAdapter<Contact> {
		public ContactAdapter() {
			// The adapter owns this list through BaseListAdapter's items and never keeps the
			// caller's list.
			super(BaseSideBarActivity.this, new ArrayList<Contact>());
		}

		/**
		 * Replaces all rows with the given contacts sorted by spell; null leaves the current rows
		 * unchanged.
		 */
		public void setContacts(List<Contact> contacts) {
			if (contacts == null) {
				return;
			}
			items.clear();
			items.addAll(contacts);
			Collections.sort(items, new ContactComparator());
			notifyDataSetChanged();
		}

		/**
		 * Returns a fresh list, so callers such as the chooser exclusion cannot change the
		 * adapter's rows.
		 */
		public List<Contact> getContacts() {
			List<Contact> result = new ArrayList<Contact>();
			result.addAll(items);
			return result;
		}

		/**
		 * Positions at or beyond the size are ignored; the remaining rows are re-sorted and
		 * redrawn.
		 */
		public void removeContact(int position) {
			if (items == null || items.size() <= position) {
				return;
			}
			items.remove(position);
			Collections.sort(items, new ContactComparator());
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			if (convertView == null) {
				// no cache
				holder = new ViewHolder();
				if (inflater == null) {
					inflater = (LayoutInflater) BaseSideBarActivity.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				view = inflater.inflate(R.layout.item_privilege_manage_show, null);
				initHolder(holder, view);
				view.setTag(holder);
			} else {
				// use cache
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			// Reset on every bind because a recycled row may now show a different position.
			holder.deleteButton.setTag(position);

			// data binding
			Contact contact = items.get(position);
			// A soft-deleted contact keeps its position and still counts in getCount, but its row
			// is hidden.
			if (contact.isDelete == IsDelete.YES) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
				holder.contact = contact;

				// onContactBound runs only for rows that get a visible delete button, before the
				// listener is attached.
				if (mode != MemberMode.DeleteMember || protectedContacts.contains(contact)) {
					holder.deleteButton.setVisibility(View.GONE);
				} else {
					BaseSideBarActivity.this.onContactBound(contact);
					holder.deleteButton.setVisibility(View.VISIBLE);
					holder.deleteButton.setOnClickListener(deleteClickListener);
				}

				// staff name
				holder.nameView.setText(contact.getName());

				// bind photo
				PictureInfo photoInfo = PictureInfo.newContactSmall(contact.getThumbLabel());
				imageWorker.loadImage(photoInfo, contact.name, holder.photo);
				// bind department
				String department = contact.getDepartment();
				// Drops one leading slash, so "/Sales/East" becomes "Sales/East".
				if (department != null && department.startsWith("/")) {
					department = department.substring(department.indexOf("/") + 1);
				}
				holder.departmentView.setText(department);

				// bind post
				holder.postView.setText(contact.getPost());

				// 拼音分区判断
				String currentAcronym = contact.getNameAcronym().toUpperCase(Locale.US);
				char current;
				if (currentAcronym.length() > 0) {
					current = currentAcronym.toUpperCase(Locale.US).charAt(0);
				} else {
					current = '-';
				}
				// A section header appears on the first visible row, when a letter follows a non-letter,
				// and when the first letter changes. Runs of non-letters share one "#" header, and
				// rows in the same group show a separator line instead.
				int prevIndex = position - 1;
				while (prevIndex >= 0 && items.get(prevIndex).isDelete == IsDelete.YES) {
					prevIndex--;
				}
				if (prevIndex < 0) {
					holder.topLine.setVisibility(View.GONE);
					setAcronymText(holder.sectionView, currentAcronym);
				} else {
					String prevAcronym = items.get(prevIndex).getNameAcronym();
					char prev;
					if (prevAcronym.length() > 0) {
						prev = prevAcronym.toUpperCase(Locale.US).charAt(0);
					} else {
						prev = '-';
					}
					if (InputHelper.isSpecialChar(current) && InputHelper.isSpecialChar(prev)) {
						holder.topLine.setVisibility(View.VISIBLE);
						holder.sectionView.setVisibility(View.GONE);
					} else if (!InputHelper.isSpecialChar(current) && InputHelper.isSpecialChar(prev)) {
						holder.topLine.setVisibility(View.GONE);
						setAcronymText(holder.sectionView, currentAcronym);
					} else if (prev != current) {
						holder.topLine.setVisibility(View.GONE);
						setAcronymText(holder.sectionView, currentAcronym);
					} else {
						holder.topLine.setVisibility(View.VISIBLE);
						holder.sectionView.setVisibility(View.GONE);

					}
				}

			}
			// Only the last position gets the bottom line, even when that row is hidden.
			holder.bottomLine.setVisibility(items.size() == position + 1 ? View.VISIBLE : View.GONE);

			return view;
		}

		/**
		 * Shows "#" when the first character counts as special, otherwise that character
		 * upper-cased; an empty acronym is checked as '-'.
		 */
		public void setAcronymText(TextView textView, String acronym) {
			textView.setVisibility(View.VISIBLE);
			char letter = acronym.length() > 0 ? acronym.charAt(0) : '-';
			if (InputHelper.isSpecialChar(letter)) {
				textView.setText("#");
			} else {
				textView.setText(acronym.substring(0, 1).toUpperCase(Locale.US));
			}
		}

		private void initHolder(ViewHolder holder, View view) {
			holder.topLine = (ImageView) view.findViewById(R.id.privilege_top_line);
			holder.deleteButton = (ImageView) view.findViewById(R.id.privilege_member_delete);
			holder.photo = (ImageView) view.findViewById(R.id.privilege_member_photo);
			holder.nameView = (TextView) view.findViewById(R.id.privilege_member_name);
			holder.departmentView = (TextView) view.findViewById(R.id.privilege_member_department);
			holder.sectionView = (TextView) view.findViewById(R.id.privilege_member_section);
			holder.postView = (TextView) view.findViewById(R.id.privilege_member_post);
			holder.sectionView.setVisibility(View.GONE);
			holder.bottomLine = (ImageView) view.findViewById(R.id.privilege_bottom_line);
		}

	}

	/**
	 * Acts only in AddMember mode: an empty list shows the text button labeled Add, while a
	 * non-empty one shows the menu button and pre-labels the hidden text button "finish" for
	 * delete mode.
	 */
	protected void refreshTitleButtons() {
		TextView right = (TextView) titleBar.getRightItem(1);

		if (mode == MemberMode.AddMember) {
			if (memberAdapter.getContacts().size() == 0) {
				titleBar.showRightItem(1);
				titleBar.hideRightItem(0);
				right.setText(R.string.add);
			} else {
				titleBar.showRightItem(0);
				titleBar.hideRightItem(1);
				right.setText(R.string.privilege_finish);
			}
		}
	}

	/**
	 * 自定义的comparator，用来对联系人排序
	 */
	public class ContactComparator implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			return compareContacts((Contact) o1, (Contact) o2);
		}

		/**
		 * Null contacts and null spells sort after all others and tie with each other; otherwise
		 * spells compare with String.compareTo, so "zhang" against a null spell gives -1 and comes
		 * first.
		 */
		public int compareContacts(Contact contact1, Contact contact2) {
			if ((contact1 == null || contact1.spell == null) && (contact2 == null || contact2.spell == null)) {
				return 0;
			}
			if ((contact1 == null && contact2 != null) || (contact1 != null && contact1.spell == null)) {
				return 1;
			} else if ((contact1 != null && contact2 == null)
					|| (contact2 != null && contact2.spell == null)) {
				return -1;
			}
			if (contact2 == null) {
				return 0;
			}
			return contact1.spell.compareTo(contact2.spell);
		}
	}

	public static enum MemberMode {
		AddMember, DeleteMember,
	}

	@Override
	public void onBackPressed() {
		// Back behaves like the left title button, so the caller always gets the member count.
		finishWithMemberCount();
	}

	/**
	 * Missing extras yield null; a null title leaves the title bar's default text in place.
	 */
	protected Intent readIntentExtras(Intent intent) {
		fromActivity = (Class) intent.getSerializableExtra("extra_from_activity");
		returnActivity = (Class) intent.getSerializableExtra("extra_return_to_activity");
		activityTitle = intent.getStringExtra("extra_activity_title");
		return intent;
	}

	/**
	 * Resolves a thumbnail from the contacts field by position, not from the adapter's sorted
	 * rows.
	 */
	public ImageLoader.PictureProvider pictureProvider = new ImageLoader.PictureProvider() {
		@Override
		public PictureInfo getPictureInfo(int position) {
			return PictureInfo.newContactSmall(contacts.get(position).getThumbLabel());
		}
	};

}
