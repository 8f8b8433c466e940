/*
 * Screen for picking a single member, starting from group and contact IDs passed in the launching
 * intent. A contact loader does the loading and calls back through the load-callback interface
 * using this activity's executor; each display callback moves onto the UI thread before it touches
 * displayItems. Groups are inserted at the front in arrival order and contacts are appended after
 * them, and the picture provider relies on that order to map rows to contact thumbnails. Tapping a
 * group opens a structure screen for it, and tapping a contact adds it to the application-wide
 * selection and launches the chooser.
 */
package com.garsadex.pocket.uin.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseUmengStatisActivity;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.roster.activity.CoStructActivity;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.adapters.ChooserListAdapter;
import com.garsadex.pocket.roster.activity.chooser.fragments.ChooserHelper;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.ProgressUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GroupFilterChooseActivity extends BaseUmengStatisActivity
		implements AdapterView.OnItemClickListener, GroupFilterCallbacks.LoadCallback {

	private PullListView pullListView;
	private ListView listView;
	private TextView emptyView;

	private ChooserListAdapter adapter;

	/**
	 * Mixed list of Group and Contact objects that backs the adapter; it is changed only inside
	 * UI-thread runnables.
	 */
	private List<Object> displayItems;
	/**
	 * IDs from key_long_ids, handed to the loader on every resume and on every retry.
	 */
	private Set<Long> selectedIds;
	private ChooserParamHolder paramHolder;
	private String packageName;
	private String className;

	private GroupFilterLoaders.ContactLoader contactLoader;

	/**
	 * IDs from key_contact_ids, loaded in a second call and only when the list is non-empty.
	 */
	private List<Long> contactIds;

	private ExecutorService executor;

	/**
	 * The last contact list delivered; picProvider uses it to find thumbnails for the tail of
	 * displayItems.
	 */
	private List<Contact> contacts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_filter_choose);
		// picProvider is a field initializer, so it is already assigned before onCreate runs.
		imageWorker.setPictureProvider(picProvider);
		this.contactIds = new ArrayList<Long>();
		// Extras must be read before initChooserParams, because the builder uses packageName and
		// className.
		readIntentExtras();
		setupTitleBar();
		initChooserParams();
		displayItems = new ArrayList<Object>();
		adapter = new ChooserListAdapter(this, displayItems);
		adapter.setImageLoader(imageWorker);
		adapter.setParamHolder(paramHolder);
		adapter.setHideCount(true);
		contactLoader = new GroupFilterLoaders.ContactLoader(this);
		executor = Executors.newSingleThreadExecutor();
		initListView();

		AndroidUtils.applyEnterAnimation(this);
	}

	@Override
	public void finish() {
		super.finish();
		AndroidUtils.applyExitAnimation(this);
	}

	public void setupTitleBar() {
		TitleBar bar = TitleBar.createTitleWithListener(this,
				R.string.title_choose_member, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Only the left title button is handled, and it closes the screen.
						switch (v.getId()) {
						case R.id.view_title_left: {
							GroupFilterChooseActivity.this.finish();
							break;
						}
						}
					}
				}, TextView.class, R.string.cancel, TitleBar.separatorMarker);
		bar.hideBottomLine();
	}

	public void initChooserParams() {
		ChooserParamHolder.Builder paramBuilder = new ChooserParamHolder.Builder();
		// Single-choice person picking that leaves out the current user.
		paramBuilder
				.withChooseMode(ChooserType.TYPE_CHOOSE_PERSON_NORMAL)
				.withActivityInfo(className, packageName)
				.withExtensionTag(2)
				.withIncludeSelf(false)
				.withSingleChoice(true)
				.withTitleName(
						getString(R.string.title_choose_member));

		paramHolder = paramBuilder.build();
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		long[] longIds = intent.getLongArrayExtra("key_long_ids");
		long[] contactIds = intent.getLongArrayExtra("key_contact_ids");
		this.packageName = intent.getStringExtra("key_package_name");
		this.className = intent.getStringExtra("key_class_name");

		if (selectedIds == null) {
			selectedIds = new HashSet<Long>();
		}
		if (longIds != null) {
			for (long id : longIds) {
				selectedIds.add(id);
			}
		}
		if (contactIds != null) {
			for (long id : contactIds) {
				this.contactIds.add(id);
			}
		}
	}

	public void initListView() {
		pullListView = (PullListView) findViewById(R.id.pull);
		pullListView.setPullLoadEnabled(false);
		pullListView.setPullRefreshEnabled(false);
		listView = pullListView.getRefreshableView();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		emptyView = (TextView) findViewById(R.id.txt_null_fresh);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so coming back to this screen loads again; the contains checks in
		// the show callbacks keep items from being duplicated.
		contactLoader.load(selectedIds);
		if (CollectionUtils.isNotEmpty(contactIds)) {
			contactLoader.load(contactIds);
		}
	}

	@Override
	public String getEmptyText() {
		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (executor != null) {
			// shutdownNow interrupts running load tasks; plain shutdown is used only if that call
			// throws.
			try {
				executor.shutdownNow();
			} catch (Exception e) {
				executor.shutdown();
			}
		}
	}

	@Override
	public ExecutorService getExecutor() {
		return executor;
	}

	@Override
	public void showGroups(final List<Group> groups) {
		if (!isFinishing()) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// index advances only for groups that are new, so they keep their arrival
					// order at the front. For example, with groups A, B and C where B is already
					// shown, A goes in at 0 and C at 1.
					int index = 0;
					for (Group group : groups) {
						if (!displayItems.contains(group)) {
							displayItems.add(index, group);
							index++;
						}
					}
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void showContacts(final List<Contact> contactList) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// contacts is replaced even when the list is empty or null, and from then on
				// picProvider returns no pictures.
				contacts = contactList;
				if (CollectionUtils.isNotEmpty(contactList)) {
					for (Contact contact : contacts) {
						if (!displayItems.contains(contact)) {
							displayItems.add(contact);
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void showLoadError(ResultCallback.CallbackResult cr) {
		if (!isFinishing()) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					emptyView.setVisibility(View.VISIBLE);
					// The empty view becomes a retry button that clears the current items and
					// repeats the loads done in onResume.
					emptyView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (CollectionUtils.isNotEmpty(displayItems)) {
								displayItems.clear();
								adapter.notifyDataSetChanged();
							}
							contactLoader.load(selectedIds);
							if (CollectionUtils.isNotEmpty(contactIds)) {
								contactLoader.load(contactIds);
							}
							emptyView.setVisibility(View.GONE);
						}
					});
				}
			});
		}
	}

	@Override
	public void showLoading() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ProgressUtils.showProgress(GroupFilterChooseActivity.this, 0);
			}
		});
	}

	@Override
	public void hideLoading() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ProgressUtils.dismissProgress();
			}
		});
	}

	public ImageLoader.PictureProvider picProvider = new ImageLoader.PictureProvider() {

		@Override
		public PictureInfo getPictureInfo(int index) {
			// Contacts are taken to fill the tail of displayItems. With 5 items and 3 contacts,
			// index 3 becomes 1, while indices below 2 give no picture.
			if (contacts == null || index < (displayItems.size() - contacts.size())) {
				return null;
			}
			index -= (displayItems.size() - contacts.size());
			PictureInfo pi = null;
			if (index >= 0 && index < contacts.size()) {
				Contact bean = contacts.get(index);
				// Small contact picture built from the contact's thumb label.
				pi = PictureInfo.newContactSmall(bean.getThumbLabel());
			}
			return pi;
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// position indexes displayItems directly, and any exception here, such as an out-of-range
			// index, is caught and printed.
			Object o = displayItems.get(position);
			if (o instanceof Group) {
				Group g = (Group) o;
				// Only groups with a positive serverId open the structure screen; tapping any
				// other group does nothing.
				if (g.serverId > 0) {
					Intent intent = new Intent(this, CoStructActivity.class);
					intent.putExtra("groupname", g.getName());
					intent.putExtra("serverid", g.getServerId());
					intent.putExtra("extra.search", true);
					intent.putExtra("choose_param", paramHolder);
					startActivity(intent);
				}
			} else if (o instanceof Contact) {
				Contact contact = (Contact) o;
				// The contact is added to the application-wide selection before the chooser is
				// launched with the same parameters.
				MoaApplication.getInstance().getContactSelection().addContact(contact);
				ChooserHelper.launchChooser(this, true, paramHolder);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
