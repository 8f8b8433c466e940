/*
 * Displays a list of picture keys as swipeable full-screen pages, with an "n/total" counter and an
 * optional caption per page. onCreate reads the keys, captions and picture type from the intent
 * and hands them to an adapter that builds one ImageView per page and loads it through the
 * ImageLoader. The delete button removes the current key and caption together, returns the
 * remaining keys as the result and rebuilds the pages. The save button copies the current
 * picture's file into the app's pictures folder, and tapping a picture closes the screen.
 */
package com.garsadex.pocket.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.bitmapfun.PictureInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Shows pictures full screen, one page each, starting at "select_pos". The pictures are the keys
 * in "hashcode" (of the PictureInfo type in "type", images by default). "delete_btn_visible" lets
 * the user remove the shown picture (the result's "hashcode" holds those left), "save_btn_visible"
 * lets him save it to the pictures folder. "extra_info_list" gives a caption per picture.
 */
public class ImageShowActivity extends Activity implements View.OnClickListener {

	/**
	 * Also used as the result extra: after a delete it carries the keys still left, in their
	 * order.
	 */
	public static final String EXTRA_KEYS = "hashcode";

	private ArrayList<String> keys;
	/**
	 * Captions are indexed like keys; this may be null or shorter than keys, and pages past its
	 * end show no caption.
	 */
	private ArrayList<String> infos;
	private PictureInfo.Type type;
	private ImageLoader loader;
	private ViewPager pager;
	private TextView indexView;
	private TextView infoView;
	/**
	 * Set by the first delete and never cleared; from then on the adapter reports every page as
	 * changed so the pager rebuilds them.
	 */
	private boolean deleted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_show);
		Intent intent = getIntent();
		keys = intent.getStringArrayListExtra(EXTRA_KEYS);
		if (keys == null) {
			keys = new ArrayList<String>();
		}
		infos = intent.getStringArrayListExtra("extra_info_list");
		String typeName = intent.getStringExtra("type");
		// Without a "type" extra the pictures are plain images; a name that is not a Type constant
		// makes valueOf throw.
		type = typeName == null ? PictureInfo.Type.IMAGE : PictureInfo.Type.valueOf(typeName);
		loader = new ImageLoaderBuilder(this, true).build();

		pager = (ViewPager) findViewById(R.id.image_show_pager);
		indexView = (TextView) findViewById(R.id.image_show_index);
		infoView = (TextView) findViewById(R.id.image_show_info);
		View deleteButton = findViewById(R.id.image_show_delete);
		View saveButton = findViewById(R.id.image_show_save);
		deleteButton.setVisibility(intent.getBooleanExtra("delete_btn_visible", false) ? View.VISIBLE : View.GONE);
		saveButton.setVisibility(intent.getBooleanExtra("save_btn_visible", false) ? View.VISIBLE : View.GONE);
		deleteButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		pager.setAdapter(new ImagePagerAdapter());
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});
		int pos = intent.getIntExtra("select_pos", 0);
		// Clamps the start page into range, e.g. select_pos 7 with 5 keys gives 4; with no keys
		// min gives -1 and max lifts it back to 0.
		pos = Math.max(0, Math.min(pos, keys.size() - 1));
		pager.setCurrentItem(pos, false);
		// Fills the counter and caption for the start page here; with an empty list the counter
		// stays blank.
		showIndex(pos);
	}

	private void showIndex(int position) {
		// The counter is one-based, e.g. position 2 of 5 keys shows "3/5".
		indexView.setText(keys.isEmpty() ? "" : (position + 1) + "/" + keys.size());
		boolean hasInfo = infos != null && position < infos.size();
		infoView.setText(hasInfo ? infos.get(position) : "");
		infoView.setVisibility(hasInfo ? View.VISIBLE : View.GONE);
	}

	private PictureInfo pictureOf(String key) {
		// Images are requested in their large form; other types go through the general constructor
		// with the key.
		return type == PictureInfo.Type.IMAGE ? PictureInfo.newImageLarge(key) : new PictureInfo(type, key);
	}

	@Override
	public void onClick(View v) {
		int position = pager.getCurrentItem();
		// With an empty list there is nothing to act on; the position read above is only used
		// after this check.
		if (keys.isEmpty()) {
			return;
		}
		if (v.getId() == R.id.image_show_delete) {
			// Key and caption are removed at the same index so the later captions stay aligned
			// with their pictures.
			keys.remove(position);
			if (infos != null && position < infos.size()) {
				infos.remove(position);
			}
			deleted = true;
			Intent data = new Intent();
			data.putStringArrayListExtra(EXTRA_KEYS, keys);
			// The result is set on every delete, so the caller gets the latest remaining list
			// however the screen is closed.
			setResult(RESULT_OK, data);
			// Deleting the last picture ends the screen, since an empty pager has nothing to show.
			if (keys.isEmpty()) {
				finish();
				return;
			}
			// Because deleted is set, getItemPosition makes the pager drop and rebuild its pages,
			// so the page after the removed one moves into the current slot.
			pager.getAdapter().notifyDataSetChanged();
			showIndex(pager.getCurrentItem());
		} else if (v.getId() == R.id.image_show_save) {
			File saved = save(keys.get(position));
			Toast.makeText(this, saved != null ? getString(R.string.image_saved, saved.getPath())
					: getString(R.string.image_save_failed), Toast.LENGTH_SHORT).show();
		}
	}

	/** Copies the shown picture from the cache into the pictures folder. */
	private File save(String key) {
		// Prefers the loader's cache file for the key; if that is not a file, the key itself is
		// tried as a file path.
		File source = ImageLoader.getCacheFile(type, key);
		if (!source.isFile()) {
			source = new File(key);
			if (!source.isFile()) {
				return null;
			}
		}
		// App-specific external pictures folder; it is null when external storage is not
		// available, and the save then fails.
		File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			return null;
		}
		dir.mkdirs();
		// Named by the current time in milliseconds, with a .jpg extension whatever the picture
		// type.
		File target = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(source);
			out = new FileOutputStream(target);
			byte[] buf = new byte[8192];
			int n;
			// Copies in 8 KB chunks until read returns -1 at end of stream.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return target;
		} catch (IOException e) {
			return null;
		} finally {
			// Close failures are ignored; the result has already been decided by the copy.
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException ignored) {
			}
		}
	}

	private class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return keys.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its ImageView itself, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = new ImageView(container.getContext());
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			loader.loadImage(pictureOf(keys.get(position)), iv);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// Before any delete, pages keep their positions; after one, every page is recreated on
			// each data change so none still shows a removed key.
			return deleted ? POSITION_NONE : POSITION_UNCHANGED;
		}
	}
}
