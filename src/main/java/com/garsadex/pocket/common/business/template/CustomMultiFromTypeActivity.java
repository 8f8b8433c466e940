/*
 * Lets the user pick the type of one form field (single-line text, multi-line text, number, date
 * or date-hour, single choice) and whether it is required. For single choice it also collects up
 * to 20 option texts. The field arrives in the "field_data" extra and goes back under the same key
 * with RESULT_OK. itemField holds the current choice: each type tap swaps in a fresh ItemField and
 * updateTypeSelection redraws the markers. Option rows live both in container and in editTexts, in
 * the same order, and finish turns them into values.
 */
package com.garsadex.pocket.common.business.template;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.util.ViewStyler;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.KeyboardUtils;
import com.garsadex.pocket.workflow.custom.item.ItemField;
import com.garsadex.pocket.workflow.custom.item.ItemValue;
import com.garsadex.pocket.uin.widget.FormItem;

import java.util.ArrayList;
import java.util.List;

public class CustomMultiFromTypeActivity extends BaseFragmentActivity implements View.OnClickListener {
	private FormItem singleTextItem;
	private FormItem multiTextItem;
	private FormItem numberItem;
	private FormItem timeItem;
	private FormItem singleChooseItem;
	private RadioButton dateRadio;
	private RadioButton timeHourRadio;
	private RadioGroup typeGroup;
	private CheckBox reportCheck;
	private View bottomLine;
	private ScrollView scrollView;
	private LinearLayout container;
	/**
	 * Field being edited and returned from finish; type changes replace the whole instance rather
	 * than altering it.
	 */
	private ItemField itemField;
	private LayoutInflater inflater;
	/**
	 * Bound to the looper of the thread that constructs the activity; it only carries the delayed
	 * scroll posted by addValueItem.
	 */
	private Handler handler = new Handler();
	/**
	 * Option inputs in on-screen order; its size is checked against the limit of 20, and finish
	 * reads it to build the option values.
	 */
	private List<EditText> editTexts = new ArrayList<EditText>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_form_type);
		// Must run before initViews, which reads itemField.type and itemField.required. After
		// this call itemField is never null.
		readIntentField();
		initViews();
		bindListeners();
		// Needs initViews first, because option rows are inserted just above the add-option row
		// that initViews appends to container.
		addExistingValues(itemField);
		updateTypeSelection(itemField); // 更新字段的选中状态
	}

	private void initViews() {
		TitleBar.createTitleWithListener(this, R.string.form_type, this, ImageButton.class, R.drawable.new_back_btn,
				TitleBar.separatorMarker);

		container = (LinearLayout) findViewById(R.id.container);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		singleTextItem = (FormItem) findViewById(R.id.single_text_type);
		multiTextItem = (FormItem) findViewById(R.id.multi_text_type);
		numberItem = (FormItem) findViewById(R.id.num_type);
		timeItem = (FormItem) findViewById(R.id.time_type);
		singleChooseItem = (FormItem) findViewById(R.id.single_choose_type);
		reportCheck = (CheckBox) findViewById(R.id.report_choose);
		dateRadio = (RadioButton) findViewById(R.id.year);
		timeHourRadio = (RadioButton) findViewById(R.id.year_hour);
		typeGroup = (RadioGroup) findViewById(R.id.group);
		bottomLine = findViewById(R.id.bottom_line);

		// 初始化显示状态
		if ("timefieldhour".equals(itemField.type)) {
			timeHourRadio.setChecked(true);
		} else {
			dateRadio.setChecked(true);
		}
		// 设置是否必填checkbox
		reportCheck.setChecked(itemField == null ? true : itemField.required);

		inflater = LayoutInflater.from(this);
		ViewStyler.apply(container);
		ViewStyler.apply(typeGroup);

		// Appended last, so container ends with the add-option row and addValueItem can always
		// insert above it.
		addAddTagView();
	}

	private void bindListeners() {
		singleTextItem.setOnClickListener(this);
		multiTextItem.setOnClickListener(this);
		singleChooseItem.setOnClickListener(this);
		numberItem.setOnClickListener(this);
		timeItem.setOnClickListener(this);

		typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) { // 点击date，time日期格式选择
				if (itemField == null) {
					itemField = new ItemField("datefield");
				}

				// Picking a format replaces itemField with a new date or date-hour field; the
				// required flag is not set here and is read from reportCheck again in finish.
				itemField = dateRadio.getId() == checkedId ? new ItemField("datefield") : new ItemField(
						"timefieldhour");
			}
		});
	}

	private void readIntentField() {
		Intent intent = getIntent();
		itemField = (ItemField) intent.getParcelableExtra("field_data");
		if (itemField == null) {
			itemField = new ItemField("textareafield");// 默认文本域
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.view_title_left:
				finish();
				break;
			case R.id.num_type: // 点击数字
				updateTypeSelection(new ItemField("number"));
				break;
			case R.id.time_type:// 时间日期
				// The date/time item has two formats, and the radio currently checked decides
				// which one is chosen.
				updateTypeSelection(dateRadio.isChecked() ? new ItemField("datefield") : new ItemField("timefieldhour"));
				break;
			case R.id.single_text_type:// 单行文本
				updateTypeSelection(new ItemField("textfield"));
				break;
			case R.id.multi_text_type:// 多行文本
				updateTypeSelection(new ItemField("textareafield"));
				break;
			case R.id.single_choose_type:// 单选项
				updateTypeSelection(new ItemField("radio"));
				break;
		}
	}

	/**
	 * Makes the given field the current one and shows exactly one selected marker for its type.
	 * The radio group and the grey time row appear only for date types, and the option container
	 * and bottom line only for "radio". A type string matching no branch still replaces itemField
	 * but leaves the markers as they were.
	 */
	private void updateTypeSelection(ItemField type) {
		bottomLine.setVisibility(View.GONE);
		// A null field falls back to a required multi-line text field, the same default
		// readIntentField uses.
		if (type == null) {
			container.setVisibility(View.GONE);
			this.itemField = new ItemField("textareafield");
			singleTextItem.setSelectVis(false);
			multiTextItem.setSelectVis(true);
			numberItem.setSelectVis(false);
			timeItem.setSelectVis(false);
			singleChooseItem.setSelectVis(false);
			singleChooseItem.setBackgroundColor(Color.parseColor("#ffffff"));
			timeItem.setBackgroundColor(Color.parseColor("#ffffff"));
			typeGroup.setVisibility(View.GONE);
			itemField.required = true;
		} else {
			itemField = type;
			// The checkbox is the source of the required flag, so the passed field's own flag is
			// overwritten; at startup initViews has already set the checkbox from the incoming
			// field, so the value is kept.
			itemField.required = reportCheck.isChecked();
			if ("textfield".equals(type.type)) {
				singleTextItem.setSelectVis(true);
				multiTextItem.setSelectVis(false);
				numberItem.setSelectVis(false);
				timeItem.setSelectVis(false);
				singleChooseItem.setSelectVis(false);
				typeGroup.setVisibility(View.GONE);
				container.setVisibility(View.GONE);
				singleChooseItem.setBackgroundColor(Color.parseColor("#ffffff"));
				timeItem.setBackgroundColor(Color.parseColor("#ffffff"));
			} else if ("textareafield".equals(type.type)) {
				multiTextItem.setSelectVis(true);
				singleTextItem.setSelectVis(false);
				numberItem.setSelectVis(false);
				timeItem.setSelectVis(false);
				singleChooseItem.setSelectVis(false);
				typeGroup.setVisibility(View.GONE);
				container.setVisibility(View.GONE);
				singleChooseItem.setBackgroundColor(Color.parseColor("#ffffff"));
				timeItem.setBackgroundColor(Color.parseColor("#ffffff"));
			} else if ("number".equals(type.type)) {
				multiTextItem.setSelectVis(false);
				singleTextItem.setSelectVis(false);
				numberItem.setSelectVis(true);
				timeItem.setSelectVis(false);
				singleChooseItem.setSelectVis(false);
				typeGroup.setVisibility(View.GONE);
				container.setVisibility(View.GONE);
				singleChooseItem.setBackgroundColor(Color.parseColor("#ffffff"));
				timeItem.setBackgroundColor(Color.parseColor("#ffffff"));
			} else if ("datefield".equals(type.type) || "timefieldhour".equals(type.type)) {
				multiTextItem.setSelectVis(false);
				singleTextItem.setSelectVis(false);
				numberItem.setSelectVis(false);
				timeItem.setSelectVis(true);
				singleChooseItem.setSelectVis(false);
				typeGroup.setVisibility(View.VISIBLE);
				container.setVisibility(View.GONE);
				singleChooseItem.setBackgroundColor(Color.parseColor("#ffffff"));
				timeItem.setBackgroundColor(Color.parseColor("#f4f4f4"));
			} else if ("radio".equals(type.type)) {
				container.setVisibility(View.VISIBLE);
				bottomLine.setVisibility(View.VISIBLE);
				multiTextItem.setSelectVis(false);
				singleTextItem.setSelectVis(false);
				numberItem.setSelectVis(false);
				timeItem.setSelectVis(false);
				singleChooseItem.setSelectVis(true);
				typeGroup.setVisibility(View.GONE);
				singleChooseItem.setBackgroundColor(Color.parseColor("#f4f4f4"));
				timeItem.setBackgroundColor(Color.parseColor("#ffffff"));
			}
		}
	}

	// 显示附带数据现有的item
	private void addExistingValues(ItemField type) {
		// Only single-choice fields get option rows; null entries are skipped and every kept
		// option row is tagged 0.
		if (type != null && "radio".equals(type.type)) {
			// 单选框处理
			if (CollectionUtils.isNotEmpty(type.values)) {
				for (ItemValue value : type.values) {
					if (value != null) {
						addValueItem(value.text, 0);
					}
				}
			}
		}
	}

	/**
	 * Builds the tappable add-option row: 54 dp tall, a 30 dp icon, 6 dp between icon and text and
	 * 10 dp left padding. Each size is converted to pixels and truncated to int, e.g. 54 dp at
	 * density 1.5 gives 81 px.
	 */
	public void addAddTagView() {
		// 添加一个标签
		TextView addTagRow = new TextView(this);
		addTagRow.setText(R.string.add_tag);
		addTagRow.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		AbsListView.LayoutParams ivLayParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		int dpHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54, getResources()
				.getDisplayMetrics());
		ivLayParams.height = dpHeight;
		addTagRow.setLayoutParams(ivLayParams);
		addTagRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
		Drawable dra = getResources().getDrawable(R.drawable.add);
		int dpWidthHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources()
				.getDisplayMetrics());
		dra.setBounds(0, 0, dpWidthHeight, dpWidthHeight);
		addTagRow.setCompoundDrawables(dra, null, null, null);
		addTagRow.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
				getResources().getDisplayMetrics()));
		addTagRow.setBackgroundColor(Color.parseColor("#f4f4f4"));
		addTagRow.setTextColor(Color.parseColor("#007fff"));
		container.addView(addTagRow);
		addTagRow.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
				.getDisplayMetrics()), 0, 0, 0);
		addTagRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With 20 rows a dialog is shown instead; deleting a row shrinks editTexts and
				// frees a slot again.
				if (editTexts.size() >= 20) {
					new MoaAlertDialog.Builder(CustomMultiFromTypeActivity.this, MoaAlertDialog.ButtonMode.ONE)
							.setMessage(CustomMultiFromTypeActivity.this.getString(R.string.max_form_type)).create()
							.show();
				} else {
					// A row added here starts empty and is tagged -1.
					addValueItem("", -1);
				}
			}
		});
	}

	public void addValueItem(String value, int curIndex) {
		final View itemView = inflater.inflate(R.layout.add_form_type_item, null);
		final EditText contentTxt = (EditText) itemView.findViewById(R.id.edit_unit_content);
		contentTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		contentTxt.setHint(R.string.customer_set_type_hint);
		// Index childCount - 1 puts the row just above the add-option row. For example, with the
		// add row and two options (3 children), the new row goes to index 2.
		container.addView(itemView, container.getChildCount() - 1);
		contentTxt.setTag(curIndex);
		editTexts.add(contentTxt);
		// Prefilled rows get the cursor at the end of their text; empty rows take focus and open
		// the keyboard.
		if (!TextUtils.isEmpty(value)) {
			contentTxt.setText(value);
			contentTxt.setSelection(value.length());
		} else {
			contentTxt.requestFocus();
			KeyboardUtils.showKeyboard(this, contentTxt);
		}
		ImageView delImg = (ImageView) itemView.findViewById(R.id.img_delete);
		delImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removing from both editTexts and container keeps the list that finish reads in
				// step with what is on screen.
				editTexts.remove(contentTxt);
				container.removeView(itemView);
			}
		});
		// Waits 100 ms so the new row has been laid out before scrolling to the bottom and
		// refocusing it.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(ScrollView.FOCUS_DOWN);
				if (contentTxt != null)
					contentTxt.requestFocus();
			}
		}, 100);
	}

	/**
	 * Any call to finish, the title-bar back button included, reports RESULT_OK with the current
	 * field under "field_data".
	 */
	@Override
	public void finish() {
		Intent intent = new Intent();
		if ("radio".equals(itemField.type)) {
			ArrayList<ItemValue> list = new ArrayList<ItemValue>();
			if (CollectionUtils.isNotEmpty(editTexts)) {
				int count = 0;
				for (EditText edit : editTexts) {
					if (edit != null) {
						ItemValue it = new ItemValue();
						it.text = edit.getText().toString().trim();
						// Value is the number of non-empty options before this one, so numbering
						// has no gaps: rows "A", "", "B" give A the value "0" and B the value "1".
						// Blank and whitespace-only rows are dropped.
						it.value = count + "";
						if (!TextUtils.isEmpty(it.text)) {
							count++;
							list.add(it);
						}
					}
				}
				if (CollectionUtils.isNotEmpty(list)) {
					itemField.setValues(list);
				} else {
					// A single-choice field without any option text is returned as null;
					// FormTemplateActivity then keeps its previous field.
					itemField = null;// 如果是空的，表示不添一条数据
				}
			} else {
				itemField = null;// 如果是空的，表示不添一条数据
			}

		}
		if (itemField != null) {
			// The required flag is read from the checkbox at the very end, so a format change that
			// built a new field without it still reports the user's choice.
			itemField.required = reportCheck.isChecked();
		}
		intent.putExtra("field_data", itemField);
		setResult(RESULT_OK, intent);
		super.finish();
	}
}
