/*
 * Shows the item's end time as the name of a disabled first row, formatted with a pattern taken
 * from a string resource and the time zone from DateUtils.getTimeZone().
 */
package com.garsadex.pocket.store.activity.controller.productused.subcontroller;

import com.garsadex.natgas.R;
import com.garsadex.pocket.store.activity.ProductInUseListActivity;
import com.garsadex.pocket.store.entity.ServerItemInfo;
import com.garsadex.pocket.utils.DateUtils;

import java.text.SimpleDateFormat;

public class ValidTillController extends ProductUsedSubController  {

    private String dateFormatPattern;
    private SimpleDateFormat dateFormat;

    public ValidTillController(ProductInUseListActivity activity) {
        super(activity);
    }

    public void bindValidTill(ProductInUseListActivity.ViewHolder viewHolder, ServerItemInfo info) {
        // Pattern and formatter are built on the first bind and reused for later rows bound by
        // this controller.
        if (dateFormatPattern == null)
            dateFormatPattern = activity.getString(R.string.store_valid_till_xxx);
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat(dateFormatPattern);
            dateFormat.setTimeZone(DateUtils.getTimeZone());
        }
        viewHolder.firstItem.setName(dateFormat.format(info.endTime));
        // Listener, arrow and enabled state are cleared on each bind, so the row stays
        // display-only.
        viewHolder.firstItem.setOnClickListener(null);
        viewHolder.firstItem.setArrowVisible(false);
        viewHolder.firstItem.setEnabled(false);
    }
}
