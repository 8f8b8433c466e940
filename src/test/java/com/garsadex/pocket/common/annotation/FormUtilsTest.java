/*
 * Runs FormUtils against ReplyHost, a host class whose annotations describe a reply form, under
 * Robolectric so that a real EditText can be built. The first test sets fields on the host and
 * checks validate and isFilled after each change. It then collects the host into a Reply and reads
 * back each value, including the values from the two BUILD methods. The other tests copy an entity
 * back into a fresh host, and take a text backup of a bound host, restore it and check it for
 * changes. Each test builds its own host, so no state is shared between tests.
 */
package com.garsadex.pocket.common.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.garsadex.pocket.common.validator.ItemValidator;
import com.garsadex.pocket.common.validator.Validator;
import com.garsadex.pocket.reply.pojo.Reply;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.Map;

/**
 * A reply form as CreateReplyActivity declares it: validation in order (with a formatter and a
 * negative rule), collecting into the first-commit Reply entity, binding an entity back, and the
 * draft backup with its change check.
 */
@RunWith(RobolectricTestRunner.class)
public class FormUtilsTest {

	@FormEntity(Reply.class)
	static class ReplyHost implements ItemValidator.ItemFormatter {
		@FormField(isValue = true, order = 1)
		Long subSid = 7L;

		/**
		 * The test expects this value in reply.replyType, although the two field names differ.
		 */
		@FormField(isValue = true, order = 6)
		Reply.ReplyType replyModule = Reply.ReplyType.values()[0];

		@FormField(isValue = true, order = 3)
		ArrayList<Long> notifyWhom = new ArrayList<Long>(Arrays.asList(3L, 4L));

		/**
		 * The pattern (.|\s)+ needs at least one character, and newlines count. An empty EditText
		 * fails and "hello\nworld" passes. With order 0 this rule is checked first.
		 */
		@Backup
		@Validate(regex = "(.|\\s)+", message = 1, valueType = 1, order = 0)
		EditText contentEdit = new EditText(RuntimeEnvironment.getApplication());

		/**
		 * NEGATIVE turns the rule around: the value fails when its toString matches. The pattern
		 * matches "0" or a minus sign followed by digits, so 5 and 2 pass while 0 and -3 fail.
		 */
		@Validate(regex = "(0|\\-\\d+)", message = 2, direction = Validator.Validation.Direction.NEGATIVE, useToString = true, order = 1)
		Integer count = 5;

		@Validate(regex = "yes", message = 3, useFormatter = true, order = 2)
		Object locatingToken = new Object();
		boolean locating;

		boolean groupsChanged;

		@Override
		public String formatItem(Object item) {
			// Returns "no" only for the token while locating is true, so that is the only state in
			// which the rule at order 2 fails.
			return item == locatingToken && locating ? "no" : "yes";
		}

		/**
		 * BUILD methods add values to the collected entity. The test finds this method's result in
		 * reply.content and buildTime's result in reply.createdTime.
		 */
		@FormMethod(order = 2, type = FormUtils.EntityMethodType.BUILD)
		Reply.ContentJsonData buildContent() {
			Reply.ContentJsonData content = new Reply.ContentJsonData();
			content.text = contentEdit.getText().toString();
			return content;
		}

		@FormMethod(order = 4, type = FormUtils.EntityMethodType.BUILD)
		long buildTime() {
			return 1234L;
		}

		/**
		 * A CHECK method lets isChanged report state that the text backup cannot hold. Here that
		 * state is groupsChanged.
		 */
		@BackupWithMethod(type = FormUtils.BackupMethodType.CHECK)
		boolean isGroupsChanged() {
			return groupsChanged;
		}
	}

	@Test
	public void validatesInOrderAndCollectsIntoTheEntity() throws Exception {
		ReplyHost host = new ReplyHost();
		// A fresh host has empty content, so both isFilled and validate report false until text is
		// set.
		assertFalse(FormUtils.isFilled(host, 0));
		assertFalse(FormUtils.validate(host, 0));

		host.contentEdit.setText("hello\nworld");
		assertTrue(FormUtils.isFilled(host, 0));
		assertTrue(FormUtils.validate(host, 0));

		// negative rule: a zero or negative count fails
		host.count = 0;
		assertFalse(FormUtils.validate(host, 0));
		host.count = -3;
		assertFalse(FormUtils.validate(host, 0));
		host.count = 2;
		// formatter: still locating
		host.locating = true;
		assertFalse(FormUtils.validate(host, 0));
		host.locating = false;
		assertTrue(FormUtils.validate(host, 0));

		// With a null entity, collect hands back a new Reply, which the cast relies on.
		Reply reply = (Reply) FormUtils.collect(host, null, 0);
		assertEquals(7L, reply.subSid);
		assertEquals(host.replyModule, reply.replyType);
		assertEquals(Arrays.asList(3L, 4L), reply.notifyWhom);
		assertEquals("hello\nworld", reply.content.text);
		assertEquals(1234L, reply.createdTime);
	}

	@Test
	public void bindFieldCopiesTheEntityBackIntoTheForm() throws Exception {
		Reply reply = new Reply();
		reply.subSid = 99L;
		reply.notifyWhom = new ArrayList<Long>(Arrays.asList(8L));
		ReplyHost host = new ReplyHost();
		FormUtils.bindField(host, reply, 0);
		assertEquals(Long.valueOf(99L), host.subSid);
		assertEquals(Arrays.asList(8L), host.notifyWhom);
	}

	@Test
	public void backupRoundTripAndChangeCheck() throws Exception {
		ReplyHost host = new ReplyHost();
		host.contentEdit.setText("draft");
		// bind is called before isChanged. Unchanged text then reads as no change, and the edit
		// below reads as a change.
		FormUtils.bind(host, 0);
		assertFalse(FormUtils.isChanged(host));

		host.contentEdit.setText("draft, edited");
		assertTrue(FormUtils.isChanged(host));
		Map<String, String> saved = FormUtils.backupValues(host);

		ReplyHost reopened = new ReplyHost();
		FormUtils.bind(reopened, 0);
		// The reopened host is bound first, then given the saved map; its EditText ends up holding
		// the edited draft.
		FormUtils.restoreBackup(reopened, saved);
		assertEquals("draft, edited", reopened.contentEdit.getText().toString());

		// state the text backup cannot see is reported by the CHECK method
		ReplyHost other = new ReplyHost();
		FormUtils.bind(other, 0);
		other.groupsChanged = true;
		assertTrue(FormUtils.isChanged(other));
	}
}
