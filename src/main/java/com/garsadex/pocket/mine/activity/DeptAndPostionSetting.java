/*
 * Edits only the contact's post field through FieldSettingActivity. The field is not required, so
 * an empty post can be saved.
 */
package com.garsadex.pocket.mine.activity;

import com.garsadex.natgas.R;
import com.garsadex.pocket.roster.pojo.Contact;

/**
 * 修改职位（部门由组织架构决定）
 */
public class DeptAndPostionSetting extends FieldSettingActivity {

	@Override
	int getTitleRes() {
		return R.string.depart_title;
	}

	@Override
	String readValue(Contact contact) {
		return contact.post;
	}

	@Override
	void writeValue(Contact contact, String value) {
		contact.post = value;
	}
}
