/*
 * Backs the web-app settings list: one row per WebAppStoreItemVo, plus a trailing add row. Items
 * are matched by voId for update and removal, so a caller can pass back an edited copy. Row taps,
 * the open button and the add row report through ItemActionListener, and a null listener makes
 * them do nothing. Two view types keep the add row's plain TextView apart from the inflated item
 * rows when views are recycled.
 */
package com.garsadex.pocket.store.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.service.AttachmentConverter;
import com.garsadex.pocket.store.vo.WebAppStoreItemVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 网页应用商店设置的列表：图标、名称与网址；点击一行编辑，点"打开"在浏览器中打开。
 * 项目按本地标识 voId 对应。列表末尾一行"添加网页应用"交给 onAdd。
 */
public class WebAppStoreAdapter extends BaseAdapter {

	public interface ItemActionListener {
		void onEdit(WebAppStoreItemVo item);

		void onOpen(WebAppStoreItemVo item);

		void onAdd();
	}

	private final Context context;
	private final ImageLoader imageLoader;
	private final List<WebAppStoreItemVo> items = new ArrayList<WebAppStoreItemVo>();
	/**
	 * Read at click time, so a listener set after the rows are shown still gets the clicks.
	 */
	private ItemActionListener listener;

	public WebAppStoreAdapter(Context context, ImageLoader imageLoader) {
		this.context = context;
		this.imageLoader = imageLoader;
	}

	public void setItemActionListener(ItemActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns the live list, not a copy. Changes made through it do not refresh the view until
	 * notifyDataSetChanged is called.
	 */
	public List<WebAppStoreItemVo> getItems() {
		return items;
	}

	public void setItems(List<WebAppStoreItemVo> data) {
		items.clear();
		if (data != null) {
			items.addAll(data);
		}
		notifyDataSetChanged();
	}

	/**
	 * Does not check for duplicates. Adding the same voId twice gives two rows, and update or
	 * remove then affects only the first.
	 */
	public void addItem(WebAppStoreItemVo item) {
		items.add(item);
		notifyDataSetChanged();
	}

	/**
	 * An item whose voId is not in the list is ignored silently.
	 */
	public void updateItem(WebAppStoreItemVo item) {
		int i = indexOf(item);
		if (i >= 0) {
			items.set(i, item);
			notifyDataSetChanged();
		}
	}

	public void removeItem(WebAppStoreItemVo item) {
		int i = indexOf(item);
		if (i >= 0) {
			items.remove(i);
			notifyDataSetChanged();
		}
	}

	private int indexOf(WebAppStoreItemVo item) {
		for (int i = 0; i < items.size(); i++) {
			// Linear scan by voId; the first match wins and the result is -1 when there is none.
			if (items.get(i).voId == item.voId) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getCount() {
		// 最后一行是"添加网页应用"
		return items.size() + 1;
	}

	@Override
	public WebAppStoreItemVo getItem(int position) {
		// The add row has no item, so its position gives null.
		return position < items.size() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The add row's id is -1.
		return position < items.size() ? items.get(position).voId : -1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is an item row and type 1 is the add row. The two types must match the count of 2
		// returned above.
		return position < items.size() ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position >= items.size()) {
			// The convertView is reused only when it is a TextView. Thanks to the view-type split,
			// the add row normally gets one back.
			TextView add = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
			// Converts 16dp to pixels; a density of 2.0 gives 32px of padding on each side.
			int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
			add.setPadding(pad, pad, pad, pad);
			add.setText(R.string.add_web_app);
			add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onAdd();
					}
				}
			});
			return add;
		}
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.store_item_web_app, parent, false);
		}
		final WebAppStoreItemVo item = items.get(position);
		((TextView) convertView.findViewById(R.id.store_web_app_name)).setText(item.name);
		((TextView) convertView.findViewById(R.id.store_web_app_url)).setText(item.url);
		ImageView icon = (ImageView) convertView.findViewById(R.id.store_web_app_icon);
		// The icon is stored as an attachment and converted back to a picture for loading. Without
		// a fileKey or a loader, the drawable is cleared so a recycled row does not show the
		// previous icon.
		ImJsonParser.ImPictureOrFile picture = AttachmentConverter.toPictureOrFile(item.icon);
		if (picture != null && picture.fileKey != null && imageLoader != null) {
			imageLoader.loadImage(PictureInfo.newImageSmall(picture.toString(), true), icon);
		} else {
			icon.setImageDrawable(null);
		}
		// Both listeners are set again on every bind, so the item they capture matches the current
		// position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onEdit(item);
				}
			}
		});
		convertView.findViewById(R.id.store_web_app_open).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onOpen(item);
				}
			}
		});
		return convertView;
	}
}
