/*
 * Lays out a grid of approver cells around a contact list. Cell 0 summarises the selected
 * contacts, or shows an all-members entry when none are selected. Cells 1 to n show contacts 0 to
 * n-1. When addEnabled is set, a final cell shows an add icon that calls the add listener.
 * Instances come only from ContactGridBuilder, which sets addEnabled and the add listener before
 * build returns the adapter. Tapping a contact avatar opens that person's detail, and each contact
 * cell's delete button removes its contact and redraws.
 */
package com.garsadex.pocket.expenses.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.expenses.wedgit.ImageAvatarView;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.WorkStatus;
import com.garsadex.pocket.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 报销相关联系人Grid适配器
 */
public class ContactGridAdapter extends BaseAdapter {
	/**
	 * Backs cells 1 onward; getContacts returns this same list, so outside changes show on the
	 * next redraw.
	 */
	private List<Contact> contacts = new ArrayList<Contact>();
	/**
	 * Read only by cell 0, for its name text, its avatar and the single-person detail.
	 */
	private List<Contact> selectedContacts = new ArrayList<Contact>();
	
	protected boolean addEnabled = false;
	
	private View.OnClickListener addClickListener;
	
	private Context context;
	private LayoutInflater inflater;
	private ImageLoader imageWorker;
	
	/**
	 * Private, so construction goes through ContactGridBuilder.
	 */
	private ContactGridAdapter(Context context){
		this.context = context;
		inflater = LayoutInflater.from(context);
		imageWorker = new ImageLoaderBuilder(context).build();
		imageWorker.setImageFadeIn(false);
	}

