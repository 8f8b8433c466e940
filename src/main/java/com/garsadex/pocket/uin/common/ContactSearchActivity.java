/*
 * Builds a search screen over the application-wide contact cache. onCreate copies the cache into
 * allContacts and then wires the result list, search field and cancel button. Each edit of the
 * field reruns search with the trimmed text, refilling the contacts list in place and telling the
 * adapter to redraw. Subclasses can swap the row adapter through createAdapter and the hint
 * through getSearchHint.
 */
package com.garsadex.pocket.uin.common;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.uin.common.ContactListActivity.SimpleContact;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the contact list that the list screen left in MoaApplication's contact cache; the
 * results (by name, pinyin sort key or number) fill `contacts` as the user types.
 */
public class ContactSearchActivity extends BaseFragmentActivity {

	/** every contact that can be found */
	protected final List<SimpleContact> allContacts = new ArrayList<SimpleContact>();
	/** the current results, shown by searchAdapter */
	protected final List<SimpleContact> contacts = new ArrayList<SimpleContact>();
	protected ContactSearchAdapter searchAdapter;
	protected ListView resultListView;
	protected EditText searchEdit;
	protected Button cancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_search_uincommon);
		// Data is loaded before the views, and the adapter gets the still empty contacts list, so
		// nothing shows until the user types.
		initData();
		initViews();
	}

	public void initData() {
		allContacts.clear();
		// The cache holds elements of unknown type: only SimpleContact entries are kept, other
		// objects are skipped, and a null cache leaves allContacts empty.
		List<?> cache = MoaApplication.getInstance().getContactCache();
		if (cache != null) {
			for (Object o : cache) {
				if (o instanceof SimpleContact) {
					allContacts.add((SimpleContact) o);
				}
			}
		}
	}

	public void initViews() {
		resultListView = (ListView) findViewById(R.id.lv_contact_search_uincommon);
		searchEdit = (EditText) findViewById(R.id.et_contact_search_uincommon);
		cancelButton = (Button) findViewById(R.id.btn_contact_search_cancel_uincommon);
		searchAdapter = createAdapter();
		resultListView.setAdapter(searchAdapter);
		searchEdit.setHint(getSearchHint());
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Trimmed, so a query of only spaces counts as empty and clears the results, and
				// outer spaces never reach matches.
				search(s.toString().trim());
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Subclasses must pass the contacts field itself, because search changes that list in place
	 * and only calls notifyDataSetChanged.
	 */
	protected ContactSearchAdapter createAdapter() {
		return new ContactListAdapter(this, contacts);
	}

	protected String getSearchHint() {
		return getString(R.string.search_by_name_or_pinyin);
	}

	/**
	 * An empty query clears the results.
	 */
	protected void search(String query) {
		// Rebuilt from scratch on every edit, in allContacts order, testing each entry once.
		contacts.clear();
		if (query.length() > 0) {
			for (SimpleContact contact : allContacts) {
				if (contact.matches(query)) {
					contacts.add(contact);
				}
			}
		}
		searchAdapter.notifyDataSetChanged();
	}
}
