/*
 * Fills the second row with a staff selection read from the item's value as a List<Contact>. A
 * single contact whose serverId is 1 stands for all members; otherwise the row shows the count. A
 * tap opens the contact chooser with the current list, that all-members flag and the select mode
 * given to the constructor.
 */
package com.garsadex.pocket.store.activity.controller.productused.subcontroller;

import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.store.activity.BaseStoreDetailActivity;
import com.garsadex.pocket.store.activity.ProductInUseListActivity;
import com.garsadex.pocket.store.entity.ServerItemInfo;

import java.util.List;

public class StaffSelectController extends ProductUsedSubController {

    private int selectMode;

    public StaffSelectController(ProductInUseListActivity activity, int selectMode) {
        super(activity);
        this.selectMode = selectMode;
    }

    public void bindStaffs(ProductInUseListActivity.ViewHolder viewHolder, final ServerItemInfo info) {
        viewHolder.secondItem.setName(R.string.expenses_export_staff);
        // Cleared first, so a value that is null or not a List leaves the row blank.
        viewHolder.secondItem.setValue("");
        viewHolder.secondItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap does nothing unless the value is a List; its elements are cast to
                // Contact unchecked.
                if (info.value == null || !(info.value instanceof List<?>))
                    return;
                List<Contact> contacts = (List<Contact>) info.value;
                boolean selectAll = contacts.size() == 1 && contacts.get(0).serverId == 1L;
                BaseStoreDetailActivity.startContactChooserWithType(activity, activity.getString(R.string.expenses_export_staff_select), selectAll, contacts, selectMode);
            }
        });
        if (info.value != null && info.value instanceof List<?>) {
            List<Contact> contacts = (List<Contact>) info.value;
            int size = contacts == null ? 0 : contacts.size();
            // E.g. three contacts show "3" followed by R.string.person_title, an empty list shows
            // "0" with the same suffix, and one contact with serverId 1 shows R.string.all_member.
            if (size == 1 && contacts.get(0).serverId == 1L)
                viewHolder.secondItem.setValue(activity.getString(R.string.all_member));
            else
                viewHolder.secondItem.setValue(size + activity.getString(R.string.person_title));
        }
    }
}
