/*
 * Lists the persons passed in the intent, sorted by sortKey, under a title showing their count;
 * the right title action sends the product and that list on to order submission, and the left one
 * closes the screen. onCreate reads the extras before initViews, because the title count comes
 * from personList, and builds the adapter before showPersonList hands it the data.
 */
package com.garsadex.pocket.store.activity.order;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.store.adapter.PersonListAdapter;
import com.garsadex.pocket.store.entity.PersonInfo;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class KeyPayActivity extends BaseImageCacheActivity implements View.OnClickListener {

    /**
     * Replaced by the intent extra, which is null when the extra is absent, so later code checks
     * it with CollectionUtils.isNotEmpty.
     */
    private ArrayList<PersonInfo> personList = new ArrayList<PersonInfo>();
    private Product product;

    private ListView listView;
    private PersonListAdapter adapter;
    private TextView tryLoadView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_pay);

        readIntentExtras();
        initViews();
        showPersonList();
    }

    private void initViews() {
        int size = CollectionUtils.isNotEmpty(personList) ? personList.size() : 0;
        // The same title resource is formatted with the count for the centre label, e.g. three
        // persons give already_opened filled with 3.
        TitleBar.createTitleWithListener(this, R.string.already_opened, this, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker, TextView.class, R.string.key_pay)
                .setCenterLabel(getString(R.string.already_opened, size));

        listView = (ListView) findViewById(R.id.list);
        tryLoadView = (TextView) findViewById(R.id.try_load);

        adapter = new PersonListAdapter(this);
        listView.setAdapter(adapter);
    }

    private void readIntentExtras() {
        personList = getIntent().getParcelableArrayListExtra("key_extra");
        product = getIntent().getParcelableExtra("extra_product_key");
    }

    private void showPersonList() {
        if (CollectionUtils.isNotEmpty(personList)) {
            // Sorting happens in place, so the list passed on submit is in the sorted order.
            Collections.sort(personList, new PersonInfoComparator());
            adapter.setData(personList);
        } else {
            // With no persons, the list is hidden and the try_load view is shown instead.
            listView.setVisibility(View.GONE);
            tryLoadView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                finish();
                break;
            case R.id.view_title_right:
                // Passes the list as read from the intent, which may be null, and null as the last
                // argument.
                IntentLauncher.StoreNavigator.openSubmitOrder(this, product, personList, null);
                break;
        }
    }

    /**
     * Orders null entries before non-null persons and the rest by ascending sortKey; e.g. keys 5,
     * 2, 7 sort to 2, 5, 7.
     */
    private class PersonInfoComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return comparePersons((PersonInfo) o1, (PersonInfo) o2);
        }

        public int comparePersons(PersonInfo pi1, PersonInfo pi2) {
            int result = 0;
            if (null == pi1 && null == pi2) {
                result = 0;
            } else if (pi1 != null && pi2 == null) {
                result = 1;
            } else if (pi1 == null && pi2 != null) {
                result = -1;
            } else {
                if (pi1.sortKey == pi2.sortKey) {
                    result = 0;
                } else {
                    // Returns only -1, 0 or 1, comparing with == and > rather than subtracting the
                    // keys.
                    result = pi1.sortKey > pi2.sortKey ? 1 : -1;
                }
            }
            return result;
        }
    }
}
