/*
 * Drives CustomWorkflowTypeActivity under Robolectric as a blank form in create mode, adding
 * fields through its dialog. The add helper lays out the list, clicks the add row, types a name
 * and submits it. A one-character name is refused with a toast and leaves the dialog open, which
 * the test then dismisses. The title's right button ends the screen with RESULT_OK and an
 * extra_option_setting JSON array. That array holds the two accepted fields in the order they were
 * added, followed by the photo field.
 */
package com.garsadex.pocket.common.business.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.workflow.custom.CustomWorkflowTypeActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The custom form designer, as the new-approval-type template opens it for a blank form: fields
 * are added by name (a one-letter name is refused), and saving hands the form back as JSON, the
 * optional photo field last.
 */
@RunWith(RobolectricTestRunner.class)
public class FormDesignerJobsTest {

	private static void add(CustomWorkflowTypeActivity designer, String name) {
		// The list is measured and laid out at 720×1280 so that its rows, including the
		// add_form_layout row, exist as child views that findViewById can reach.
		View list = designer.findViewById(android.R.id.list);
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1280);
		list.findViewById(R.id.add_form_layout).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.form_field_dialog_input)).setText(name);
		// In this dialog the button with id base_form_dialog_cancel is the one that submits the
		// typed name.
		dialog.findViewById(R.id.base_form_dialog_cancel).performClick();
		// Posted main-thread work is run here, so each added field is in place before the next
		// call to add.
		com.garsadex.pocket.JobTestSupport.idleMain();
	}

	@Test
	public void fieldsAddedByNameAreSavedAsTheForm() throws Exception {
		Intent it = new Intent(MoaApplication.getInstance(), CustomWorkflowTypeActivity.class);
		// "[]" starts the designer with no fields; "Create" selects create mode rather than edit.
		it.putExtra("extra_option_setting", "[]");
		it.putExtra("extra_create_or_edit", "Create");
		CustomWorkflowTypeActivity designer = Robolectric.buildActivity(CustomWorkflowTypeActivity.class, it).setup().get();

		add(designer, "出差地点");
		add(designer, "天");
		// The refusal of "天" is seen as the emergency_contact_less toast, while the dialog stays
		// open.
		assertEquals(designer.getString(R.string.emergency_contact_less),
				((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		add(designer, "出差天数");

		designer.findViewById(R.id.view_title_right).performClick();
		assertTrue(designer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(designer).getResultCode());
		JsonArray form = JsonParser.parseString(shadowOf(designer).getResultIntent().getStringExtra("extra_option_setting")).getAsJsonArray();
		// 3 = 出差地点 + 出差天数 + photo; the refused one-character name is absent.
		assertEquals(3, form.size());
		assertEquals("出差地点", form.get(0).getAsJsonObject().get("label").getAsString());
		assertEquals("出差天数", form.get(1).getAsJsonObject().get("label").getAsString());
		assertEquals("photo", form.get(2).getAsJsonObject().get("id").getAsString());
	}
}
