/*
 * Gives ImageLoader small contact pictures by list index: a Contact yields PictureInfo built from
 * its thumbLabel, any other item yields null, so the list must be the adapter's own.
 */
package com.garsadex.pocket.roster.activity.chooser.adapters;

import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.roster.pojo.Contact;

import java.util.List;

public class ContactPictureProvider<T> extends ImageLoader.PictureProvider {

	private List<T> items;

	public ContactPictureProvider(List<T> items) {
		this.items = items;
	}

	@Override
	public PictureInfo getPictureInfo(int index) {
		T object = items.get(index);
		if (object instanceof Contact) {
			Contact contact = (Contact) object;
			return PictureInfo.newContactSmall(contact.thumbLabel);
		} else {
			return null;
		}
	}

}
