/*
 * Hosts a fragment that loads phone rows from the contacts provider with a CursorLoader, merges
 * them into one SimpleContact per contact id and hands the list to a sectioned adapter. The
 * fragment reports an empty, filled or failed load back to the activity, which toggles the title
 * alert view. SimpleContact and SimpleAccount are Parcelable, and the same contact list object is
 * passed to the search screen through the application.
 */
package com.garsadex.pocket.uin.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.protobuf.PB_RstAccountStatus;
import com.garsadex.pocket.ui.common.TitleBar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the phone's contacts (name and numbers, grouped by the first letter of the system sort
 * key) in a fragment; a search row on top opens the search screen, and each row's invite button
 * opens an SMS invitation to the contact's first number. Subclasses give their own fragment,
 * adapter and title.
 */
public class ContactListActivity extends BaseFragmentActivity {

	protected TitleBar titleBar;
	protected CursorLoaderListFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_list_uincommon);
		initTitleBar();
		fragment = createFragment();
		// commit is asynchronous, so the fragment's views exist only after the transaction runs,
		// not when onCreate returns.
		getSupportFragmentManager().beginTransaction().replace(R.id.fl_contact_list_uincommon, fragment).commit();
	}

	public void initTitleBar() {
		titleBar = TitleBar.createTitleWithListener(this, R.string.contact_list_title_uincommon,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only the left title button closes the screen; other clicks routed here
						// are ignored.
						if (v.getId() == R.id.view_title_left) {
							finish();
						}
					}
				}, TextView.class, R.string.title_cancel);
	}

	protected CursorLoaderListFragment createFragment() {
		return new CursorLoaderListFragment();
	}

	/**
	 * The contacts were read and at least one has a number.
	 */
	public void onDataReady() {
		findViewById(R.id.title_alert).setVisibility(View.GONE);
	}

	public void onDataEmpty() {
		findViewById(R.id.title_alert).setVisibility(View.VISIBLE);
	}

	/**
	 * The contacts could not be read (no permission or no provider).
	 */
	public void onDataError() {
		findViewById(R.id.title_alert).setVisibility(View.VISIBLE);
	}

	/**
	 * Opens the SMS editor addressed to the contact's first number with the invitation text.
	 */
	public static void inviteBySms(Context context, SimpleContact contact) {
		// A contact with no numbers opens nothing; only the first number is ever used.
		if (contact == null || contact.getAccounts().isEmpty()) {
			return;
		}
		// The smsto scheme makes an SMS app open its editor with the number as recipient.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + contact.getAccounts().get(0).getAccount()));
		intent.putExtra("sms_body", context.getString(R.string.contact_invite_sms_uincommon));
		// NEW_TASK lets this start from a Context that is not an Activity, such as the adapter's
		// context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Any failure to start, such as no app handling the intent, is ignored and nothing is
		// shown.
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			// no SMS app
		}
	}

	/**
	 * One phone number of a contact.
	 */
	public static class SimpleAccount implements Parcelable {
		public String account;
		/** set by the add-user reply: whether the number already belongs to a company */
		public PB_RstAccountStatus mAccountStatus;

		public SimpleAccount() {
		}

		public SimpleAccount(String account) {
			this.account = account;
		}

		public String getAccount() {
			return account;
		}

		public void setAccount(String account) {
			this.account = account;
		}

		public PB_RstAccountStatus getmAccountStatus() {
			return mAccountStatus;
		}

		public void setmAccountStatus(PB_RstAccountStatus mAccountStatus) {
			this.mAccountStatus = mAccountStatus;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(account);
			// A null status is written as -1; otherwise the enum's ordinal, so createFromParcel
			// depends on the same enum order on both sides.
			dest.writeInt(mAccountStatus == null ? -1 : mAccountStatus.ordinal());
		}

		public static final Creator<SimpleAccount> CREATOR = new Creator<SimpleAccount>() {
			@Override
			public SimpleAccount createFromParcel(Parcel source) {
				SimpleAccount a = new SimpleAccount(source.readString());
				int status = source.readInt();
				// Negative reads back as null; any other value indexes the enum's values in
				// ordinal order.
				a.mAccountStatus = status < 0 ? null : PB_RstAccountStatus.values()[status];
				return a;
			}

			@Override
			public SimpleAccount[] newArray(int size) {
				return new SimpleAccount[size];
			}
		};
	}

	/**
	 * A phone contact: its name, the system sort key (pinyin for Chinese names) and its numbers.
	 */
	public static class SimpleContact implements Parcelable {
		public long id;
		public String name;
		public String sortKey;
		public List<SimpleAccount> accounts = new ArrayList<SimpleAccount>();

		public SimpleContact() {
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public List<SimpleAccount> getAccounts() {
			return accounts;
		}

		public void setAccounts(List<SimpleAccount> accounts) {
			this.accounts = accounts;
		}

		/**
		 * "A".."Z" from the sort key, "#" for anything else.
		 */
		public String getSection() {
			// Falls back to the name when there is no sort key. Example: sort key "zhang san"
			// gives "Z"; a name starting with a Chinese character and no sort key gives "#".
			String key = sortKey != null && sortKey.length() > 0 ? sortKey : name;
			if (key == null || key.length() == 0) {
				return "#";
			}
			char c = Character.toUpperCase(key.charAt(0));
			return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
		}

		/**
		 * Case-insensitive match on name, sort key or any number.
		 */
		public boolean matches(String query) {
			// query must not be null; only the name and sort key are lowercased for comparison.
			String q = query.toLowerCase();
			if (name != null && name.toLowerCase().contains(q)) {
				return true;
			}
			// Spaces are removed from both sides, so "zhangsan" matches the sort key "zhang san".
			if (sortKey != null && sortKey.toLowerCase().replace(" ", "").contains(q.replace(" ", ""))) {
				return true;
			}
			for (SimpleAccount a : accounts) {
				// Numbers are matched against the query as typed, without lowercasing or removing
				// spaces.
				if (a.account != null && a.account.contains(query)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(id);
			dest.writeString(name);
			dest.writeString(sortKey);
			// The field order here must match createFromParcel exactly.
			dest.writeTypedList(accounts);
		}

		public static final Creator<SimpleContact> CREATOR = new Creator<SimpleContact>() {
			@Override
			public SimpleContact createFromParcel(Parcel source) {
				SimpleContact c = new SimpleContact();
				c.id = source.readLong();
				c.name = source.readString();
				c.sortKey = source.readString();
				// Reads the numbers into the list already created by the field initializer.
				source.readTypedList(c.accounts, SimpleAccount.CREATOR);
				return c;
			}

			@Override
			public SimpleContact[] newArray(int size) {
				return new SimpleContact[size];
			}
		};
	}

	/**
	 * Contact rows with a letter section header on the first row of each letter.
	 */
	public static class ContactAdapter extends ContactSearchAdapter {

		public static class ViewHolder {
			public TextView name;
			public Button inviteButton;
			public TextView numbers;
			public FrameLayout sectionContainer;
			public TextView section;
			public ImageView line;
		}

		public ContactAdapter(Context context, List<SimpleContact> contacts) {
			super(context, contacts);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// The holder is created once per new row and kept in its tag, so recycled rows skip
			// the view lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.new_item_content_list, parent, false);
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.inviteButton = (Button) convertView.findViewById(R.id.btn_invite);
				holder.numbers = (TextView) convertView.findViewById(R.id.tv_number_muti_line);
				holder.sectionContainer = (FrameLayout) convertView.findViewById(R.id.frame_section_container);
				holder.section = (TextView) convertView.findViewById(R.id.txt_sections);
				holder.line = (ImageView) convertView.findViewById(R.id.img_line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final SimpleContact contact = contacts.get(position);
			holder.name.setText(contact.getName());
			StringBuilder numbers = new StringBuilder();
			for (SimpleAccount account : contact.getAccounts()) {
				if (numbers.length() > 0) {
					numbers.append('\n');
				}
				numbers.append(account.account);
			}
			holder.numbers.setText(numbers);
			holder.inviteButton.setText(R.string.contact_invite_uincommon);
			holder.inviteButton.setVisibility(View.VISIBLE);
			// The listener is set again on every bind because a recycled row would otherwise
			// invite its previous contact.
			holder.inviteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					inviteBySms(context, contact);
				}
			});
			setupSection(position, holder.section, holder.sectionContainer);
			setupLine(position, holder.line);
			return convertView;
		}

		/**
		 * Shows the letter above the first contact of each letter and hides it on the others.
		 */
		protected void setupSection(int position, TextView section, FrameLayout sectionContainer) {
			String current = contacts.get(position).getSection();
			// A letter starts wherever it differs from the row before, so headers are right only
			// when rows with the same letter are adjacent, as the sort-key order from the loader
			// gives.
			boolean first = position == 0 || !current.equals(contacts.get(position - 1).getSection());
			if (first) {
				section.setText(current);
				sectionContainer.setVisibility(View.VISIBLE);
			} else {
				sectionContainer.setVisibility(View.GONE);
			}
		}

		/**
		 * The divider under a row is hidden when the next row starts a new letter or it is the last.
		 */
		protected void setupLine(int position, ImageView line) {
			// position + 1 is read only when this is not the last row, because the || check stops
			// first.
			boolean last = position == contacts.size() - 1
					|| !contacts.get(position).getSection().equals(contacts.get(position + 1).getSection());
			line.setVisibility(last ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Reads the phone numbers through a CursorLoader and groups them by contact.
	 */
	public static class CursorLoaderListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

		/**
		 * Column order is fixed: onLoadFinished reads id, name, number and sort key by indexes 0
		 * to 3.
		 */
		private static final String[] PROJECTION = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY};

		protected ListView listView;
		protected List<SimpleContact> contacts = new ArrayList<SimpleContact>();
		protected ContactAdapter adapter;
		protected TextView searchView;

		@Override
		public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
								 @Nullable Bundle savedInstanceState) {
			listView = new ListView(getActivity());
			searchView = new TextView(getActivity());
			int pad = (int) (12 * getResources().getDisplayMetrics().density);
			searchView.setPadding(pad, pad, pad, pad);
			searchView.setGravity(Gravity.CENTER_VERTICAL);
			searchView.setText(getSearchHint());
			searchView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startSearch();
				}
			});
			LinearLayout root = new LinearLayout(getActivity());
			root.setOrientation(LinearLayout.VERTICAL);
			root.addView(searchView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return root;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			adapter = createAdapter();
			listView.setAdapter(adapter);
			// The adapter is set before the loader starts, because onLoadFinished calls
			// notifyDataSetChanged on it.
			getLoaderManager().initLoader(0, null, this);
		}

		protected ContactAdapter createAdapter() {
			return new ContactAdapter(getActivity(), contacts);
		}

		/**
		 * Header rows a subclass puts above the contacts in the list.
		 */
		protected int getExtraHeaderCount() {
			return 0;
		}

		protected String getSearchHint() {
			// getString needs an attached fragment, so an empty hint is used until it is attached.
			return isAdded() ? getString(R.string.search_by_name_or_pinyin) : "";
		}

		/**
		 * Hands the loaded list to the search screen through the application and opens it.
		 */
		protected void startSearch() {
			// Passes this fragment's contact list so the search screen works on the contacts
			// already loaded.
			MoaApplication.getInstance().setContactCache(contacts);
			startActivity(new Intent(getActivity(), ContactSearchActivity.class));
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// One row per phone number, sorted by the primary sort key, so a contact with several
			// numbers yields several rows.
			return new CursorLoader(getActivity(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION,
					null, null, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			Activity activity = getActivity();
			// A null cursor is reported as an error, and the list keeps whatever it showed before.
			if (cursor == null) {
				if (activity instanceof ContactListActivity) {
					((ContactListActivity) activity).onDataError();
				}
				return;
			}
			// The LinkedHashMap keeps contacts in the order their first row appears, which is the
			// sort-key order.
			Map<Long, SimpleContact> byId = new LinkedHashMap<Long, SimpleContact>();
			// The loader can deliver the same cursor again after it was read, so it is rewound
			// before each pass.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				long contactId = cursor.getLong(0);
				String number = cursor.getString(2);
				// Rows without a number are skipped, so a contact with no number never appears in
				// the list.
				if (number == null) {
					continue;
				}
				SimpleContact contact = byId.get(contactId);
				if (contact == null) {
					contact = new SimpleContact();
					contact.id = contactId;
					// Name and sort key come from the contact's first row; later rows only add
					// numbers.
					contact.name = cursor.getString(1);
					contact.sortKey = cursor.getString(3);
					byId.put(contactId, contact);
				}
				// Spaces and dashes are removed, so "138-0013 8000" becomes "13800138000".
				contact.accounts.add(new SimpleAccount(number.replace(" ", "").replace("-", "")));
			}
			// The list is refilled in place because the adapter and the search cache hold this
			// same object.
			contacts.clear();
			contacts.addAll(byId.values());
			adapter.notifyDataSetChanged();
			// Only a ContactListActivity host is told the outcome; other hosts get the list alone.
			if (activity instanceof ContactListActivity) {
				if (contacts.isEmpty()) {
					((ContactListActivity) activity).onDataEmpty();
				} else {
					((ContactListActivity) activity).onDataReady();
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// The cursor is no longer usable here, so the rows built from it are dropped and the
			// list is emptied.
			contacts.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
