/*
 * Edits the first entry of the contact's phone list through FieldSettingActivity. Reading returns
 * null when the blob or the list is missing or empty.
 */
package com.garsadex.pocket.mine.activity;

import java.util.ArrayList;

import com.garsadex.natgas.R;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.PhoneType;

/**
 * 修改常用电话（电话列表的第一项）
 */
public class PhoneSetting extends FieldSettingActivity {

	@Override
	int getTitleRes() {
		return R.string.phone_title;
	}

	@Override
	String readValue(Contact contact) {
		Contact.ContactBlob blob = contact.contactBlob;
		if (blob == null || blob.phoneTypeList == null || blob.phoneTypeList.isEmpty()) {
			return null;
		}
		return blob.phoneTypeList.get(0).value;
	}

	@Override
	void writeValue(Contact contact, String value) {
		if (contact.contactBlob == null) {
			contact.contactBlob = new Contact.ContactBlob();
		}
		Contact.ContactBlob blob = contact.contactBlob;
		if (blob.phoneTypeList == null) {
			blob.phoneTypeList = new ArrayList<PhoneType>();
		}
		// The blob and the list are created when missing. An empty list gets a new "OFTEN" phone;
		// otherwise only the first entry's value is replaced.
		if (blob.phoneTypeList.isEmpty()) {
			blob.phoneTypeList.add(new PhoneType("OFTEN", value));
		} else {
			blob.phoneTypeList.get(0).value = value;
		}
	}
}
