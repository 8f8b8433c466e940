/*
 * Edits the contact's name through FieldSettingActivity and marks it required, so an empty or
 * whitespace-only name is rejected before any upload.
 */
package com.garsadex.pocket.mine.activity;

import com.garsadex.natgas.R;
import com.garsadex.pocket.roster.pojo.Contact;

/**
 * 修改姓名（必填）
 */
public class NameSetting extends FieldSettingActivity {

	@Override
	int getTitleRes() {
		return R.string.name_title;
	}

	@Override
	String readValue(Contact contact) {
		return contact.name;
	}

	@Override
	void writeValue(Contact contact, String value) {
		contact.name = value;
	}

	@Override
	boolean isRequired() {
		return true;
	}
}
