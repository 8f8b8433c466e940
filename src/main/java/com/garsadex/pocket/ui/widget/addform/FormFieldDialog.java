/*
 * Builds the base form layout, hides both buttons and puts the field body (name input, type row)
 * into its content area. All views exist once the constructor returns, so every setter works
 * before or after showing. A tap on the type row starts the stored intent through the activity, so
 * the result goes to that activity's onActivityResult, not to this dialog.
 */
package com.garsadex.pocket.ui.widget.addform;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * The dialog of a custom form field: its name in an input box and its type in a row that opens
 * the type screen for a result. The left and right buttons show once their text is set.
 */
public class FormFieldDialog extends Dialog {

	/**
	 * Kept so startActivityForResult runs on the activity that receives the result.
	 */
	private final Activity activity;
	private final TextView titleView;
	private final EditText input;
	private final TextView typeLabel;
	private final TextView typeDescription;
	private final TextView leftButton;
	private final TextView rightButton;
	/**
	 * Null until setTypeIntent is called; taps on the type row do nothing until then.
	 */
	private Intent typeIntent;
	private int typeRequestCode;

	public FormFieldDialog(Activity activity) {
		super(activity);
		this.activity = activity;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View root = LayoutInflater.from(activity).inflate(R.layout.dialog_base_form, null);
		titleView = (TextView) root.findViewById(R.id.base_form_dialog_title);
		leftButton = (TextView) root.findViewById(R.id.base_form_dialog_cancel);
		rightButton = (TextView) root.findViewById(R.id.base_form_dialog_confirm);
		// Buttons stay hidden until setLeftButtonText or setRightButtonText gives them text.
		leftButton.setVisibility(View.GONE);
		rightButton.setVisibility(View.GONE);
		ViewGroup content = (ViewGroup) root.findViewById(R.id.base_form_dialog_content);
		// Inflated without attaching and then added, so the body takes the content group's layout
		// params.
		View body = LayoutInflater.from(activity).inflate(R.layout.dialog_form_field_body, content, false);
		content.addView(body);
		input = (EditText) body.findViewById(R.id.form_field_dialog_input);
		typeLabel = (TextView) body.findViewById(R.id.form_field_dialog_type_label);
		typeDescription = (TextView) body.findViewById(R.id.form_field_dialog_type_desc);
		body.findViewById(R.id.form_field_dialog_type_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (typeIntent != null) {
					FormFieldDialog.this.activity.startActivityForResult(typeIntent, typeRequestCode);
				}
			}
		});
		setContentView(root);
	}

	/**
	 * Sends the title to the layout's own title view, because the window title is removed.
	 */
	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public void setHint(String hint) {
		input.setHint(hint);
	}

	public void setContent(String content) {
		input.setText(content);
		// Moves the cursor to the end of the set text; null skips this.
		if (content != null) {
			input.setSelection(input.length());
		}
	}

	public void setMaxLength(int maxLength) {
		// Replaces every earlier filter with a single length limit, e.g. 20 stops input at 20
		// characters.
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
	}

	public void setTypeLabel(String label) {
		typeLabel.setText(label);
	}

	public void setTypeDescription(String description) {
		typeDescription.setText(description);
	}

	public void setTypeIntent(Intent intent, int requestCode) {
		typeIntent = intent;
		typeRequestCode = requestCode;
	}

	public String getInputText() {
		// Returns the text as typed, untrimmed.
		return input.getText().toString();
	}

	public void setLeftButtonText(int resId) {
		leftButton.setText(resId);
		leftButton.setVisibility(View.VISIBLE);
	}

	public void setRightButtonText(int resId) {
		rightButton.setText(resId);
		rightButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Listener only; the button shows only after its text is set.
	 */
	public void setLeftButtonListener(View.OnClickListener listener) {
		leftButton.setOnClickListener(listener);
	}

	public void setRightButtonListener(View.OnClickListener listener) {
		rightButton.setOnClickListener(listener);
	}
}
