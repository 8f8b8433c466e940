/*
 * Opens the owning photo field's image viewer at the stored position when its view is clicked.
 */
package com.garsadex.pocket.workreport.wedgit;

import android.view.View;

class ImageBarClickListener implements View.OnClickListener {
	ImageBarPhotoField photoField;

	int position;

	@Override
	public void onClick(View v) {
		this.photoField.openImageViewer(this.position);
	}
}
