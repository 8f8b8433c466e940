package com.garsadex.pocket.uin.common;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.roster.service.GroupService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Loaders for the group filter screen.
 */
public class GroupFilterLoaders {

	/**
	 * Looks the ids up in the local address book: an id that names a group (department) is shown
	 * as that group, otherwise as the contact with that id; unknown ids are skipped. Runs on the
	 * callback's executor; when no id is found the callback gets a load error.
	 */
	public static class ContactLoader {
		private final GroupFilterCallbacks.LoadCallback callback;
		private final GroupService groupService = new GroupService();

		public ContactLoader(GroupFilterCallbacks.LoadCallback callback) {
			this.callback = callback;
		}

		public void load(Collection<Long> ids) {
			if (ids == null || ids.isEmpty()) {
				return;
			}
			final List<Long> copy = new ArrayList<Long>(ids);
			callback.showLoading();
			callback.getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					List<Group> groups = new ArrayList<Group>();
					List<Contact> contacts = new ArrayList<Contact>();
					for (Long id : copy) {
						if (id == null) {
							continue;
						}
						Group group = groupService.getGroup(id);
						if (group != null) {
							groups.add(group);
							continue;
						}
						Contact contact = ContactService.getContact(id);
						if (contact != null) {
							contacts.add(contact);
						}
					}
					callback.hideLoading();
					if (groups.isEmpty() && contacts.isEmpty()) {
						ResultCallback.CallbackResult<Object> cr = new ResultCallback.CallbackResult<Object>();
						cr.isError = true;
						cr.errorCode = ErrorCodes.CONTACT_NOT_EXIST;
						callback.showLoadError(cr);
						return;
					}
					if (!groups.isEmpty()) {
						callback.showGroups(groups);
					}
					if (!contacts.isEmpty()) {
						callback.showContacts(contacts);
					}
				}
			});
		}
	}
}
