/*
 * Binds the birthday-blessing row. With the feature switch on, the second sub-row is shown,
 * labelled for the blessing wording setting, and opens the blessing editor on tap. With the switch
 * off, the sub-row is cleared and hidden.
 */
package com.garsadex.pocket.store.activity.controller.productused.enterprise;

import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.store.activity.ProductInUseListActivity;
import com.garsadex.pocket.store.activity.controller.productused.ProductInUseController;
import com.garsadex.pocket.store.activity.controller.productused.base.BaseItemController;
import com.garsadex.pocket.store.entity.ServerItemInfo;
import com.garsadex.pocket.storefunction.birthdaybless.BlessEditLauncher;

public class BirthdayBlessItemController extends BaseItemController {

    public BirthdayBlessItemController(ProductInUseListActivity activity, ProductInUseController controller) {
        super(activity, controller);
    }

    @Override
    public void bindItem(ProductInUseListActivity.ViewHolder holder, ServerItemInfo info) {
        super.bindItem(holder, info);
        if (ProductFeatureSwitch.isEnabled()) {
            // Indents the first sub-row's divider, since a second sub-row now follows it.
            holder.firstItem.setBottomDividerIndent(true);
            holder.secondItem.setVisibility(View.VISIBLE);
            holder.secondItem.setName(R.string.birthday_bless_word_setting);
            holder.secondItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BlessEditLauncher.open(activity);
                }
            });
        } else {
            // The name and listener are reset as well as hidden. Holders can be bound again, so
            // this stops a stale label or click target from an earlier enabled binding from
            // carrying over.
            holder.secondItem.setName("");
            holder.secondItem.setOnClickListener(null);
            holder.secondItem.setVisibility(View.GONE);
        }
    }
}
