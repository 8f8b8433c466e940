/*
 * Lists birthday entries and opens a person's detail screen, by server id, when an entry is
 * tapped. Drawing is delegated to an ItemRenderer chosen by renderFlag: 0 selects CompactRenderer
 * and 1 selects ExpandedRenderer. Any other value leaves renderer null, and getView then returns
 * null. Both renderers inflate the same row layout, cache its views in an ItemHolder tag and load
 * the contact's small picture keyed on the thumb label.
 */
package com.garsadex.pocket.storefunction.birthdaybless.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.storefunction.birthdaybless.vo.BirthdayEntry;
import com.garsadex.pocket.utils.DensityUtils;

import java.util.List;

public class BlessAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
  List<BirthdayEntry> items;
  ItemRenderer renderer;
@Override
	public Object getItem(int position) {
		// Delegates to getItemAt, so this is null when no list is set.
		return getItemAt(position);
	}

/**
 * Only the reference is swapped; the grid redraws after notifyDataSetChanged is called.
 */
public void setItems(List<BirthdayEntry> items) {
    this.items = items;
  }

  public BlessAdapter(List<BirthdayEntry> items, Context ctx, int renderFlag) {
    this.items = items;

    if (renderFlag == 0) {
      renderer = new CompactRenderer(ctx);
    } else if (renderFlag == 1) {
      renderer = new ExpandedRenderer(ctx);
    }
  }

  @Override
  public int getCount() {
    // A null list counts as zero rows.
    return items == null ? 0 : items.size();
  }

  public BirthdayEntry getItemAt(int position) {
    return items == null ? null : items.get(position);
  }

  @Override
  public long getItemId(int i) {
    // Every item reports id 0, so callers must identify items by position.
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return renderer != null ? renderer.render(position, convertView, parent, getItemAt(position))
        : null;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    BirthdayEntry item = items.get(position);
    if (item != null) {
      // The detail screen is opened with the renderer's context and the tapped entry's server id.
      IntentLauncher.startPersonDetail(renderer.getContext(), item.getPerson().getServerId());
    }
  }

  protected static class ItemHolder {
    public TextView nameView;
    public TextView birthdayView;
    public ImageView headView;
  }

  public static abstract class ItemRenderer {
    /**
     * Each renderer builds its own ImageLoader from the context it was given.
     */
    protected ImageLoader imageLoader;

    public ItemRenderer(Context ctx) {
      imageLoader = new ImageLoaderBuilder(ctx).build();
      context = ctx;
    }

    abstract public View render(int position, View convertView, ViewGroup parent, BirthdayEntry item);

    Context context;

    public Context getContext() {
      return context;
    }
  }

  public static class CompactRenderer extends ItemRenderer {
    public CompactRenderer(Context ctx) {
      super(ctx);
    }

    @Override
    public View render(int position, View convertView, ViewGroup parent, BirthdayEntry item) {
      ItemHolder holder = null;
      // The holder is filled only for freshly inflated rows; recycled rows take it back from the
      // tag below.
      if (convertView == null) {
        holder = new ItemHolder();
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        convertView = inflater.inflate(R.layout.item_birthday_contatc, parent, false);
        holder.nameView = (TextView) convertView.findViewById(R.id.nameTx);
        holder.birthdayView = (TextView) convertView.findViewById(R.id.birthdayTx);
        holder.headView = (ImageView) convertView.findViewById(R.id.img_head);
        convertView.setTag(holder);
      }
      if (holder == null) {
        holder = (ItemHolder) convertView.getTag();
      }
      holder.nameView.setText(item.getPerson().getName());
      holder.birthdayView.setText(item.getBirthday());
      PictureInfo small = PictureInfo.newContactSmall(item.getThumbLabel());
      // The picture is requested by the entry's thumb label, with the name, row position, row view
      // and parent also passed to the loader.
      imageLoader.loadImage(small,item.getPerson().getName(), holder.headView, position, convertView, parent, item.getThumbLabel());
      return convertView;
    }
  }

  public static class ExpandedRenderer extends ItemRenderer {
    public ExpandedRenderer(Context ctx) {
      super(ctx);
    }

    @Override
    public View render(int position, View convertView, ViewGroup parent, BirthdayEntry item) {
      ItemHolder holder = null;
      if (convertView == null) {
        holder = new ItemHolder();
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        convertView = inflater.inflate(R.layout.item_birthday_contatc, parent, false);
        holder.nameView = (TextView) convertView.findViewById(R.id.nameTx);
        holder.birthdayView = (TextView) convertView.findViewById(R.id.birthdayTx);
        holder.headView = (ImageView) convertView.findViewById(R.id.img_head);
        // 设置item的宽高
        convertView.setMinimumWidth(DensityUtils.dpToPx(context, 105));
        convertView.setMinimumHeight(DensityUtils.dpToPx(context, 110));
        holder.nameView.setTextColor(context.getResources().getColor(R.color.color_text_name_color));
        // Only the bottom padding is replaced, with 10 dp; the other sides keep the layout's
        // values.
        convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(),
            convertView.getPaddingRight(), DensityUtils.dpToPx(context, 10));
        // The styling above runs only at inflation, so recycled rows keep it without redoing it.
        convertView.setTag(holder);
      }
      if (holder == null) {
        holder = (ItemHolder) convertView.getTag();
      }
      holder.nameView.setText(item.getPerson().getName());
      holder.birthdayView.setText(item.getBirthday());
      PictureInfo small = PictureInfo.newContactSmall(item.getThumbLabel());
      imageLoader.loadImage(small,
          item.getPerson().getName(), holder.headView, position, convertView, parent, item.getThumbLabel());
      return convertView;
    }

  }
}
