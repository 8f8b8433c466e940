/*
 * Shows pictures as a grid of fixed-size square cells, several per row. Labels and picture JSON
 * are kept in two parallel lists. Every add, removeAll or setImageSizeFree discards all child
 * views and builds them again from those lists. Each cell reports its own position when tapped.
 * Cells whose label is PictureGridController's add or default label show a fixed drawable instead
 * of loading an image. setColumns and setMaxCount do not rebuild, so they only take effect at the
 * next change.
 */
package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnails in rows of three. Each picture has a label (its key) and is shown from its JSON
 * through the image loader. Tapping one, while clicks are enabled, tells the listener its
 * position, its label and all labels. With free size on, a single picture is shown larger.
 */
public class FlexiblePictureLayout extends LinearLayout {

	public interface OnPictureClickListener {
		void onClick(int position, String label, List<String> labels);
	}


	/**
	 * Index i in labels belongs to index i in pictures; each add inserts into both lists at the
	 * same position.
	 */
	private final List<String> labels = new ArrayList<String>();
	private final List<String> pictures = new ArrayList<String>();
	private ImageLoader imageWorker;
	private OnPictureClickListener listener;
	private boolean clickEnabled = true;
	private boolean imageSizeFree;
	/**
	 * The default of 9 fills three rows of three.
	 */
	private int maxCount = 9;
	private int columns = 3;

	public FlexiblePictureLayout(Context context) {
		this(context, null);
	}

	public FlexiblePictureLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setImageWorker(ImageLoader imageWorker) {
		this.imageWorker = imageWorker;
	}

	public void setOnPictureClicListener(OnPictureClickListener listener) {
		this.listener = listener;
	}

	public void enableClick() {
		clickEnabled = true;
	}

	public void disableClick() {
		clickEnabled = false;
	}

	public void setImageSizeFree(boolean free) {
		imageSizeFree = free;
		rebuild();
	}

	/** Rows the pictures take: one per {@code columns} pictures, 0 without pictures. */
	public int getLineCount() {
		// This is ceiling division: 7 pictures in 3 columns give (7 + 2) / 3 = 3 rows.
		return (pictures.size() + columns - 1) / columns;
	}

	/** Pictures past this count are not added. */
	public void setMaxCount(int maxCount) {
		// Lowering the count keeps pictures already added; only later adds are refused.
		this.maxCount = maxCount;
	}

	void setColumns(int columns) {
		// Keeping the value at least 1 stops the modulo and division in rebuild and getLineCount
		// from dividing by zero.
		this.columns = Math.max(1, columns);
	}

	public void add(ImJsonParser.ImPictureOrFile picture) {
		// The picture's string form serves as both its label and its JSON.
		add(picture.toString(), picture.toString());
	}

	public void add(ImJsonParser.ImPictureOrFile picture, int index) {
		if (labels.size() >= maxCount) {
			return;
		}
		// The index is clamped into 0..size. With 4 pictures, index 10 appends at 4 and index -1
		// inserts at 0.
		int at = Math.max(0, Math.min(index, labels.size()));
		labels.add(at, picture.toString());
		pictures.add(at, picture.toString());
		rebuild();
	}

	public void add(String label, String pictureJson) {
		if (labels.size() >= maxCount) {
			return;
		}
		labels.add(label);
		pictures.add(pictureJson);
		rebuild();
	}

	public List<String> getLabels() {
		return new ArrayList<String>(labels);
	}

	public void removeAll() {
		labels.clear();
		pictures.clear();
		rebuild();
	}

	private void rebuild() {
		removeAllViews();
		int cell = getResources().getDimensionPixelSize(R.dimen.flexible_picture_cell);
		int gap = getResources().getDimensionPixelSize(R.dimen.flexible_picture_gap);
		// Only a lone picture gets a doubled cell; two or more keep the normal size.
		if (imageSizeFree && pictures.size() == 1) {
			cell *= 2;
		}
		LinearLayout row = null;
		for (int i = 0; i < pictures.size(); i++) {
			// A new row starts at each multiple of columns; with 3 columns, pictures 0, 3 and 6
			// open rows. The first row gets no top margin.
			if (i % columns == 0) {
				row = new LinearLayout(getContext());
				row.setOrientation(HORIZONTAL);
				LayoutParams rowLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				rowLp.topMargin = i == 0 ? 0 : gap;
				addView(row, rowLp);
			}
			ImageView iv = new ImageView(getContext());
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			LayoutParams lp = new LayoutParams(cell, cell);
			// The first cell of a row has no left margin, so gaps appear only between cells.
			lp.leftMargin = i % columns == 0 ? 0 : gap;
			row.addView(iv, lp);
			final int position = i;
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (clickEnabled && listener != null) {
						// The position matches the current lists because every change rebuilds the
						// cells; getLabels passes a copy, so the listener cannot alter the
						// internal list.
						listener.onClick(position, labels.get(position), getLabels());
					}
				}
			});
			// Placeholder labels are drawn from resources and never sent to the image loader.
			if (PictureGridController.ADD_LABEL.equals(labels.get(i))) {
				iv.setImageResource(R.drawable.picture_add);
			} else if (PictureGridController.DEFAULT_LABEL.equals(labels.get(i))) {
				iv.setImageResource(R.drawable.picture_add_default);
			} else if (imageWorker != null) {
				imageWorker.loadImage(PictureInfo.newImageSmall(pictures.get(i), true), iv);
			} else {
				// Without an image loader, real pictures show the default image.
				iv.setImageResource(R.drawable.default_image);
			}
		}
	}
}
