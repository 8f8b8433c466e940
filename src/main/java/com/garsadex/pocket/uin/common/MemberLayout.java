package com.garsadex.pocket.uin.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.pojo.Contact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The members of something (task members, customer followers...) as avatars with names, five to
 * a row, followed by an add cell and a delete cell when the ItemManager allows them. Add opens the
 * contact chooser; the chosen contacts come back to the activity with the extension tag, which
 * adds them to the list it gave setContacts and calls refresh. Delete switches to delete mode, in
 * which tapping a member removes it when the ContactWatcher allows it.
 */
public class MemberLayout extends LinearLayout {

	/** Whether the add and the delete cells show, given the current members. */
	public interface ItemManager {
		boolean canAdd(List<Contact> contacts);

		boolean canRemove(List<Contact> contacts);
	}

	public interface ContactWatcher {
		void onAdded(Contact contact);

		void onRemoved(Contact contact);

		/** Asked in delete mode when a member is tapped. */
		boolean canRemove(Contact contact);
	}

	/** The labels under the add and the delete cells; empty for none. */
	public interface TextSetter {
		String getAddText();

		String getDeleteText();
	}

	private static final int COLUMNS = 5;

	private Activity activity;
	private ImageLoader imageWorker;
	private ItemManager itemManager;
	private ContactWatcher contactWatcher;
	private TextSetter textSetter;
	private List<Contact> contacts = new ArrayList<Contact>();
	private final Set<Long> shownIds = new HashSet<Long>();
	private String chooseContactTitle;
	private int extensionTag = -1;
	private boolean canSelfDelete;
	private boolean deleteMode;

	public MemberLayout(Context context) {
		this(context, null);
	}

	public MemberLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setImageWorker(ImageLoader imageWorker) {
		this.imageWorker = imageWorker;
	}

	public void setItemManager(ItemManager itemManager) {
		this.itemManager = itemManager;
	}

	public void setContactWatcher(ContactWatcher contactWatcher) {
		this.contactWatcher = contactWatcher;
	}

	public void setTextSetter(TextSetter textSetter) {
		this.textSetter = textSetter;
	}

	public void setChooseContactTitle(String title) {
		this.chooseContactTitle = title;
	}

	/** Handed to the chooser, which returns it as extra "extension_tag" with the chosen contacts. */
	public void setExtensionTag(int tag) {
		this.extensionTag = tag;
	}

	/** Whether the current user may remove himself. */
	public void setCanSelfDelete(boolean canSelfDelete) {
		this.canSelfDelete = canSelfDelete;
	}

