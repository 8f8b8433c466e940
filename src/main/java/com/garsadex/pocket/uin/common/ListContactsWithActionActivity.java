/*
 * Overrides only the row tap of the contact list, so the list, the title and the back button
 * behave as in the parent screen.
 */
package com.garsadex.pocket.uin.common;

import android.app.Activity;

import com.garsadex.pocket.roster.pojo.Contact;

import java.io.Serializable;

/**
 * 联系人列表，点一个人时交给 extra_action 里的 {@link ContactAction}（连同 extra_extra）。
 * 动作自己决定何时以 extra_contact_selected 返回并关闭页面。由 IntentLauncher.openContactsWithAction 打开。
 */
public class ListContactsWithActionActivity extends ListContactsActivity {

	/** 选了人之后做的事；它随 Intent 传来，所以要能序列化。 */
	public interface ContactAction extends Serializable {
		void onContactSelected(Activity activity, Contact contact, Serializable extra);
	}

	@Override
	protected void onContactClick(Contact contact) {
		// With no action in the Intent a tap does nothing: the screen neither sets a result nor
		// finishes.
		ContactAction action = (ContactAction) getIntent().getSerializableExtra("extra_action");
		if (action != null) {
			action.onContactSelected(this, contact, getIntent().getSerializableExtra("extra_extra"));
		}
	}
}
