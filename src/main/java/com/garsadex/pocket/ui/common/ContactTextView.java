/*
 * Shows a contact's name, greys out a deleted contact, and restores the original color for a live
 * contact when the view is reused.
 */
package com.garsadex.pocket.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.task.pojo.SimpleContact;

/**
 * Shows a contact's name; a deleted contact's name is greyed, a missing contact shows nothing.
 */
public class ContactTextView extends TextView {

	private final int normalColor;

	public ContactTextView(Context context) {
		this(context, null);
	}

	public ContactTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Captured at construction, before any setContent, so the grey of a deleted contact can be
		// undone when the view is reused for a live one.
		normalColor = getCurrentTextColor();
	}

	public void setContent(SimpleContact contact) {
		if (contact == null) {
			// Null clears the text but keeps the current color.
			setText("");
			return;
		}
		setText(contact.name);
		setTextColor(contact.isDelete == IsDelete.YES ? 0xFF999999 : normalColor);
	}
}
