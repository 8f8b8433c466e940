/*
 * Edits the current contact's address through the shared field-setting screen, supplying its title
 * and how to read and write the value.
 */
package com.garsadex.pocket.mine.activity;

import com.garsadex.natgas.R;
import com.garsadex.pocket.roster.pojo.Contact;

/**
 * 修改所在地
 */
public class AddressSetting extends FieldSettingActivity {

	@Override
	int getTitleRes() {
		return R.string.address_title;
	}

	@Override
	String readValue(Contact contact) {
		return contact.address;
	}

	@Override
	void writeValue(Contact contact, String value) {
		contact.address = value;
	}
}
