/*
 * Drives the member column of a FilterBar: a single-select list of "all members", an optional row
 * for the current user, and a last row that opens a contact chooser and shows the picked contact's
 * name. Picking a row or returning from the chooser tells ContactSelectListener whether the list
 * must reload. The chooser is opened from a task on executor that reads the user's customer
 * permission, and the pick comes back through an Intent handled by readChooseTypeFromIntent, which
 * reads the app-wide contact selection. setActivity, setFilterBar, setFilterIndex and setExecutor
 * have to be called before the bar asks for items or a click arrives.
 */
package com.garsadex.pocket.customer;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.legwork.service.LegWorkPermissionService;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.uin.common.FilterBar;
import com.garsadex.pocket.utils.CollectionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class CustomerMemberFilterLoader implements FilterBar.SingleDiyClickListener, FilterBar.SingleSelectItemDecorator, FilterBar.ItemsLoader, FilterBar.SingleSelectListener {

	public interface ContactSelectListener {
		void onContactChosen(boolean needReload, Contact contact);
	}

	private BaseFragmentActivity activity;
	private FilterBar filterBar;
	/**
	 * Has to be turned on through enableCurrentUser before the first loadItems, because the item
	 * list is built once.
	 */
	private boolean currentUserEnabled = false;
	/**
	 * True once the current-user row was added; it moves the chooser row from position 1 to
	 * position 2 everywhere below.
	 */
	private boolean currentUserSelected = false;
	private int filterIndex;
	private List<Object> filterItems;
	private String selectLabel;
	private int selectedIndex;
	private int selectedType; // position of the chosen item, 0: all members
	private ExecutorService executor;
	private ContactSelectListener listener;
	/**
	 * Last contact taken from the chooser; compared by serverId to decide whether a reload is
	 * needed, and cleared when all members or the current user is picked.
	 */
	private Contact selectedContact;

	public void setActivity(BaseFragmentActivity activity) {
		this.activity = activity;
	}

	/**
	 * Registers this loader for custom clicks and row decoration, so the bar has to be set before
	 * use.
	 */
	public void setFilterBar(FilterBar filterBar) {
		this.filterBar = filterBar;
		this.filterBar.setSingleDiyClick(this);
		this.filterBar.setSingleSelectItemDecorator(this);
	}

	public void setFilterIndex(int filterIndex) {
		this.filterIndex = filterIndex;
	}

	public void setExecutor(ExecutorService executor) {
		this.executor = executor;
	}

    public void handleIntent(Intent intent){
        readChooseTypeFromIntent(intent);
    }

	/**
	 * Acts only when the extra has_choose_type is 1, and then highlights the chooser row.
	 */
	public void readChooseTypeFromIntent(Intent data) {
        if(data.getIntExtra("has_choose_type", 0) == 1)
        {
            handleChooseFilterContact();
            selectedIndex = currentUserSelected ? 2 : 1;
        }
	}

	/**
	 * Takes the first contact from the shared selection. A different serverId from the previous
	 * pick, or no previous pick, reports needReload true; the same contact reports false. The
	 * popup is dismissed and the shared selection cleared whether or not a contact was found, so a
	 * second call sees an empty list.
	 */
	public void handleChooseFilterContact() {
		List<Contact> contactList = MoaApplication.getInstance().getContactSelection().getSelectedContacts();
		if (CollectionUtils.isNotEmpty(contactList)) {
			Contact contact = contactList.get(0);
			if (contact != null) {
				if (selectedContact == null || selectedContact.serverId != contact.serverId) {
					if (listener != null) {
						listener.onContactChosen(true, contact);
					}
				} else {
					if (listener != null) {
						listener.onContactChosen(false, contact);
					}
				}
				selectedContact = contact;
				// Stores the chooser row's position as the selected type: 2 with the current-user
				// row, 1 without.
				selectedType = (currentUserSelected ? 2 : 1);
			} else {
				activity.showToastRes(R.string.contact_is_null);
				AppLogger.log("CustmFilterMemberLoader", "handleChooseFitlerContact: contact is null");
			}
		}
		filterBar.dismissPopup();
		MoaApplication.getInstance().getContactSelection().clear();
	}

	public void setListener(ContactSelectListener listener) {
		this.listener = listener;
	}

	@Override
	public void loadItems(FilterBar.ItemsCallback callback, int filterIndex) {
		// Calls for other columns are ignored and get no callback.
		if (filterIndex == this.filterIndex) {
			// Built once; later calls only refresh the chooser row's text.
			if (filterItems == null) {
				filterItems = new ArrayList<Object>();
				filterItems.add(activity.getString(R.string.all_member));
				Contact currentUser = MoaApplication.getInstance().getCurrentContact();
				if (currentUser != null && currentUserEnabled) {
					filterItems.add(currentUser.name);
					currentUserSelected = true;
					selectedIndex = 1;
					selectedType = 1;
				}
				selectLabel = activity.getString(R.string.select_single_contact);
				filterItems.add(selectLabel);
			}
			// Example: with the current-user row and a picked contact, row 2 becomes the select
			// label followed by the contact's name in parentheses.
			int selectPos = currentUserSelected ? 2 : 1;
			if (selectedContact != null)
				filterItems.set(selectPos, selectLabel + "(" + selectedContact.name + ")");
			else
				filterItems.set(selectPos, selectLabel);
			callback.onItemsLoaded(filterItems, selectedIndex, filterIndex);
		}
	}

	@Override
	public void retry(FilterBar.ItemsCallback callback, int filterIndex) {

	}

	@Override
	public void cancelLoadItems(FilterBar.ItemsCallback callback, int filterIndex) {

	}

	@Override
	public boolean onSingleDiyClick(int pos, int filterIndex) {
		// Returns true only for the chooser row, after starting the chooser; the other rows update
		// selectedIndex and return false.
		if (filterIndex == this.filterIndex) {
			int selectPos = currentUserSelected ? 2 : 1;
			if (pos == selectPos) {
				showMemberChooser();
				return true;
			} else if (pos == 0) {
				selectedIndex = 0;
			} else if (currentUserSelected && pos == 1) {
				selectedIndex = 1;
			}
		}
		return false;
	}

	public void showMemberChooser() {
		// The permission lookup runs on executor, off the UI thread; each UI step is posted back
		// with runOnUiThread.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Long myId = MoaApplication.getInstance().getCurrentUserId();
				// With a non-positive user id nothing is shown and no chooser opens.
				if (myId <= 0)
					return;
				LegWorkPermissionService service = LegWorkPermissionService.INSTANCE;
				try {
					final LegWorkPermission permission = service.getPermission(myId, LegWorkPermission.PermissionType.PERMISSION_CUSTOMER);
					// The toast appears when there is no permission or it lists neither members
					// nor groups; in the second case the block below also runs but opens nothing.
					if (permission == null || (!CollectionUtils.isNotEmpty(permission.memberIds) && !CollectionUtils.isNotEmpty(permission.groupIds))) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, R.string.error_no_permission_sales, Toast.LENGTH_SHORT).show();
							}
						});
					}
					if (permission != null) {
						final List ids = permission.memberIds;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Clears chooser parameters left from an earlier use before new
								// ones are set.
								ChooserParamHolder.resetAll();
								if (CollectionUtils.isNotEmpty(ids)) {
									// When the first member id equals 1, a single-choice person
									// chooser that leaves out the current user is opened; any
									// other id list goes to the group filter chooser together with
									// the group ids.
									if (((Long) ids.get(0)).longValue() == 1L) {
										ChooserParamHolder.Builder builder = new ChooserParamHolder.Builder();
										builder.withChooseMode(ChooserType.TYPE_CHOOSE_PERSON_NORMAL).withActivity(activity).withExtensionTag(2).withIncludeSelf(false).withSingleChoice(true);
										builder.withTitleName(activity.getString(R.string.title_choose_member));
										Intent intent = new Intent(activity, CommonChooseActivity.class);
										intent.putExtra("choose_param", builder.build());
	                                    intent.putExtra("animType", true);
	                                    activity.startActivity(intent);
									} else {
										IntentLauncher.startGroupFilterChoose(activity, ids, permission.groupIds);
									}
								} else if (CollectionUtils.isNotEmpty(permission.groupIds)) {
									IntentLauncher.startGroupFilterChoose(activity, ids, permission.groupIds);
								}
							}
						});
					}
				} catch (SQLException e) {
					// A database failure shows a toast on the UI thread and opens nothing.
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, R.string.error_code_sql, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}

	@Override
	public boolean decorateItem(ImageView holder, int pos, int selectedIndex, int filterIndex) {
		if (filterIndex == this.filterIndex) {
			int selectPos = currentUserSelected ? 2 : 1;
			if (pos == selectPos) {
				int selectIndex = currentUserSelected ? 2 : 1;
				if (selectedIndex == selectIndex) {
					holder.setImageResource(R.drawable.list_item_check);
				} else {
					holder.setImageResource(R.drawable.contents_arrow);
					holder.setVisibility(View.VISIBLE);
				}
			} else
				return false;
		} else
			return false;
		return true;
	}

	@Override
	public void onSingleSelected(int pos, int filterIndex) {
		if (filterIndex == this.filterIndex) {
			if (pos == 0) {
				if (listener != null)
					listener.onContactChosen((selectedType == 0 ? false : true), null);
				selectedContact = null;
				selectedType = 0;
			} else if (currentUserSelected && pos == 1) {
				if (listener != null)
					listener.onContactChosen(true, MoaApplication.getInstance().getCurrentContact());
				selectedContact = null;
				selectedType = 1;
			}
		}
	}

	/**
	 * Keeps the highlighted row in step with the bar's choice for this loader's column.
	 */
	public void onFilterItemChanged(FilterBar.FilterItem filterItem, int filterItemIndex) {
		if (filterItemIndex == this.filterIndex) {
			selectedIndex = filterItem.selectedIndex;
		}
	}

	/**
	 * Takes effect only before the first loadItems for this column.
	 */
	public void enableCurrentUser() {
		this.currentUserEnabled = true;
	}
}
