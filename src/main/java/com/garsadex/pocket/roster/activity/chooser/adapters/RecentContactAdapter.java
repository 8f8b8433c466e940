/*
 * Shows the recent contacts list, where each row shows a contact's avatar, name and department
 * plus a checkbox. Rows are reused through a tag holder, and the image loader's picture provider
 * is looked up by the same position as contacts. Contacts in INIT work status are dimmed and
 * cannot be checked. Other contacts get their checkbox from ChooserCheckHelper against the
 * ChooserParamHolder supplied by setParamHolder, which is read on each bind.
 */
package com.garsadex.pocket.roster.activity.chooser.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.roster.activity.chooser.ChooserCheckHelper;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.WorkStatus;

import java.util.List;

/**
 * 最近联系人适配器
 */
public class RecentContactAdapter extends BaseAdapter {

    private Context context;
    private List<Contact> contacts;
    private LayoutInflater inflater;
    private ChooserParamHolder paramHolder;
    private ImageLoader imageLoader;

    /**
     * Keeps a reference to the given list, so changes to it show after notifyDataSetChanged.
     */
    public RecentContactAdapter(Context context, List<Contact> contacts, ImageLoader imageLoader) {
        super();
        this.context = context;
        this.contacts = contacts;
        inflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
    }
    
    public void setParamHolder(ChooserParamHolder paramHolder) {
		this.paramHolder = paramHolder;
	}

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecentViewHolder holder;
        if (convertView == null) {
            holder = new RecentViewHolder();
            // Inflated with no parent, so the row root's layout_ attributes from XML are not
            // applied.
            convertView = inflater.inflate(R.layout.item_recently_choice, null);
            holder.photo = (ImageView) convertView.findViewById(R.id.img_photo);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.department = (TextView) convertView.findViewById(R.id.tv_department);
            holder.line = (ImageView) convertView.findViewById(R.id.img_line);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_choose);
            convertView.setTag(holder);
        } else {
            holder = (RecentViewHolder) convertView.getTag();
        }
        Contact contact = contacts.get(position);
        // The picture info is fetched by position, so the provider's list has to line up with
        // contacts.
        imageLoader.loadImage(imageLoader.getPictureProvider().getPictureInfo(position), contact.name, holder.photo);
        holder.name.setText(contact.getName());
        // A null or empty department shows as empty text.
        holder.department.setText(isEmpty(contact.getDepartment()) ? "" : contact.getDepartment());
        holder.line.setBackgroundColor(Color.parseColor("#c7cacc"));
        // INIT contacts get a half-alpha avatar and alpha text colours; the else branch restores
        // full alpha and normal colours because the row may be recycled from a dimmed contact.
        if(contact.getWorkStatus() == WorkStatus.INIT){
        	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
              holder.photo.setAlpha(0.5f);
        	}
          holder.name.setTextColor(context.getResources().getColor(R.color.alpha_text_color_black_info));
          holder.department.setTextColor(context.getResources().getColor(R.color.alpha_text_color_gray_info));
        }else{
        	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            holder.photo.setAlpha(1f);
        	}
        	holder.name.setTextColor(context.getResources().getColor(R.color.text_color_black_info));
        	holder.department.setTextColor(context.getResources().getColor(R.color.text_color_gray_info));
        }
        
     // 绑定选泽状态
        bindCheckState(holder, contact);
        return convertView;
    }
    /**
     * 
     * 绑定选泽状态
     * @param holder 列表中每个项的缓存
     * @param contact 联系人实体
     */
    public void bindCheckState(RecentViewHolder holder, Contact contact) {
        // 员工状态为“待激活”的，直接将复选框隐藏，并且禁止选择。
        holder.checkBox.setEnabled(true);
        // Shown and enabled first because a recycled row may still carry the hidden, disabled box
        // of an INIT contact.
        holder.checkBox.setVisibility(View.VISIBLE);
        if (contact.getWorkStatus() == WorkStatus.INIT) {
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.checkBox.setEnabled(false);
        } else {
            ChooserCheckHelper.bindCheckBox(paramHolder, holder.checkBox, contact);
        }
    }

    /**
     * TextUtils.isEmpty treats both null and a zero-length string as empty.
     */
    public boolean isEmpty(String str){
        return TextUtils.isEmpty(str);
    }

    /***
     * 项视图的缓存
     */
    private class RecentViewHolder {

        ImageView photo;

        TextView name;

        TextView department;

        CheckBox checkBox;

        ImageView line;
    }

}
