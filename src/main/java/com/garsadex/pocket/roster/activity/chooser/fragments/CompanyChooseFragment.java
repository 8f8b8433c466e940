/*
 * Lets the user pick contacts and departments from the company structure in several chooser modes,
 * each with its own list header. The life-cycle methods run in order: onAttach takes the host
 * callbacks, onCreate reads the ChooserParamHolder, onCreateView binds the list, and
 * onActivityCreated builds the adapter and header, then starts the first load. loadData either
 * shows the lists carried in the parameters or asks StructureService for a snapshot. The result
 * then either rebuilds the shared items list through applyLoadedData or is merged into it by
 * applyIncrementalData. Row clicks toggle contacts in the choose session and broadcast them, or
 * open CoStructActivity for a department. Selection state is split between chooseParams and the
 * MoaApplication singleton (the all-member flag, chosen groups and contact selection), so header
 * check boxes are re-synced from there in onResume and syncCheckStates.
 */
package com.garsadex.pocket.roster.activity.chooser.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.comparator.ContactChangeComparator;
import com.garsadex.pocket.IM.activity.comparator.ContactNameComparator;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.interfaces.FragmentHost;
import com.garsadex.pocket.common.vo.ChangeType;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_WaGroupStatus;
import com.garsadex.pocket.roster.activity.ContactComparator;
import com.garsadex.pocket.roster.activity.CoStructActivity;
import com.garsadex.pocket.roster.activity.RosterEntries;
import com.garsadex.pocket.roster.activity.RosterSnapshot;
import com.garsadex.pocket.roster.activity.SearchActivity;
import com.garsadex.pocket.roster.activity.StructureService;
import com.garsadex.pocket.roster.activity.chooser.BaseChooseFragment;
import com.garsadex.pocket.roster.activity.chooser.ChooserActions;
import com.garsadex.pocket.roster.activity.chooser.ChooserCheckHelper;
import com.garsadex.pocket.roster.activity.chooser.ChooserDataHelper;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.WorkAttendanceHelper;
import com.garsadex.pocket.roster.activity.chooser.adapters.ChooserListAdapter;
import com.garsadex.pocket.roster.activity.chooser.adapters.ContactPictureProvider;
import com.garsadex.pocket.roster.activity.chooser.option.ChoiceMode;
import com.garsadex.pocket.roster.activity.chooser.option.HeaderStyle;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.GroupType;
import com.garsadex.pocket.roster.vo.ContactChange;
import com.garsadex.pocket.roster.vo.GroupItem;
import com.garsadex.pocket.ui.widget.CusListView;
import com.garsadex.pocket.uin.common.PullListView;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.ProgressUtils;
import com.garsadex.pocket.workattendance.net.WorkAttendanceGroupStatueResponse;
import com.uilib.pullrefresh.ui.PullToRefreshBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Header rows also reach onItemClick, so that callback subtracts getHeaderViewsCount to map a list
 * position onto items.
 */
public class CompanyChooseFragment extends BaseChooseFragment implements AdapterView.OnItemClickListener {

	/**
	 * Read from the "choose_param" argument in onCreate and passed on as the same extra to
	 * SearchActivity and CoStructActivity. Its checked groups, choose session, selected contacts
	 * and recent groups hold the current selection.
	 */
	private ChooserParamHolder chooseParams;
	private ChooserListAdapter adapter;
	/**
	 * One list instance shared by the adapter and the ContactPictureProvider. The load methods
	 * rebuild it in place with clear and addAll, so the adapter never needs a new reference. It
	 * holds Group and Contact objects side by side.
	 */
	private List<Object> items;
	private CheckBox allCheckBox;
	private CusListView listView;
	private TextView emptyText;
	private ChooserDataHelper dataHelper;
	/**
	 * Reset to 0, together with pageOffset, on every onResume.
	 */
	private int pageIndex;
	private int pageOffset;
	private ImageView mixLineView;
	private View allChooseView;
	private TextView allChooseText;
	private View customizeView;
	private CheckBox customizeCheckBox;

