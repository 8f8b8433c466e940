package com.garsadex.pocket.uin.common;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * What the group filter loaders report to their screen.
 */
public class GroupFilterCallbacks {

	public interface LoadCallback {
		/** the loaders run their lookups on this executor */
		ExecutorService getExecutor();

		/** text shown when nothing was found; null keeps the screen's own */
		String getEmptyText();

		void showLoading();

		void hideLoading();

		void showGroups(List<Group> groups);

		void showContacts(List<Contact> contacts);

		void showLoadError(ResultCallback.CallbackResult cr);
	}
}
