/*
 * Decides how a contact's checkbox in the chooser list looks: under TYPE_DISABLE, contacts the
 * caller passed in are shown checked and locked, and any other item shows whether the app-level
 * ChooseSession holds it.
 */
package com.garsadex.pocket.roster.activity.chooser;

import android.view.View;
import android.widget.CheckBox;

import com.garsadex.pocket.roster.pojo.Contact;

/**
 * 选人列表中人员复选框的状态
 */
public class ChooserCheckHelper {

    /**
     * 调用方传入且要求置灰(ChooseMode.TYPE_DISABLE)的人员: 显示为已选, 不能取消
     */
    public static boolean isFixedItem(ChooserParamHolder params, Object item) {
        return item instanceof Contact && params.getChooseType() == ChooseMode.TYPE_DISABLE
                && params.getContactList() != null && params.getContactList().contains(item);
    }

    /**
     * 按已选人员设置复选框; 固定的人员选中并置灰
     */
    public static void bindCheckBox(ChooserParamHolder params, CheckBox checkBox, Object item) {
        checkBox.setVisibility(View.VISIBLE);
        if (isFixedItem(params, item)) {
            checkBox.setChecked(true);
            checkBox.setEnabled(false);
        } else {
            // Both enabled and checked are set on every call, so a box locked for a fixed contact
            // does not stay locked when bound to another item.
            checkBox.setEnabled(true);
            checkBox.setChecked(item instanceof Contact && params.getChooseSession().contains((Contact) item));
        }
    }
}
