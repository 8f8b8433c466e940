/*
 * Adapter that shows form template fields in a list, one row per field with its label, a type
 * description and whether the field is required. The adapter keeps its own list, filled by
 * setFields and reordered by moveItem; each change calls notifyDataSetChanged so the list redraws.
 * getView reuses row views through a ViewHolder and tags each label with its position, so a tap
 * reports the row index to the FieldClickListener given at construction.
 */
package com.garsadex.pocket.acl.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.workflow.custom.item.ItemField;

import java.util.ArrayList;
import java.util.List;

public class FormFieldAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Owned by the adapter. setFields copies into it rather than keeping the caller's list, but
	 * getFields hands this same list back, so callers can read the current order after moves.
	 */
	public List<ItemField> fields = new ArrayList<ItemField>();
	private LayoutInflater inflater;
	
	public FormFieldAdapter(Context context, FieldClickListener listener) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.listener = listener;
	}
	
	/**
	 * Replaces the contents rather than the reference. A null argument leaves the adapter empty,
	 * and getCount then returns 0.
	 */
	public void setFields(List<ItemField> fields) {
		this.fields.clear();
		if(fields != null) {
			this.fields.addAll(fields);
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return fields.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * The target index applies after the removal. For example, in [A, B, C], moving 0 to 2 first
	 * gives [B, C] and then [B, C, A]. Both indexes must be in range for the list's get and add.
	 */
	public void moveItem(int oriIndex, int targetIndex) {
		ItemField oField = fields.get(oriIndex);
		fields.remove(oriIndex);
		fields.add(targetIndex, oField);
		notifyDataSetChanged();
	}
	
	public List<ItemField> getFields() {
		return fields;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if(convertView == null) {
			viewHolder = new ViewHolder();
			convertView = this.inflater.inflate(R.layout.item_form_template, null);
			viewHolder.descView = (TextView) convertView.findViewById(R.id.field_desc);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.field_name);
			viewHolder.divider = convertView.findViewById(R.id.iv_divider);
			viewHolder.topDivider = convertView.findViewById(R.id.top_divider);
			viewHolder.bottomDivider = convertView.findViewById(R.id.bottom_divider);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// The position is stored on the label view so the one click handler can tell which row was
		// tapped, even when a row view is reused for another position.
		viewHolder.nameView.setTag(position);
		viewHolder.nameView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onFieldClick((Integer)v.getTag());
				}
			}
		});
		ItemField field = fields.get(position);
		// A null entry keeps whatever text the reused view last showed; only the dividers below
		// are reset.
		if(field != null) {
			viewHolder.nameView.setText(field.label);
			viewHolder.descView.setText(context.getString(R.string.form_type) + ": "
					+ describeType(field) + (field.required 
							? context.getString(R.string.not_nullable) 
							: context.getString(R.string.wrk_report_input_norequired)));
		}
		// Both edge dividers are hidden first because a reused view may still show them from an
		// earlier position. With one field, both edges are shown and the inner divider is hidden.
		viewHolder.topDivider.setVisibility(View.GONE);
		viewHolder.bottomDivider.setVisibility(View.GONE);
		if(position == 0) {
			viewHolder.topDivider.setVisibility(View.VISIBLE);
		}
		if(position == getCount() - 1) {
			viewHolder.bottomDivider.setVisibility(View.VISIBLE);
		}
		viewHolder.divider.setVisibility(fields.size() - 1 == position ? View.GONE : View.VISIBLE);
		return convertView;
	}
	
	public class ViewHolder {
		public TextView nameView;
		public TextView descView;
		public View divider;
		public View topDivider;
		public View bottomDivider;
	}
	
	public interface FieldClickListener {
		void onFieldClick(int position);
	}
	
	private FieldClickListener listener;
	
	/**
	 * Maps the field's type string to a display label; a null field or an unrecognised type gives
	 * an empty string, so the description ends right after the colon.
	 */
	public String describeType(ItemField field) {
		if(field == null) {
			return "";
		}
		if("textfield".equals(field.type)) {
			return context.getString(R.string.single_text);
		} else if("number".equals(field.type)) {
			return context.getString(R.string.num_text);
		} else if("textareafield".equals(field.type)) {
			return context.getString(R.string.multi_text);
		} else if("radio".equals(field.type)) {
			return context.getString(R.string.single_choose);
		} else if("datefield".equals(field.type)) {
			return context.getString(R.string.date_text);
		} else if("timefieldhour".equals(field.type)) {
			return context.getString(R.string.date_text);
		}
		return "";
	}
}