	@Override
	public int getCount() {
		// Counts the contacts plus the summary cell plus the optional add cell: three contacts
		// with add enabled give 5 cells, with the add cell at position 4.
		return contacts.size() +1+ (addEnabled ? 1 : 0);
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
	 * Appends to the current contacts; a null or empty list only redraws.
	 */
	public void addContacts(List<Contact> contacts) {
		if (CollectionUtils.isNotEmpty(contacts)) {
			this.contacts.addAll(contacts);
		}
		notifyDataSetChanged();
	}

	public void setContacts(List<Contact> contacts) {
		this.contacts.clear();
		if (CollectionUtils.isNotEmpty(contacts)) {
			this.contacts.addAll(contacts);
		}
		notifyDataSetChanged();
	}
	
	public void setSelectedContacts(List<Contact> contacts) {
		this.selectedContacts.clear();
		if (CollectionUtils.isNotEmpty(contacts)) {
			this.selectedContacts.addAll(contacts);
		}
		notifyDataSetChanged();
	}
	
	public List<Contact> getContacts() {
		return contacts;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ContactViewHolder holder = null;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_grid_expenses_layout, null);
			holder = new ContactViewHolder();
			holder.deleteButton = convertView.findViewById(R.id.fl_delete);
			holder.pointDesc = (TextView) convertView.findViewById(R.id.point_desc);
			holder.point = (ImageView) convertView.findViewById(R.id.point);
			holder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
			holder.avatar = (ImageAvatarView) convertView.findViewById(R.id.img_head);
			holder.addIcon = (ImageView) convertView.findViewById(R.id.img_add);
			holder.arrow = (ImageView) convertView.findViewById(R.id.img_arrow);
			holder.wrapCircle = (FrameLayout) convertView.findViewById(R.id.wrap_circle);
			convertView.setTag(holder);
		} else {
			holder = (ContactViewHolder) convertView.getTag();
		}
		// Cleared on every bind so that a recycled add cell's listener does not stay on a
		// different kind of cell.
		holder.wrapCircle.setOnClickListener(null);
		if (position == 0) {
			//审根
			holder.avatar.setVisibility(View.VISIBLE);
			holder.addIcon.setVisibility(View.GONE);
			holder.arrow.setVisibility(View.VISIBLE);
			holder.avatar.setImageWorker(imageWorker);
			if (CollectionUtils.isNotEmpty(selectedContacts)) {
				// One selected contact shows that contact's name; two or more show a shared label
				// instead.
				holder.nameText.setText(selectedContacts.size() == 1 ? selectedContacts.get(0).name : context.getString(R.string.approval_people));
				holder.avatar.setContacts(selectedContacts);
			} else {
				// With no selection, a placeholder contact carrying only a name stands in for all
				// members.
				ArrayList<Contact> cc = new ArrayList<Contact>();
				Contact ALL = new Contact();
				ALL.name = context.getString(R.string.all_mem);
				cc.add(ALL);
				holder.avatar.setContacts(cc);
				holder.nameText.setText(R.string.all_member);
			}
			
		}else  if (position == getCount() - 1 && addEnabled) {
			//加号
			holder.avatar.setVisibility(View.GONE);
			holder.addIcon.setVisibility(View.VISIBLE);
			holder.arrow.setVisibility(View.INVISIBLE);
			holder.addIcon.setImageResource(R.drawable.icon_expense_add);
			holder.pointDesc.setVisibility(View.GONE);
			holder.point.setVisibility(View.GONE);
			holder.nameText.setVisibility(View.VISIBLE);
			holder.nameText.setText(R.string.approvaler);
			holder.deleteButton.setVisibility(View.GONE);
			holder.nameText.setVisibility(View.VISIBLE);
			
			// Stores the position and checks it again on click, so the listener fires only while
			// this cell is still the last one and add is still enabled.
			holder.wrapCircle.setTag(Integer.valueOf(position));
			holder.wrapCircle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Object tag = v.getTag();
					if(tag instanceof Integer){
						Integer position = (Integer) tag;
						if(position == getCount() - 1 && addEnabled && addClickListener != null) 
							addClickListener.onClick(v);
					}
				}
			});
		} 
		else  {
			//添加好的审批人
			final Contact contact = contacts.get(position - 1);
			holder.avatar.setVisibility(View.VISIBLE);
			holder.addIcon.setVisibility(View.GONE);
			ArrayList<Contact> list = new ArrayList<Contact>();
			list.add(contact);
			holder.avatar.setImageWorker(imageWorker);
			holder.avatar.setContacts(list);
			
			// A null, deleted or departed contact keeps its cell but shows the placeholder name.
			if (contact==null||contact.isDelete== IsDelete.YES||contact.workStatus== WorkStatus.LEAVE) {
				holder.nameText.setText(R.string.workflow_wu);
			}else {
				holder.nameText.setText(contact.getName());
			}
			
			holder.arrow.setVisibility(View.VISIBLE);
			holder.pointDesc.setVisibility(View.VISIBLE);
			holder.point.setVisibility(View.VISIBLE);
			holder.nameText.setVisibility(View.VISIBLE);
			
			// Only contact cells set this tag; the delete click below subtracts one from it to
			// find the contact.
			holder.deleteButton.setTag(Integer.valueOf(position));
		}
		
		// The delete button shows only on contact cells, never on the summary or add cell, and the
		// point description shows only on cell 0. Both are set for every position because cells
		// are recycled.
		holder.deleteButton.setVisibility(position == 0 || (position == getCount() - 1 && addEnabled) ? View.GONE : View.VISIBLE);
		
		holder.pointDesc.setVisibility(position==0?View.VISIBLE:View.GONE);
		
		holder.avatar.setTag(position);
		
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object at = v.getTag();
				if (at instanceof Integer) {
					int pos = (Integer) at;

					// The avatar click first checks for the add cell, then the summary cell, which
					// opens a detail only when exactly one contact is selected. Otherwise it maps
					// pos back to a contact index and checks that index is valid before use.
					if (pos == getCount() - 1 && addEnabled && addClickListener != null) {
						addClickListener.onClick(v);
					} else {
						if (pos == 0) {
							// 审根
							if (selectedContacts.size() == 1) {
								IntentLauncher.startPersonDetailHideIm(v.getContext(),

								selectedContacts.get(0).serverId, true);
							}
							

						} else {
							pos = pos - 1;
							if (CollectionUtils.isValidIndex(contacts, pos)) {
								IntentLauncher.startPersonDetailHideIm(v.getContext(), contacts.get(pos).serverId,true);
							}
						}

					}
				}
			}
		});
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object tag = v.getTag();
				if (tag instanceof Integer) {
					int pos = (Integer) tag;
					// Tag 3 removes contacts.get(2); the grid then redraws, shifting later
					// contacts down one cell.
					contacts.remove(pos - 1);
					notifyDataSetChanged();
				}
			}
		});
		
		return convertView;
	}
	
	/**
	 * Collects options on an adapter created up front; build returns that same instance each time.
	 */
	public static class ContactGridBuilder {
		private ContactGridAdapter adapter;
		
		public ContactGridBuilder(Context context) {
			adapter = new ContactGridAdapter(context);
		}
		
		public ContactGridBuilder setAddEnabled(boolean addEnabled) {
			adapter.addEnabled = addEnabled;
			return this;
		}
		
		public ContactGridBuilder setAddClickListener(View.OnClickListener clickListener) {
			adapter.addClickListener = clickListener;
			return this;
		}
		
		public ContactGridAdapter build() {
			return adapter;
		}
	}
	
	class ContactViewHolder {
		public View deleteButton;
		public TextView pointDesc;
		public ImageView point;
		public TextView nameText;
		public ImageAvatarView avatar;
		public ImageView addIcon;
		public FrameLayout wrapCircle;
		public ImageView arrow;
	}
}