	private EnterItemListener enterListener;
	private View enterItemView;
	private FragmentHost hostCallback;
	private PullListView pullListView;
	/**
	 * The structure load started by the last loadData call. It is kept so that the next call can
	 * cancel it before starting another.
	 */
	private StructureService.LoadTask refreshTask;
	/**
	 * A pull-down runs loadData(true, false), which ends the pull spinner on failure instead of
	 * showing the retry text. Pulling up does nothing.
	 */
	private PullToRefreshBase.OnRefreshListener<ListView> refreshListener =
	new PullToRefreshBase.OnRefreshListener<ListView>() {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			loadData(true, false);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		}
	};

	/**
	 * -1 means the count is not known yet. The header builders hide the choose-a-group entry when
	 * it is 0, show it when it is above 0, and leave the layout's default visibility while it is
	 * -1.
	 */
	private long personNumber = -1;

	/**
	 * The activity must implement FragmentHost, or the cast throws ClassCastException.
	 * EnterItemListener is optional, and without it the choose-a-group rows ignore clicks.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		hostCallback = (FragmentHost) activity;
		if (activity instanceof EnterItemListener) {
			enterListener = (EnterItemListener) activity;
		}
	}

	/**
	 * The arguments must carry a ChooserParamHolder under "choose_param". The items list and
	 * dataHelper are created here, before any view exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (hostCallback != null) {
			hostCallback.attachFragment(this);
		}
		chooseParams = (ChooserParamHolder) getArguments().getParcelable("choose_param");
		items = new ArrayList<Object>();
		// The provider is bound to the same items list. applyLoadedData replaces it after each
		// full rebuild.
		imageWorker.setPictureProvider(new ContactPictureProvider(items));
		dataHelper = new ChooserDataHelper();
	}

	/**
	 * If inflating fragment_costruct_new runs out of memory, it requests garbage collection and
	 * inflates layout_pulllistview instead. The views are looked up only in the first layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = null;
		try {
			rootView = inflater.inflate(R.layout.fragment_costruct_new, container, false);
			pullListView = (PullListView) rootView.findViewById(R.id.pull);
			emptyText = (TextView) rootView.findViewById(R.id.txt_null_fresh);

			// Headers, the adapter and item clicks go on this inner list, while refresh callbacks
			// come from the pullListView wrapper.
			listView = (CusListView) pullListView.getRefreshableView();
		} catch (OutOfMemoryError e) {
			System.gc();
			rootView = inflater.inflate(R.layout.layout_pulllistview, container, false);

		}

		return rootView;
	}

	/**
	 * setupHeaderView runs before setAdapter because older ListView versions accept addHeaderView
	 * only before an adapter is set. The first load is neither a pull-down nor shows errors.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new ChooserListAdapter(getActivity(), items);
		adapter.setParamHolder(chooseParams);
		adapter.setImageLoader(imageWorker);
		setupHeaderView();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		pullListView.setOnRefreshListener(refreshListener);
		loadData(false, false);
	}

	/**
	 * Selection can change in activities started from here, so the check boxes are re-read from
	 * MoaApplication and the list is redrawn each time the fragment returns.
	 */
	@Override
	public void onResume() {
		super.onResume();
		pageIndex = 0;
		pageOffset = 0;

		if (allCheckBox != null) {
			allCheckBox.setChecked(MoaApplication.getInstance().isAllMemberChosen());
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// The customize all-member box is re-synced only in the default header style. The
		// contact-style box is left to syncCheckStates.
		if (customizeCheckBox != null && chooseParams != null
				&& chooseParams.getChooseMode() == ChooserType.TYPE_CHOOSE_CUSTOMIZE
				&& chooseParams.headerStyle == HeaderStyle.TYPE_DEFAULT) {
			customizeCheckBox.setChecked(ChooserHelper.hasAllMemberGroup());

		}
		// In work-attendance mode each resume re-applies the attendance status to the header and
		// to every group row.
		if (chooseParams != null && chooseParams.getChooseMode() == ChooserType.TYPE_CHOOSE_WORKATTENDANCE) {
			refreshWorkAttendance();
		}
	}

	/**
	 * 根据不同的模式设置头部<br>
	 */
	private void setupHeaderView() {
		// Java matches cases no matter where default stands, so default covers every mode without
		// its own case, such as TYPE_CHOOSE_PERSON_NORMAL, and gives those modes a plain search
		// bar. CUSTOMIZE can end up adding no header at all.
		ChooserType mode = chooseParams.getChooseMode();
		View headerView = null;
		switch (mode) {

		default: {
			headerView = createSearchBar();
			((TextView) headerView.findViewById(R.id.search_input_edittext)).setText(R.string.contact_search_alert);
			// Tapping the search bar opens SearchActivity with the same chooser parameters.
			headerView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), SearchActivity.class);
					intent.putExtra("choose_param", chooseParams);
					startActivity(intent);

				}
			});
			listView.addHeaderView(headerView);
		}
		break;
		case TYPE_CHOOSE_MIX: {
			addMixHeader();
		}
		break;
		// Builds the all-members row. Its check box is neither focusable nor clickable, so a tap
		// reaches the row's listener and the ListView item clicks keep working.
		case TYPE_CHOOSE_DEPART_SINGLE: {
			View chooseLayout = inflater.inflate(R.layout.item_costruct_group_choose, listView, false);

			chooseLayout.findViewById(R.id.img_line).setVisibility(View.GONE);
			LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) chooseLayout.findViewById(R.id.linear_text_container)
					.getLayoutParams();
			// 8dp left margin.
			leftParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
			chooseLayout.findViewById(R.id.layout_sections).setVisibility(View.GONE);
			// Without a custom label the row reads none_depart in this mode.
			TextView txtAllContact = (TextView) chooseLayout.findViewById(R.id.txt_contact_group);
			txtAllContact.setCompoundDrawables(null, null, null, null);
			if (!isTextEmpty(chooseParams.getAllMemberLabel()))
				txtAllContact.setText(chooseParams.getAllMemberLabel());
			else
				txtAllContact.setText(R.string.none_depart);

			allCheckBox = (CheckBox) chooseLayout.findViewById(R.id.check_choose);
			if (allCheckBox != null) {
				allCheckBox.setVisibility(View.VISIBLE);
				allCheckBox.setFocusable(false);
				allCheckBox.setClickable(false);
				allCheckBox.setChecked(MoaApplication.getInstance().isAllMemberChosen());
			}
			chooseLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A tap always ticks the box. In DEPART_SINGLE mode it clears the app's chosen
					// groups and returns with has_choose_type -1, without setting the all-member
					// flag. In GROUP mode it sets the flag and returns with 1.
					allCheckBox.setChecked(true); // 点击全公司默认选中
					if (chooseParams.getChooseMode() == ChooserType.TYPE_CHOOSE_DEPART_SINGLE) {
						MoaApplication.getInstance().getChosenGroups().clear(); // 清除上次选择的临时存档
						launchChooser(false);
						// launchChooser's intent carries only the extension tag and request code,
						// so clearing these collections after the call does not change what is
						// sent.
						chooseParams.getCheckedGroups().clear();
						chooseParams.getChooseSession().clear();
						chooseParams.getSelectedContacts().clear();
						chooseParams.getRecentGroups().clear();

					} else if (chooseParams.getChooseMode() == ChooserType.TYPE_CHOOSE_GROUP) {
						MoaApplication.getInstance().setAllMemberChosen(true);
						MoaApplication.getInstance().getChosenGroups().clear(); // 清除上次选择的临时存档
						launchChooser(true);
						chooseParams.getCheckedGroups().clear();
						chooseParams.getChooseSession().clear();
						chooseParams.getSelectedContacts().clear();
						chooseParams.getRecentGroups().clear();
					}
				}
			});
			listView.addHeaderView(chooseLayout);
		}
		break;

		// Uses the same layout and click handling as DEPART_SINGLE. Without a custom label it
		// falls back to all_member in GROUP mode.
		case TYPE_CHOOSE_GROUP: {
			View chooseLayout = inflater.inflate(R.layout.item_costruct_group_choose, listView, false);

			chooseLayout.findViewById(R.id.img_line).setVisibility(View.GONE);
			LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) chooseLayout.findViewById(R.id.linear_text_container)
					.getLayoutParams();
			leftParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
			chooseLayout.findViewById(R.id.layout_sections).setVisibility(View.GONE);
			TextView txtAllContact = (TextView) chooseLayout.findViewById(R.id.txt_contact_group);
			txtAllContact.setCompoundDrawables(null, null, null, null);
			if (!isTextEmpty(chooseParams.getAllMemberLabel()))
				txtAllContact.setText(chooseParams.getAllMemberLabel());
			else {
				if (chooseParams.getChooseMode() == ChooserType.TYPE_CHOOSE_DEPART_SINGLE) {
					txtAllContact.setText(R.string.none_depart);
				} else if(chooseParams.getChooseMode() == ChooserType.TYPE_CHOOSE_GROUP) {
					txtAllContact.setText(R.string.all_member);
				}
			}

			allCheckBox = (CheckBox) chooseLayout.findViewById(R.id.check_choose);
			if (allCheckBox != null) {
				allCheckBox.setVisibility(View.VISIBLE);
				allCheckBox.setFocusable(false);
				allCheckBox.setClickable(false);
				allCheckBox.setChecked(MoaApplication.getInstance().isAllMemberChosen());
			}
			chooseLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					allCheckBox.setChecked(true); // 点击全公司默认选中
					if (chooseParams.getChooseMode() == ChooserType.TYPE_CHOOSE_DEPART_SINGLE) {
						MoaApplication.getInstance().getChosenGroups().clear(); // 清除上次选择的临时存档
						launchChooser(false);
						chooseParams.getCheckedGroups().clear();
						chooseParams.getChooseSession().clear();
						chooseParams.getSelectedContacts().clear();
						chooseParams.getRecentGroups().clear();

					} else if (chooseParams.getChooseMode() == ChooserType.TYPE_CHOOSE_GROUP) {
						MoaApplication.getInstance().setAllMemberChosen(true);
						MoaApplication.getInstance().getChosenGroups().clear(); // 清除上次选择的临时存档
						launchChooser(true);
						chooseParams.getCheckedGroups().clear();
						chooseParams.getChooseSession().clear();
						chooseParams.getSelectedContacts().clear();
						chooseParams.getRecentGroups().clear();
					}
				}
			});
			listView.addHeaderView(chooseLayout);
		}
		break;
		case TYPE_CHOOSE_PERSON_CHAT: {
			// Shows a search bar and, below it, a choose-a-group entry that calls
			// EnterItemListener. Both sit in one header view.
			View searchLayout = inflater.inflate(R.layout.view_searchbar_and_enteritem, listView, false);
			View searchBar = searchLayout.findViewById(R.id.search_bar);
			((TextView) searchBar.findViewById(R.id.search_input_edittext)).setText(R.string.contact_search_alert);
			searchBar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), SearchActivity.class);
					intent.putExtra("choose_param", chooseParams);
					startActivity(intent);
				}
			});

			enterItemView = searchLayout.findViewById(R.id.enter_item);
			FrameLayout sectionLayout = (FrameLayout) enterItemView.findViewById(R.id.layout_sections);
			sectionLayout.setVisibility(View.GONE);
			TextView groupName = (TextView) enterItemView.findViewById(R.id.txt_contact_group);
			groupName.setText(R.string.choose_a_group);
			View line = enterItemView.findViewById(R.id.img_line);
			if (line != null)
				line.setVisibility(View.GONE);
			// While the count is unknown (-1) the entry keeps its layout visibility, and
			// updatePersonNumber does not change it later. setEnterItemVisibility does that.
			if (personNumber != -1) {
				enterItemView.setVisibility(personNumber > 0 ? View.VISIBLE : View.GONE);
			}
			enterItemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (enterListener != null) {
						enterListener.onEnterItemClick();
					}
				}
			});
			listView.addHeaderView(searchLayout);
		}
		break;
		case TYPE_CHOOSE_WORKATTENDANCE: {
			addWorkAttendanceHeader();
		}
		break;
		case TYPE_CHOOSE_CUSTOMIZE: {
			// 自定义通讯录组件。
			addCustomizeHeader();
		}
		break;
		}
	}

	/**
	 * Removes the customize header only when the first known count is 0, the header exists, and
	 * neither group entry nor contact choosing is allowed. For example, -1 then 0 removes it, but
	 * a later 0 does nothing because personNumber is no longer -1.
	 */
	public void updatePersonNumber(long number) {
		if (personNumber == -1 && number == 0 && customizeView != null && listView != null && !chooseParams.allowGroupEnter
				&& !chooseParams.allowContactChooser) {
			// 首次得知人数为 0 时移除定制头部
			listView.removeHeaderView(customizeView);
		}
		this.personNumber = number;
	}

	/**
	 * Either view may still be null before the headers are built, so each is checked on its own.
	 */
	public void setEnterItemVisibility(int visibility) {
		if (enterItemView != null) {
			enterItemView.setVisibility(visibility);
		}

		if (mixLineView != null) {
			mixLineView.setVisibility(visibility);
		}
	}

	/**
	 * 生成混合模式头部复选<br>
	 */
	public void addMixHeader() {
		// With personNumber 0 the header keeps only the all-member row, and the enter item gets no
		// click listener. With a count above 0 both the entry and its divider are shown. With -1
		// the click is wired but the layout's default visibility is kept.
		View headerView = inflater.inflate(R.layout.header_choose_mix, listView, false);
		mixLineView = (ImageView) headerView.findViewById(R.id.img_mix_line);

		allChooseView = headerView.findViewById(R.id.all_choose);
		// Configures the all_choose row of this header through the same code used when that row is
		// refreshed later.
		refreshAllChooseView();

		enterItemView = headerView.findViewById(R.id.enter_item);
		if (personNumber == 0) {
			enterItemView.setVisibility(View.GONE);
			mixLineView.setVisibility(View.GONE);
			listView.addHeaderView(headerView);
		} else {
			if (personNumber > 0) {
				enterItemView.setVisibility(View.VISIBLE);
				mixLineView.setVisibility(View.VISIBLE);
			}

			FrameLayout sectionLayout = (FrameLayout) enterItemView.findViewById(R.id.layout_sections);
			sectionLayout.setVisibility(View.GONE);
			TextView groupName = (TextView) enterItemView.findViewById(R.id.txt_contact_group);
			groupName.setText(R.string.choose_a_group);
			View line = enterItemView.findViewById(R.id.img_line);
			if (line != null)
				line.setVisibility(View.GONE);
			enterItemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (enterListener != null) {
						enterListener.onEnterItemClick();
					}
				}
			});
			listView.addHeaderView(headerView);
		}
	}

	/**
	 * 添加考勤模式的头部ui控制<br>
	 */
	public void addWorkAttendanceHeader() {
		// The all-member row for work-attendance mode. Its click logic is the same as in
		// refreshAllChooseView.
		allChooseView = inflater.inflate(R.layout.item_costruct_group_choose, listView, false);

		LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) allChooseView.findViewById(R.id.linear_text_container)
				.getLayoutParams();
		leftParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		allChooseView.findViewById(R.id.layout_sections).setVisibility(View.GONE);
		allChooseText = (TextView) allChooseView.findViewById(R.id.txt_contact_group);
		allChooseText.setCompoundDrawables(null, null, null, null);
		allChooseText.setText(R.string.all_member);

		allCheckBox = (CheckBox) allChooseView.findViewById(R.id.check_choose);
		if (allCheckBox != null) {
			allCheckBox.setVisibility(View.VISIBLE);
			allCheckBox.setFocusable(false);
			allCheckBox.setClickable(false);
			allCheckBox.setChecked(MoaApplication.getInstance().isAllMemberChosen());
		}
		allChooseView.findViewById(R.id.img_line).setVisibility(View.GONE);
		allChooseView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Outside work attendance the tap sets the all-member flag and returns with type
				// 1. Inside it toggles: a ticked box is cleared, the flag is reset, a Group with
				// server id 1 is broadcast with ACTION_CHOOSE, and the method returns early. An
				// unticked box makes that group the only checked group and returns to the caller.
				if (chooseParams.getChooseMode() != ChooserType.TYPE_CHOOSE_WORKATTENDANCE) {
					MoaApplication.getInstance().setAllMemberChosen(true);
					launchChooser(true);
					chooseParams.getCheckedGroups().clear();
					chooseParams.getChooseSession().clear();
					chooseParams.getSelectedContacts().clear();
					chooseParams.getRecentGroups().clear();
				} else {
					Group all = new Group();
					all.setServerId(1);
					if (allCheckBox != null) {
						if (allCheckBox.isChecked()) {
							allCheckBox.setChecked(false); // 全公司反选
							MoaApplication.getInstance().setAllMemberChosen(false);

							Intent intent = new Intent(ChooserActions.ACTION_CHOOSE);
							intent.putExtra("choose_entity", all);
							getActivity().sendBroadcast(intent);
							return;
						} else {

							chooseParams.getCheckedGroups().clear();
							chooseParams.getCheckedGroups().add(all);
							launchChooser(true);
						}
					}

				}
				// Reached after every branch except the un-tick broadcast, which returns first.
				chooseParams.getChooseSession().clear();
				chooseParams.getSelectedContacts().clear();
				chooseParams.getRecentGroups().clear();

			}
		});
		// The attendance rules are applied before the row is added to the list.
		updateWorkAttendanceState();
		listView.addHeaderView(allChooseView);
	}

	/**
	 * 提供定制头部ui控制<br>
	 */
	public void addCustomizeHeader() {
		// No header is built when nothing is allowed, or when only single-group choosing is
		// allowed and the person count is already known to be 0. personNumber is -1 on the first
		// build from onActivityCreated, so that second case then still builds the header.
		boolean allowContactChooser = chooseParams.allowContactChooser;
		boolean allowGroupEnter = chooseParams.allowGroupEnter;
		boolean allowSingleGroup = chooseParams.allowSingleGroup;
		if (!allowContactChooser && !allowGroupEnter && !allowSingleGroup) {

		} else if (!allowGroupEnter && allowSingleGroup && personNumber == 0) {

		} else {
			customizeView = inflater.inflate(R.layout.view_customize_choose, listView, false);
			View searchEntry = customizeView.findViewById(R.id.search_bar);
			((TextView) searchEntry.findViewById(R.id.search_input_edittext)).setText(R.string.contact_search_alert);
			// The search entry is only shown when group entry (allowGroupEnter) is allowed.
			searchEntry.setVisibility(allowGroupEnter ? View.VISIBLE : View.GONE);
			searchEntry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), SearchActivity.class);
					intent.putExtra("choose_param", chooseParams);
					startActivity(intent);
				}
			});
			View allParent = customizeView.findViewById(R.id.all_choose_item);

			if (allParent != null) {
				// The all-member row appears only when contact choosing is allowed and is hidden
				// otherwise. Its check box is not clickable, so the row listener owns the toggle.
				if (allowContactChooser) {
					final ImageView imgLine = (ImageView) allParent.findViewById(R.id.img_line);
					customizeCheckBox = (CheckBox) allParent.findViewById(R.id.check_choose);
					customizeCheckBox.setClickable(false);
					final TextView txtAllContact = (TextView) allParent.findViewById(R.id.txt_contact_group);
					allParent.findViewById(R.id.layout_sections).setVisibility(View.GONE);
					imgLine.setVisibility(View.GONE);
					txtAllContact.setCompoundDrawables(null, null, null, null);
					customizeCheckBox.setVisibility(View.VISIBLE);
					LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) allParent.findViewById(R.id.linear_text_container)
							.getLayoutParams();
					leftParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

					// In the default style the row stands for the whole company. It is ticked when
					// ChooserHelper.hasAllMemberGroup() is true or the status flag in chooseParams
					// is enabled.
					if (chooseParams.headerStyle == HeaderStyle.TYPE_DEFAULT) {
						if (!isTextEmpty(chooseParams.getAllMemberLabel()))
							txtAllContact.setText(chooseParams.getAllMemberLabel());
						else
							txtAllContact.setText(R.string.all_member);
						customizeCheckBox.setChecked(ChooserHelper.hasAllMemberGroup() || chooseParams.isStatusEnabled());
						//非定制情况下
						allParent.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Ticking resets the shared parameters, stores a group with server
								// id 1 named all_member as the only new chosen group, enables the
								// status flag, returns to the caller and finishes this activity.
								// Unticking clears the chosen groups, removes that group through
								// ChooserHelper and disables the flag.
								if (!customizeCheckBox.isChecked()) { // 全公司默认选中
									customizeCheckBox.setChecked(true);
									ChooserParamHolder.resetAll();
									Group group = new Group();
									group.serverId = 1;
									group.name = getString(R.string.all_member);
									MoaApplication.getInstance().getChosenGroups().add(group);
									chooseParams.setStatusEnabled(true);
									launchChooser(true);
									if (getActivity() != null) {
										AndroidUtils.finishActivity(getActivity());
									}
								} else {
									Group group = new Group();
									group.serverId = 1;
									group.name = getString(R.string.all_member);
									customizeCheckBox.setChecked(false);
									MoaApplication.getInstance().getChosenGroups().clear(); // 清除临时存档的集合
									ChooserHelper.removeGroup(getContext(), chooseParams, group);
									chooseParams.setStatusEnabled(false);
								}

							}
						});
					} else {
						// 定制情况下显示当前联系人
						Contact contact = MoaApplication.getInstance().getCurrentContact();
						// When there is no current contact, the row stays visible with no label
						// change and no click listener.
						if (contact != null) {
							if (!isTextEmpty(chooseParams.getAllMemberLabel()))
								txtAllContact.setText(chooseParams.getAllMemberLabel());
							else
								txtAllContact.setText(contact.name);
							// Ticking and unticking edit MoaApplication's contact selection, then
							// broadcast the contact and redraw, so any list row for the same
							// contact updates too.
							customizeCheckBox.setChecked(MoaApplication.getInstance().getContactSelection().contains(contact));
							allParent.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (!customizeCheckBox.isChecked()) {
										customizeCheckBox.setChecked(true);
										MoaApplication.getInstance().getContactSelection().addContact(contact);
									} else {
										customizeCheckBox.setChecked(false);
										MoaApplication.getInstance().getContactSelection().deselect(contact);
									}
									ChooserHelper.broadcastContact(getActivity(), contact);
									adapter.notifyDataSetChanged();
								}
							});
						}
					}

				} else {
					allParent.setVisibility(View.GONE);
				}

				// The enter_item view becomes the choose-a-group entry only when single-group
				// choosing is allowed. It is also stored in enterItemView so that
				// setEnterItemVisibility can reach it.
				View dynamicParent = customizeView.findViewById(R.id.enter_item);
				ImageView parentLine = (ImageView) dynamicParent.findViewById(R.id.img_line);
				if (dynamicParent != null) {
					if (allowSingleGroup) {
						final CheckBox checkBox = (CheckBox) dynamicParent.findViewById(R.id.check_choose);
						final TextView txtConcatGroup = (TextView) dynamicParent.findViewById(R.id.txt_contact_group);
						dynamicParent.findViewById(R.id.layout_sections).setVisibility(View.GONE);
						parentLine.setVisibility(View.GONE);
						txtConcatGroup.setText(R.string.choose_a_group);
						checkBox.setVisibility(View.GONE);
						enterItemView = dynamicParent;
						if (personNumber != -1) {
							dynamicParent.setVisibility(personNumber > 0 ? View.VISIBLE : View.GONE);
						}

						dynamicParent.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								if (enterListener != null) {
									enterListener.onEnterItemClick();
								}
							}

						});
					} else {
						dynamicParent.setVisibility(View.GONE);
					}
					// The divider above the entry shows only when both rows are visible. While
					// personNumber is -1 the entry keeps the layout's default visibility.
					if (dynamicParent.getVisibility() == View.VISIBLE && allParent.getVisibility() == View.VISIBLE) {
						parentLine.setVisibility(View.VISIBLE);
					}
				}

				// The header is added only when the all_choose_item view was found.
				listView.addHeaderView(customizeView);
			}
		}

	}

	/**
	 * 刷新全公司各个模式布局<br>
	 */
	public void refreshAllChooseView() {
		// Does nothing until allChooseView exists. It is set by addMixHeader and
		// addWorkAttendanceHeader. Re-running it replaces the click listener and re-reads the
		// label and the check state.
		if (allChooseView != null) {
			LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) allChooseView.findViewById(R.id.linear_text_container)
					.getLayoutParams();
			leftParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
			allChooseView.findViewById(R.id.layout_sections).setVisibility(View.GONE);
			allChooseText = (TextView) allChooseView.findViewById(R.id.txt_contact_group);
			allChooseText.setCompoundDrawables(null, null, null, null);
			allChooseText.setText(R.string.all_member);

			allCheckBox = (CheckBox) allChooseView.findViewById(R.id.check_choose);
			if (allCheckBox != null) {
				allCheckBox.setVisibility(View.VISIBLE);
				allCheckBox.setFocusable(false);
				allCheckBox.setClickable(false);
				allCheckBox.setChecked(MoaApplication.getInstance().isAllMemberChosen());
			}
			allChooseView.findViewById(R.id.img_line).setVisibility(View.GONE);
			allChooseView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (chooseParams.getChooseMode() != ChooserType.TYPE_CHOOSE_WORKATTENDANCE) {
						MoaApplication.getInstance().setAllMemberChosen(true);
						launchChooser(true);
						chooseParams.getCheckedGroups().clear();
						chooseParams.getChooseSession().clear();
						chooseParams.getSelectedContacts().clear();
						chooseParams.getRecentGroups().clear();
					} else {
						Group all = new Group();
						all.setServerId(1);
						if (allCheckBox != null) {
							if (allCheckBox.isChecked()) {
								allCheckBox.setChecked(false); // 全公司反选
								MoaApplication.getInstance().setAllMemberChosen(false);

								Intent intent = new Intent(ChooserActions.ACTION_CHOOSE);
								intent.putExtra("choose_entity", all);
								getActivity().sendBroadcast(intent);
								return;
							} else {
								chooseParams.getCheckedGroups().clear();
								chooseParams.getCheckedGroups().add(all);
								launchChooser(true);
							}
						}

					}
					chooseParams.getChooseSession().clear();
					chooseParams.getSelectedContacts().clear();
					chooseParams.getRecentGroups().clear();

				}
			});
			// In work-attendance mode updateWorkAttendanceState decides whether the row stays
			// enabled. Every other mode re-enables the row and its box.
			if (ChooserType.TYPE_CHOOSE_WORKATTENDANCE == chooseParams.getChooseMode()) {
				updateWorkAttendanceState();
			} else {
				if (allCheckBox != null) {
					allCheckBox.setEnabled(true);
				}
				if (allChooseView != null) {
					allChooseView.setEnabled(true);
				}
			}

		}
	}

	/**
	 * 更新考勤字段状态<br>
	 */
	public boolean updateWorkAttendanceState() {
		// Returns false, leaving or making the all-member row enabled, when the status list is
		// empty, when all members are already chosen, or when a lone entry for group 1 does not
		// block it. Returns true otherwise, and removes the row if any entry is WA_OTHER_MARK.
		// Example: entries {5, OTHER_MARK} and {7, SELF_MARK} with the flag off give hasGroup true
		// and size 2, so the row is removed and the result is true. A lone {1, SELF_MARK} with no
		// chosen groups enables the row and returns false.
		List<WorkAttendanceGroupStatueResponse> statusList = chooseParams.getAttendanceEntity().getStatusList();
		// A null or empty list returns before any view is touched.
		if (!CollectionUtils.isNotEmpty(statusList)) {
			return false;
		}
		// 是否有部门已被其他考勤标记
		boolean hasGroup = false;
		for (WorkAttendanceGroupStatueResponse response : statusList) {
			if (response.status == PB_WaGroupStatus.WA_OTHER_MARK) {
				hasGroup = true;
				break;
			}
		}

		if (CollectionUtils.isNotEmpty(statusList)) {
			if (MoaApplication.getInstance().isAllMemberChosen()) {
				// 全公司反选
				if (allCheckBox != null) {
					allCheckBox.setEnabled(true);
				}
				if (allChooseView != null) {
					allChooseView.setEnabled(true);
				}

				return false;
			} else {
				// Only a single entry for group 1 gets the finer checks. Any other list shape
				// falls through to the removal check below.
				if (statusList.get(0).groupId == 1 && statusList.size() == 1) {
					if (statusList.get(0).status == PB_WaGroupStatus.WA_SELF_MARK) {
						if (CollectionUtils.isNotEmpty(MoaApplication.getInstance().getChosenGroups())) {
							Group all = null;
							// If group 1 is already among the chosen groups the row is left as it
							// is and false is returned.
							for (Group group : MoaApplication.getInstance().getChosenGroups()) {
								if (group.serverId == 1) {
									all = group;
									break;
								}
							}
							if (all == null) {
								if (hasGroup && allChooseView != null) {
									listView.removeHeaderView(allChooseView);
								}
							} else {
								return false;
							}
						} else {
							if (allCheckBox != null) {
								allCheckBox.setEnabled(true);
							}
							if (allChooseView != null) {
								allChooseView.setEnabled(true);
							}

							return false;
						}
					} else {
						if (allCheckBox != null) {
							allCheckBox.setEnabled(true);
						}
						if (allChooseView != null) {
							allChooseView.setEnabled(true);
						}

						return false;
					}
					return true;
				} else {
					if (hasGroup && allChooseView != null) {
						listView.removeHeaderView(allChooseView);
					}
				}

			}
		} else {
			if (allCheckBox != null) {
				allCheckBox.setEnabled(true);
			}
			if (allChooseView != null) {
				allChooseView.setEnabled(true);
			}

			return false;
		}
		return true;
	}

	/**
	 * Returns to the activity named by the package and class in chooseParams. CLEAR_TOP finishes
	 * the activities above an existing instance of it, and SINGLE_TOP delivers the intent to that
	 * instance instead of creating a new one. has_choose_type is 1 when something was chosen and
	 * -1 otherwise.
	 */
	public void launchChooser(boolean hasChoose) {
		Intent intent = new Intent();
		if (hasChoose) {
			intent.putExtra("has_choose_type", 1);
		} else {
			intent.putExtra("has_choose_type", -1);
		}
		ComponentName cn;
		intent.putExtra("extension_tag", chooseParams.getExtensionTag());
		intent.putExtra("request_code", chooseParams.requestCode);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		cn = new ComponentName(chooseParams.getActivityPackageName(), chooseParams.getActivityClassName());
		intent.setComponent(cn);

		startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int location, long id) {
		// Example: with one header, a tap at position 3 reads items[2]. Positions below the header
		// count and a missing chooseParams end the method.
		int realLoacation = location - listView.getHeaderViewsCount();
		// 头部视图的点击同样会回调到这里
		if (location < listView.getHeaderViewsCount() || chooseParams == null) {
			return;
		}
		Object o = items.get(realLoacation);
		if (o instanceof Contact) {
			Contact contact = (Contact) o;
			// Contacts for which ChooserHelper.hasWorkStatus is false, and fixed items, ignore
			// taps.
			if (!ChooserHelper.hasWorkStatus(contact)) {
				return;
			}

			if (ChooserCheckHelper.isFixedItem(chooseParams, o)) {
				return;
			}
			if (!ChooserHelper.isChooseCustomize(chooseParams)) {
				// 已达到可选人数上限时提示
				if (chooseParams.getMaxCount() != -1) {
					int defaultMax = chooseParams.getMaxCount();
					int selCount = chooseParams.getChooseSession().getSelectedContacts().size();
					if (selCount >= defaultMax && !chooseParams.getChooseSession().contains(contact)) {
						// An extension tag of 0 selects the team message with the fixed figure 500.
						// Otherwise the group-chat message is shown.
						if (chooseParams.getExtensionTag() == 0) {
							showToast(getString(R.string.team_numer_alert, 500));
						} else {
							showToastRes(R.string.groupchat_numer_alert);
						}
					} else {
						chooseContact(contact);
					}
				} else {
					chooseContact(contact);
				}
			} else {
				onContactChecked(contact);
			}
		} else if (o instanceof Group) {
			Group group = (Group) o;
			// Outside customize mode, groups that are already checked, or that another attendance
			// has marked, are not opened.
			if (!ChooserHelper.isChooseCustomize(chooseParams)) {
				List<Group> checkedGroups = chooseParams.getCheckedGroups();
				if (checkedGroups.contains(group)
						|| (group.groupStatue != null && group.groupStatue == PB_WaGroupStatus.WA_OTHER_MARK)) {
					AppLogger.info("CompanyChooseFragment", "点击群组不触发点击效果--->step1:" + checkedGroups.contains(group)
							+ " step2:" + group.groupStatue);
					return;
				}
				int subChild = group.subGroupCount;
				int memberCount = group.memberCount;
				AppLogger.info("CompanyChooseFragment", "click group:" + group.getName() + "   count:" + (subChild + memberCount));

				ChooserType mode = chooseParams.getChooseMode();
				// In these three modes a group with no subgroups is not opened. Other modes open
				// any group, and the member count is only logged.
				switch (mode) {
					case TYPE_CHOOSE_DEPART_SINGLE:
					case TYPE_CHOOSE_WORKATTENDANCE:
					case TYPE_CHOOSE_GROUP: {
						if (subChild <= 0) {
							AppLogger.info("CompanyChooseFragment", "点击群组不触发点击效果2  subGoupCount:" + subChild);
							return;

						}
					}
						break;
					default:
						break;
				}

				// The group is pushed onto MoaApplication's group stack before its level opens.
				// openGroup, the customize path, does not push.
				MoaApplication.getGroupStack().add(group);

				Intent intent = new Intent(getActivity(), CoStructActivity.class);
				intent.putExtra("groupname", group.getName());
				intent.putExtra("serverid", group.getServerId());
				intent.putExtra("choose_param", chooseParams);
				startActivity(intent);

			} else {
				openGroup(group);
			}
		}

	}

	/**
	 * 选中联系人情况下<br>
	 *
	 * @param contact
	 */
	public void chooseContact(Contact contact) {
		// In MIX mode choosing a contact drops a lone checked group whose type is not ORGAN, so
		// that group and contacts are not picked together. toggle then adds or removes the contact
		// in the session.
		if (chooseParams.getChooseMode() == ChooserType.TYPE_CHOOSE_MIX
				&& chooseParams.getCheckedGroups().size() == 1
				&& chooseParams.getCheckedGroups().get(0).type != GroupType.ORGAN) {
			chooseParams.getCheckedGroups().clear();
		}
		chooseParams.getChooseSession().toggle(contact);
		adapter.notifyDataSetChanged();

		// A single-choice pick in PERSON_NORMAL mode returns to the caller at once and also
		// finishes this activity when subgroups are allowed. Every other case broadcasts the
		// contact and stays.
		if (chooseParams != null && chooseParams.getChooseSession().getChoiceMode() == ChoiceMode.SINGLE_CHOICE
				&& chooseParams.getChooseMode() == ChooserType.TYPE_CHOOSE_PERSON_NORMAL) {
			launchChooser(true);
			if (chooseParams.isAllowSubgroup()) {
				AndroidUtils.finishActivity(getActivity());
			}
		} else {
			Intent intent = new Intent(ChooserActions.ACTION_CHOOSE);
			intent.putExtra("choose_entity", contact);
			getActivity().sendBroadcast(intent);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 选中联系人的情况<br>
	 *
	 * @param contact
	 */
	public void onContactChecked(final Contact contact) {
		// The customize-mode counterpart of chooseContact. It does nothing once the fragment is
		// detached.
		if (getActivity() == null) {
			return;

		}
		// With allowSingleGroup, picking a contact drops a lone checked non-ORGAN group, matching the MIX
		// rule in chooseContact.
		if (chooseParams.allowSingleGroup) { //单级时
			if (chooseParams.getCheckedGroups().size() == 1
					&& chooseParams.getCheckedGroups().get(0).type != GroupType.ORGAN) {
				chooseParams.getCheckedGroups().clear();
			}
		}

		chooseParams.getChooseSession().toggle(contact); // 选中联系人
		// In the default style picking a contact unticks the all-member row and clears the chosen
		// groups, so the whole company and single contacts are never chosen together.
		if (chooseParams.headerStyle == HeaderStyle.TYPE_DEFAULT) {
			if (ChooserHelper.hasAllMemberGroup() && customizeCheckBox != null) {
				customizeCheckBox.setChecked(false);
				MoaApplication.getInstance().getChosenGroups().clear();
			}
		}
		// Single choice ends the chooser through ChooserHelper.finishChoose. Multiple choice
		// broadcasts the contact and redraws.
		if (chooseParams != null && chooseParams.getChooseSession().getChoiceMode() == ChoiceMode.SINGLE_CHOICE) {
			ChooserHelper.finishChoose(getActivity(), true, chooseParams);
		} else {
			ChooserHelper.broadcastContact(getActivity(), contact);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Customize-mode group opening. It skips groups that are already checked and, when flagD is
	 * set, groups without subgroups. It checks no attendance status and pushes nothing onto the
	 * group stack.
	 */
	public void openGroup(final Group group) {
		if (getActivity() == null) {
			AppLogger.info("CompanyChooseFragment", "点击群组不触发点击效果3  getActivity is null");
			return;
		}
		List<Group> gList = chooseParams.getCheckedGroups();
		if (gList.contains(group)) {
			AppLogger.info("CompanyChooseFragment", "点击群组不触发点击效果4 ->" + gList.contains(group));
			return;
		}

		if (chooseParams.flagD) {
			int subChild = group.subGroupCount;
			AppLogger.info("CompanyChooseFragment", "点击群组不触发点击效果5 ->" + subChild);
			if (subChild <= 0) {
				return;
			}
		}
		Intent intent = new Intent(getActivity(), CoStructActivity.class);
		intent.putExtra("groupname", group.getName());
		intent.putExtra("serverid", group.getServerId());
		intent.putExtra("choose_param", chooseParams);
		startActivity(intent);
	}

	/**
	 * Does nothing while detached. The header is updated before the rows are marked, and one
	 * redraw follows both steps.
	 */
	public void refreshWorkAttendance() {
		if (getActivity() != null) {
			List<WorkAttendanceGroupStatueResponse> statusList = chooseParams.getAttendanceEntity().getStatusList();
			updateWorkAttendanceState();
			markGroupStatus(statusList);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 按考勤结果标记列表中各部门的状态<br>
	 *
	 * @param statusList
	 */
	public void markGroupStatus(List<WorkAttendanceGroupStatueResponse> statusList) {
		// Writes a status into each Group in items, and those objects are shared with the adapter.
		// A checked group is UN_MARK. An unchecked group takes the status of the response with its
		// id, except that SELF_MARK becomes UN_MARK, and it is UN_MARK when no response matches.
		for (Object object : items) {
			if (object instanceof Group) {
				Group group = (Group) object;
				if (chooseParams.getCheckedGroups().contains(group)) {
					group.groupStatue = PB_WaGroupStatus.WA_UN_MARK;
					continue;
				}
				group.groupStatue = PB_WaGroupStatus.WA_UN_MARK;
				for (WorkAttendanceGroupStatueResponse response : statusList) {
					if (response.groupId == group.serverId) {
						group.groupStatue = response.status;
						if (!chooseParams.getCheckedGroups().contains(group)
								&& group.groupStatue == PB_WaGroupStatus.WA_SELF_MARK) {
							group.groupStatue = PB_WaGroupStatus.WA_UN_MARK;
						}
						break;
					}

				}
				//如果没有被考勤过 开始判断
				if (group.groupStatue == PB_WaGroupStatus.WA_UN_MARK) {
					// An unmarked group that is the pid of a checked group, or is listed in its
					// parentServerids, becomes SUB_GROUP_MARK, and its own pid is added to that
					// list. Example: checked C has pid 10, so group 10 is marked and its pid, say
					// 3, is added. Group 3 is marked in the same pass only if it comes after group
					// 10 in items.
					for (Group checked : chooseParams.getCheckedGroups()) {
						if (group.serverId == checked.pid
								|| checked.parentServerids.contains(group.serverId)) {
							group.groupStatue = PB_WaGroupStatus.WA_SUB_GROUP_MARK;
							if (!checked.parentServerids.contains(group.pid)) {
								checked.parentServerids.add(group.pid);
							}
							break;
						}

					}
				}
			}

		}
	}

	/**
	 * 加载数据
	 *
	 * @param pullDown  是否下拉刷新
	 * @param showError 加载错误时是否显示出错提示
	 */
	public void loadData(boolean pullDown, boolean showError) {
		// With showGivenOnly set, the contacts and groups carried in chooseParams are shown directly and
		// no structure load is started.
		if (chooseParams.showGivenOnly) {
			// Hides the empty text and ends any pull-down before the given lists replace the
			// items.
			setEmptyState(1);
			pullListView.onPullDownRefreshComplete();
			pullListView.refreshLastUpdateTime();
			applyLoadedData(ContactChange.fromContacts(chooseParams.getContactList()),
					GroupItem.fromGroups(chooseParams.getGroupList()),  pullDown, null);
		} else {
			// Cancels an unfinished earlier load and drops the reference, so only the newest task
			// is kept.
			if (refreshTask != null && !refreshTask.isCancelled()) {
				refreshTask.cancel(true);
				refreshTask = null;
			}
			long oid = 1;
			refreshTask = StructureService.loadStructure(oid, pullDown, showError, new StructureService.OnPullRefreshCallback() {
				@Override
				public void onUpdateTimeCallback(long time) {
					// A time of 0 makes the header show the refresh time from
					// refreshLastUpdateTime instead of a time supplied by the load.
					if (time == 0) {
						pullListView.refreshLastUpdateTime();
						return;
					}
					pullListView.setLastUpdateTime(time);
				}

				@Override
				public void onPullDataCallback(RosterSnapshot snapshot) {
					// Results arriving after the fragment has been detached are dropped.
					if (getActivity() == null) {
						return;
					}
					// A null snapshot means the load failed. A pull-down just ends its spinner.
					// Otherwise the retry text appears when errors were asked for or the list is
					// still empty. Example: a first load that fails shows the retry prompt, but a
					// silent reload over a filled list keeps the list as it is.
					if (snapshot == null) {
						ProgressUtils.dismissProgress();
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AppLogger.info("CompanyChooseFragment", "组织结构数据加载失败.");
									if (pullDown) {
										pullListView.onPullDownRefreshComplete();
									} else {
										if (showError) {
											setEmptyState(0);
										} else if (!CollectionUtils.isNotEmpty(items)) {
											setEmptyState(0);
										}

									}
								}
							});
						}
					} else {
						final List<ContactChange> changeList = snapshot.contacts;
						// This local items shadows the field. Inside the Runnable it is the
						// snapshot's GroupItem list, passed on as groupItems, and
						// applyIncrementalData reaches the field through this.items.
						final List<GroupItem> items = snapshot.items;
						final Group pGroup = snapshot.group;
						// An unchanged snapshot is merged on the UI thread after the empty text is
						// hidden and any pull-down ends. A changed snapshot is passed to
						// applyLoadedData without posting to the UI thread, and that method does
						// not end a pull-down itself.
						if (!snapshot.changed) {
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										setEmptyState(1);
										pullListView.onPullDownRefreshComplete();
										pullListView.refreshLastUpdateTime();
										applyIncrementalData(changeList, items, pullDown, pGroup);
									}
								});
							}
						} else {
							applyLoadedData(changeList, items,  pullDown, pGroup);
						}
					}
				}

				// The person count from the load is ignored here. personNumber changes only
				// through updatePersonNumber.
				@Override
				public void onPersonNumberCallback(long pesonNum) {
				}
			});
		}
	}

	/**
	 * 用加载到的全部数据重建列表
	 */
	public void applyLoadedData(final List<ContactChange> changeList,
								List<GroupItem> groupItems, boolean pullDown, Group parentGroup) {
		// When both lists are empty and this is not a pull-down, a progress dialog is shown.
		// applyIncrementalData dismisses it later.
		if (!CollectionUtils.isNotEmpty(changeList) && !CollectionUtils.isNotEmpty(groupItems)) {
			if (getActivity() != null && !pullDown) {
				ProgressUtils.showProgress(getActivity(), 0);
			}
		}
		boolean allowContact = shouldShowContacts();
		boolean allowCustomize = ChooserHelper.canChooseCustomize(chooseParams);
		List<Contact> contactList = new ArrayList<Contact>();
		List<Group> galleryList = new ArrayList<Group>();
		// Contacts are kept only in modes that list people, or when customize choosing allows
		// them. An IllegalArgumentException from the sort, which Java's sort throws for an
		// inconsistent comparator, is swallowed, and the list keeps whatever order it reached.
		if (allowContact || allowCustomize) {
			try {
				Collections.sort(changeList, new ContactChangeComparator());
			} catch (IllegalArgumentException e) {
			}

			for (ContactChange change : changeList) {
				Contact contact = change.contact;
				if (contact != null && !contactList.contains(contact)) {
					contactList.add(contact);
				}
			}
		}

		// Duplicates are dropped by equals. A null group ends the method before items is cleared,
		// so the previous list stays on screen.
		for (GroupItem item : groupItems) {
			Group group = item.group;

			if (group == null) {
				return;
			}
			if (!galleryList.contains(group)) {
				galleryList.add(group);
			}
		}
		items.clear();
		// 按父部门中记录的顺序排列子部门
		sortGroupsByOrder(parentGroup, galleryList);
		if (CollectionUtils.isNotEmpty(galleryList)) {
			items.addAll(galleryList);
		}
		items.addAll(contactList);
		try {
			Collections.sort(items, new ContactComparator());
		} catch (IllegalArgumentException e) {
		}
		imageWorker.setPictureProvider(new ContactPictureProvider(items));
		// The adapter needs separate group and contact counts, which are taken by scanning the
		// rebuilt list.
		int contactCount = 0, groupCount = 0;
		for (Object obj : items) {
			if (obj instanceof Contact) {
				contactCount++;
			} else if (obj instanceof Group) {
				groupCount++;
			}
		}
		adapter.setCounts(groupCount, contactCount);
		adapter.notifyDataSetChanged();
		if (chooseParams != null && chooseParams.getChooseMode() == ChooserType.TYPE_CHOOSE_WORKATTENDANCE) {
			refreshWorkAttendance();
		}
	}

	/**
	 * 加载网络数据
	 */
	public void applyIncrementalData(List<ContactChange> changeList,
									 List<GroupItem> groupItems,  boolean pullDown, Group parentGroup) {
		AppLogger.info("CompanyChooseFragment", "请求公司数据 网络回调。父部门：" + parentGroup);
		MoaApplication.getInstance().getCurrentContact();
		if (pullDown) {
			pullListView.onPullDownRefreshComplete();
		}

		// Dismisses the progress dialog from applyLoadedData when the list is still empty and this
		// is not a pull-down, or when the list holds only the NoGroupMarker.
		if (!CollectionUtils.isNotEmpty(items)) {
			if (!pullDown) {
				ProgressUtils.dismissProgress();
			}
		}

		if (this.items != null && this.items.size() == 1 && (this.items.get(0) instanceof RosterEntries.NoGroupMarker)) {
			ProgressUtils.dismissProgress();
		}

		List<Contact> contactList = new ArrayList<Contact>();
		List<Group> galleryList = new ArrayList<Group>();
		for (Object obj : this.items) {
			if (obj instanceof Contact) {
				Contact contact = (Contact) obj;
				if (!contactList.contains(contact)) {
					contactList.add(contact);
				}
			} else if (obj instanceof Group) {
				Group group = (Group) obj;
				if (!galleryList.contains(group)) {
					galleryList.add(group);
				}
			}
		}

		boolean allowContact = shouldShowContacts();
		boolean allowCustomize = ChooserHelper.canChooseCustomize(chooseParams);
		if (allowContact || allowCustomize) {
			for (ContactChange change : changeList) {
				if (change.contact == null) {
					continue;
				}
				if (change.contact != null) {
					// ADD, NOCHANGE and UPDATE insert a contact or replace the equal one at its
					// index. DELETE removes it. Other change types are ignored. The contacts are
					// then sorted by name, and a sort failure is swallowed.
					if (change.changeType == ChangeType.ADD
							|| change.changeType == ChangeType.NOCHANGE
							|| change.changeType == ChangeType.UPDATE) {
						if (!contactList.contains(change.contact)) {
							contactList.add(change.contact);
						} else {
							int replaceIndex = contactList.indexOf(change.contact);
							contactList.set(replaceIndex, change.contact);
						}

					} else if (change.changeType == ChangeType.DELETE) {
						if (contactList.contains(change.contact)) {
							contactList.remove(change.contact);
						}
					}
				}
			}
			try {
				Collections.sort(contactList, new ContactNameComparator());
			} catch (IllegalArgumentException e) {
			}
		}

		for (GroupItem item : groupItems) {
			if (item.changeType == ChangeType.ADD || item.changeType == ChangeType.NOCHANGE ||
					item.changeType == ChangeType.UPDATE) {
				//处理含考勤状态的部门合并
				markWorkAttendanceStatus(item);
				if (!galleryList.contains(item.group)) {
					// New groups go to the front, so several new groups end up in reverse input
					// order until sortGroupsByOrder reorders them.
					galleryList.add(0, item.group);
				} else {
					int replaceIndex = galleryList.indexOf(item.group);
					Group oldGroup = galleryList.get(replaceIndex);
					// An equal group is replaced only when its name, subgroup count or member
					// count differ. Example: an old group "Sales" with 3 subgroups and 10 members
					// is replaced by "Sales" with 3 and 12, but not by an identical copy, which
					// would keep the old object and its status.
					if (!(oldGroup.getName().equals(item.group.getName()) && oldGroup.subGroupCount == item.group.subGroupCount
							&& oldGroup.memberCount == item.group.memberCount)) { //有变化时才替换
						galleryList.set(replaceIndex, item.group);
					}
				}
			} else if (item.changeType == ChangeType.DELETE) {
				if (galleryList.contains(item.group)) {
					galleryList.remove(item.group);
				}
			}
		}
		// 刷新

		int contactCount = contactList.size();
		int galleryCount = galleryList.size();

		this.items.clear();

		sortGroupsByOrder(parentGroup, galleryList);
		if (CollectionUtils.isNotEmpty(galleryList)) {
			this.items.addAll(galleryList);
		}
		this.items.addAll(contactList);
		try {
			Collections.sort(this.items, new ContactComparator());
		} catch (IllegalArgumentException e) {
		}

		adapter.setCounts(galleryCount, contactCount);
		adapter.notifyDataSetChanged();

		if (chooseParams != null && chooseParams.getChooseMode() == ChooserType.TYPE_CHOOSE_WORKATTENDANCE) {
			refreshWorkAttendance();
		}
	}

	/**
	 * Applies the markGroupStatus rules to one incoming group, only in work-attendance mode with a
	 * status list. Unlike markGroupStatus it does not reset the status first. A group with no
	 * matching response keeps the status it arrived with, and only an UN_MARK status goes on to
	 * the subgroup check, which stops at the first checked group that matches.
	 */
	public void markWorkAttendanceStatus(GroupItem item) {
		if (chooseParams != null && chooseParams.getChooseMode() == ChooserType.TYPE_CHOOSE_WORKATTENDANCE
				&& chooseParams.getAttendanceEntity().getStatusList() != null) {
			List<WorkAttendanceGroupStatueResponse> statusList = chooseParams.getAttendanceEntity().getStatusList();
			if (chooseParams.getCheckedGroups().contains(item.group)) {
				item.group.groupStatue = PB_WaGroupStatus.WA_UN_MARK;
				return;
			}
			for (WorkAttendanceGroupStatueResponse response : statusList) {
				if (response.groupId == item.group.getServerId()) {
					item.group.groupStatue = response.status;
					if (!chooseParams.getCheckedGroups().contains(item.group)
							&& item.group.groupStatue == PB_WaGroupStatus.WA_SELF_MARK) {
						item.group.groupStatue = PB_WaGroupStatus.WA_UN_MARK;
					}

					break;
				}
			}
			//如果没有被考勤过 开始判断
			if (item.group.groupStatue == PB_WaGroupStatus.WA_UN_MARK) {
				for (Group checked : chooseParams.getCheckedGroups()) {
					if (item.group.serverId == checked.pid || checked.parentServerids.contains(item.group.serverId)) {
						item.group.groupStatue = PB_WaGroupStatus.WA_SUB_GROUP_MARK;
						if (!checked.parentServerids.contains(item.group.pid)) {
							checked.parentServerids.add(item.group.pid);
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * True when there are no parameters. False in the work-attendance, department-single, group
	 * and customize modes. Customize mode brings contacts in through
	 * ChooserHelper.canChooseCustomize instead.
	 */
	public boolean shouldShowContacts() {
		return chooseParams == null
				|| (chooseParams.getChooseMode() != ChooserType.TYPE_CHOOSE_WORKATTENDANCE
				&& chooseParams.getChooseMode() != ChooserType.TYPE_CHOOSE_DEPART_SINGLE
				&& chooseParams.getChooseMode() != ChooserType.TYPE_CHOOSE_GROUP
				&& chooseParams.getChooseMode() != ChooserType.TYPE_CHOOSE_CUSTOMIZE);

	}

	/**
	 * 设置空视图ui<br>
	 *
	 * @param type 0 出错可点击重试 1 隐藏 2 显示空文本
	 */
	public void setEmptyState(int type) {
		switch (type) {
			case 0: {
				emptyText.setVisibility(View.VISIBLE);
				emptyText.setText(R.string.touch_the_screen_to_retry);
				// The retry tap clears the text and reloads with showError true, so a second
				// failure shows the retry text again. Codes other than 0, 1 and 2 change nothing.
				emptyText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						emptyText.setText("");
						loadData(false, true);
					}
				});
			}
			break;
			case 1: {
				emptyText.setVisibility(View.GONE);
			}
			break;
			case 2: {
				emptyText.setVisibility(View.VISIBLE);
				emptyText.setText("");
			}
			break;
		}
	}

	/**
	 * Redraws the rows and re-reads the header check boxes from the shared selection.
	 */
	public void refreshUi() {
		adapter.notifyDataSetChanged();
		syncCheckStates();
	}

	/**
	 * 设置全公司开关状态等<br>
	 */
	public void syncCheckStates() {
		// The all-member box follows MoaApplication's flag. The customize box follows
		// hasAllMemberGroup in the default style. In the contact style it follows whether the
		// session contains the current contact.
		if (allCheckBox != null) {
			if (MoaApplication.getInstance() != null) {
				allCheckBox.setChecked(MoaApplication.getInstance().isAllMemberChosen());
			}
		}

		if (customizeCheckBox != null && chooseParams != null
				&& chooseParams.getChooseMode() == ChooserType.TYPE_CHOOSE_CUSTOMIZE) {
			if (chooseParams.headerStyle == HeaderStyle.TYPE_DEFAULT) {
				customizeCheckBox.setChecked(ChooserHelper.hasAllMemberGroup());
			} else {
				Contact contact = MoaApplication.getInstance().getCurrentContact();
				customizeCheckBox.setChecked(chooseParams.getChooseSession().contains(contact));
			}
		}
	}

	/**
	 * 刷新与该部门相关的上级部门的考勤状态<br>
	 *
	 * @param group
	 */
	public void refreshGroupStatus(Group group) {
		if (adapter != null) {
			List<Long> parentIds = group.parentServerids;
			for (Object obj : items) {
				if (obj instanceof Group) {
					Group g = (Group) obj;
					if (parentIds.contains(g.getServerId()) && !WorkAttendanceHelper.isGroupChosen(g.getServerId())) {
						g.groupStatue = PB_WaGroupStatus.WA_UN_MARK;
						for (Group checkedItem : MoaApplication.getInstance().getChosenGroups()) {
							if (!checkedItem.equals(group)
									&& (checkedItem.parentServerids.contains(g.getServerId()) || checkedItem.pid == g
									.getServerId())) {
								g.groupStatue = PB_WaGroupStatus.WA_SUB_GROUP_MARK;
								break;
							}
						}
					}
				}
			}

			WorkAttendanceHelper.refreshGroupState(group, chooseParams);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reorders the list in place by the parent's gSIds. Groups whose ids are not listed are
	 * dropped, and ids without a group are skipped. Example: gSIds [7, 3, 9] and groups [3, 9, 7,
	 * 4] give [7, 3, 9]. The method does nothing when the parent, its order list or the group list
	 * is missing or empty. With duplicate server ids the later group wins.
	 */
	private void sortGroupsByOrder(Group parent, List<Group> galleryList) {
		if (parent == null || parent.groupBlob == null || parent.groupBlob.gSIds == null || parent.groupBlob.gSIds.size() <= 0
				|| galleryList == null || galleryList.size() <= 0) {
			return;
		}
		List<Long> gSIds = parent.groupBlob.gSIds;
		if (gSIds != null) {
			if (gSIds.size() != galleryList.size()) {
				// A size mismatch is only logged. The reordering below still runs.
				Log.i("CompanyChooseFragment", String.format("order gSId size = %s; groups size = %s ", gSIds.size(), galleryList.size()));
			}
			Map<Long, Group> map = new HashMap<Long, Group>();
			for (Group group : galleryList) {
				if (group == null) {
					continue;
				}
				map.put(group.serverId, group);
			}
			galleryList.clear();
			for (Long orderedId : gSIds) {
				Group group = map.get(orderedId);
				if (group == null) {
					continue;
				}
				galleryList.add(group);
			}

		}
	}

	/**
	 * Implemented by the host activity to handle the choose-a-group entries in the PERSON_CHAT,
	 * MIX and customize headers.
	 */
	public interface EnterItemListener {
		void onEnterItemClick();
	}

}