	/** The layout keeps this list instance: later changes to it show on refresh. */
	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts == null ? new ArrayList<Contact>() : contacts;
		for (Contact c : this.contacts) {
			shownIds.add(c.serverId);
		}
		refresh();
	}

	/** Shows the cells with no members yet. */
	public void initLayout() {
		refresh();
	}

	/**
	 * Draws the members again; members new since the last drawing are told to the watcher. A member
	 * the list holds twice (the chooser, which opens with the current members chosen, hands them
	 * back with the new ones) is kept once.
	 */
	public void refresh() {
		Set<Long> seen = new HashSet<Long>();
		for (Iterator<Contact> it = contacts.iterator(); it.hasNext(); ) {
			if (!seen.add(it.next().serverId)) {
				it.remove();
			}
		}
		if (contactWatcher != null) {
			for (Contact c : new ArrayList<Contact>(contacts)) {
				if (!shownIds.contains(c.serverId)) {
					contactWatcher.onAdded(c);
				}
			}
		}
		shownIds.clear();
		for (Contact c : contacts) {
			shownIds.add(c.serverId);
		}
		if (deleteMode && (itemManager == null || !itemManager.canRemove(contacts))) {
			deleteMode = false;
		}

		removeAllViews();
		List<View> cells = new ArrayList<View>();
		for (final Contact c : contacts) {
			cells.add(createMemberCell(c));
		}
		if (itemManager != null && itemManager.canAdd(contacts) && !deleteMode) {
			cells.add(createActionCell("+", textSetter == null ? null : textSetter.getAddText(), new OnClickListener() {
				@Override
				public void onClick(View v) {
					openChooser();
				}
			}));
		}
		if (itemManager != null && itemManager.canRemove(contacts)) {
			cells.add(createActionCell(deleteMode ? "\u2713" : "\u2212",
					textSetter == null ? null : textSetter.getDeleteText(), new OnClickListener() {
						@Override
						public void onClick(View v) {
							deleteMode = !deleteMode;
							refresh();
						}
					}));
		}
		LinearLayout row = null;
		for (int i = 0; i < cells.size(); i++) {
			if (i % COLUMNS == 0) {
				row = new LinearLayout(getContext());
				row.setOrientation(HORIZONTAL);
				addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			row.addView(cells.get(i), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		// Pads the last row so that cells keep their width.
		if (row != null) {
			for (int i = cells.size() % COLUMNS; i > 0 && i < COLUMNS; i++) {
				row.addView(new View(getContext()), new LayoutParams(0, 1, 1));
			}
		}
	}

	private View createMemberCell(final Contact contact) {
		LinearLayout cell = newCell();
		ImageView avatar = new ImageView(getContext());
		int size = dp(44);
		cell.addView(avatar, new LayoutParams(size, size));
		if (imageWorker != null) {
			imageWorker.loadImage(PictureInfo.newContactSmall(contact.thumbLabel), contact.name, avatar);
		}
		TextView name = newLabel(contact.name);
		if (deleteMode && isRemovable(contact)) {
			name.setTextColor(Color.RED);
		}
		cell.addView(name);
		cell.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (deleteMode && isRemovable(contact)
						&& (contactWatcher == null || contactWatcher.canRemove(contact))) {
					contacts.remove(contact);
					shownIds.remove(contact.serverId);
					if (contactWatcher != null) {
						contactWatcher.onRemoved(contact);
					}
					refresh();
				}
			}
		});
		return cell;
	}

	private boolean isRemovable(Contact contact) {
		return canSelfDelete || contact.serverId != MoaApplication.getInstance().getCurrentUserId();
	}

	private View createActionCell(String sign, String label, OnClickListener listener) {
		LinearLayout cell = newCell();
		TextView signView = new TextView(getContext());
		signView.setGravity(Gravity.CENTER);
		signView.setText(sign);
		signView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		signView.setTextColor(0xFF999999);
		signView.setBackgroundColor(0xFFEEEEEE);
		int size = dp(44);
		cell.addView(signView, new LayoutParams(size, size));
		cell.addView(newLabel(TextUtils.isEmpty(label) ? "" : label));
		cell.setOnClickListener(listener);
		return cell;
	}

	private void openChooser() {
		if (activity == null) {
			return;
		}
		// The chooser opens with the current members already chosen.
		MoaApplication.getInstance().getContactSelection().clear();
		MoaApplication.getInstance().getContactSelection().setSelectedContacts(new ArrayList<Contact>(contacts));
		ChooserParamHolder.Builder builder = new ChooserParamHolder.Builder();
		builder.withChooseMode(ChooserType.TYPE_CHOOSE_PERSON_NORMAL).withSingleChoice(false)
				.withActivity(activity).withExtensionTag(extensionTag).withAllowEmpty(true);
		if (chooseContactTitle != null) {
			builder.withTitleName(chooseContactTitle);
		}
		Intent in = new Intent(activity, CommonChooseActivity.class);
		in.putExtra("choose_param", builder.build());
		activity.startActivity(in);
	}

	private LinearLayout newCell() {
		LinearLayout cell = new LinearLayout(getContext());
		cell.setOrientation(VERTICAL);
		cell.setGravity(Gravity.CENTER_HORIZONTAL);
		cell.setPadding(0, dp(8), 0, dp(8));
		return cell;
	}

	private TextView newLabel(String text) {
		TextView label = new TextView(getContext());
		label.setText(text);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		label.setTextColor(0xFF666666);
		label.setSingleLine(true);
		label.setEllipsize(TextUtils.TruncateAt.END);
		label.setGravity(Gravity.CENTER);
		label.setPadding(0, dp(4), 0, 0);
		return label;
	}

	private int dp(int v) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
	}
}
