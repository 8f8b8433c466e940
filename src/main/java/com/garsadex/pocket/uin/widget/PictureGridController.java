package com.garsadex.pocket.uin.widget;

import android.app.Activity;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.sangforwidget.dialog.MoaSelectDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the pictures of a form in a FlexiblePictureLayout, followed by a tile to add more: the
 * large default tile while there is none, the add tile while there are fewer than the maximum.
 * Tapping either tile offers camera or gallery.
 */
public class PictureGridController {

	public static final String ADD_LABEL = "garsadex_hash_add_img";
	public static final String DEFAULT_LABEL = "garsadex_hash_default_img";

	private final FlexiblePictureLayout layout;
	private final int maxCount;
	private final List<ImJsonParser.ImPictureOrFile> pictures = new ArrayList<ImJsonParser.ImPictureOrFile>();

	public PictureGridController(FlexiblePictureLayout layout, int maxCount) {
		this(layout, maxCount, 3);
	}

	public PictureGridController(FlexiblePictureLayout layout, int maxCount, int columns) {
		this.layout = layout;
		this.maxCount = maxCount;
		layout.setColumns(columns);
		layout.setMaxCount(maxCount + 1);
	}

	/** Shows the grid with no pictures yet. */
	public void init() {
		refresh();
	}

	public void addPicture(ImJsonParser.ImPictureOrFile picture) {
		if (pictures.size() < maxCount) {
			pictures.add(picture);
			refresh();
		}
	}

	public void removeAt(int index) {
		if (index >= 0 && index < pictures.size()) {
			pictures.remove(index);
			refresh();
		}
	}

	public void clear() {
		pictures.clear();
		refresh();
	}

	/** The labels of the tiles shown, the add or default tile included. */
	public List<String> getPictureKeys() {
		return layout.getLabels();
	}

	/**
	 * Handles a tap on the add or default tile by offering camera (0) or gallery (1) to the
	 * listener. Returns false for a picture, which the caller shows.
	 */
	public boolean onPictureClick(Activity activity, String label, MoaSelectDialog.OnItemSelectListener listener) {
		if (!ADD_LABEL.equals(label) && !DEFAULT_LABEL.equals(label)) {
			return false;
		}
		new MoaSelectDialog(activity, R.string.picture_source_title, new int[] { R.string.picture_source_camera,
				R.string.picture_source_gallery }, listener).show();
		return true;
	}

	private void refresh() {
		layout.removeAll();
		for (ImJsonParser.ImPictureOrFile picture : pictures) {
			layout.add(picture);
		}
		if (pictures.isEmpty()) {
			layout.add(DEFAULT_LABEL, DEFAULT_LABEL);
		} else if (pictures.size() < maxCount) {
			layout.add(ADD_LABEL, ADD_LABEL);
		}
	}
}
