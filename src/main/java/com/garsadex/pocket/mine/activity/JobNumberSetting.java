/*
 * Edits the contact's employeeId through FieldSettingActivity. The field is not required, so an
 * empty value can be saved.
 */
package com.garsadex.pocket.mine.activity;

import com.garsadex.natgas.R;
import com.garsadex.pocket.roster.pojo.Contact;

/**
 * 修改工号（名片上显示的是 employeeId）
 */
public class JobNumberSetting extends FieldSettingActivity {

	@Override
	int getTitleRes() {
		return R.string.jobnumber_title;
	}

	@Override
	String readValue(Contact contact) {
		return contact.employeeId;
	}

	@Override
	void writeValue(Contact contact, String value) {
		contact.employeeId = value;
	}
}
