/*
 * Edits the first entry of the contact's email list through FieldSettingActivity. Reading returns
 * null when the blob or the list is missing or empty.
 */
package com.garsadex.pocket.mine.activity;

import java.util.ArrayList;

import com.garsadex.natgas.R;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.EmailType;

/**
 * 修改工作邮箱（名片显示邮箱列表的第一项）
 */
public class EmailSetting extends FieldSettingActivity {

	@Override
	int getTitleRes() {
		return R.string.mail_title;
	}

	@Override
	String readValue(Contact contact) {
		Contact.ContactBlob blob = contact.contactBlob;
		if (blob == null || blob.emailTypeList == null || blob.emailTypeList.isEmpty()) {
			return null;
		}
		return blob.emailTypeList.get(0).value;
	}

	@Override
	void writeValue(Contact contact, String value) {
		if (contact.contactBlob == null) {
			contact.contactBlob = new Contact.ContactBlob();
		}
		Contact.ContactBlob blob = contact.contactBlob;
		if (blob.emailTypeList == null) {
			blob.emailTypeList = new ArrayList<EmailType>();
		}
		// The blob and the list are created when missing. An empty list gets a new WORK email;
		// otherwise only the first entry's value changes and its type is kept.
		if (blob.emailTypeList.isEmpty()) {
			blob.emailTypeList.add(new EmailType(EmailType.EType.WORK, value));
		} else {
			blob.emailTypeList.get(0).value = value;
		}
	}
}
