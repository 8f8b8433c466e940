/*
 * Backs an editable, reorderable list of customer labels: each row has an EditText whose edits are
 * written straight into that row's label record, plus remove and drag handle images. The adapter
 * owns the record list and one selected position. Add, remove and move change the list, keep the
 * selection pointing at the right record, and then refresh the list. While binding, getView gives
 * focus to the selected row and takes it from all the others, and touching a row's text field
 * makes that row the selected one.
 */
package com.garsadex.pocket.customer.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc.CustomerLabelRecord;
import com.garsadex.pocket.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户标签列表适配器
 *
 */
public class CustomerLabelAdapter extends BaseAdapter {
	/**
	 * 客户标签列表数据
	 */
	private ArrayList<CustomerLabelRecord> labelRecords = new ArrayList<CustomerLabelRecord>();

	/**
	 * 选中的position
	 */
	private int selectedPosition = AdapterView.INVALID_POSITION;

	private LayoutInflater inflater;

	public CustomerLabelAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public ArrayList<CustomerLabelRecord> getRecords() {
		return labelRecords;
	}

	/**
	 * 添加数据
	 *
	 * @param records
	 */
	public void addRecords(List<CustomerLabelRecord> records) {
		if (CollectionUtils.isNotEmpty(records)) {
			labelRecords.addAll(records);
			notifyDataSetChanged();
		}
	}

	/**
	 * 添加一个新的数据
	 *
	 * @param cLabelRecord
	 *            标签实体
	 */
	public void addRecord(CustomerLabelRecord cLabelRecord) {
		if (cLabelRecord != null) {
			labelRecords.add(cLabelRecord);
			// A newly added label becomes the selected row, so its field takes focus on the next
			// redraw.
			selectedPosition = labelRecords.size() - 1;
			notifyDataSetChanged();
		}
	}

	/**
	 * 删除记录
	 * @param index
	 */
	public void removeRecord(int index) {
		if (CollectionUtils.isValidIndex(labelRecords, index)) {
			labelRecords.remove(index);
			// Keeps the selection on the same record. With selection 3, removing index 1 shifts it
			// to 2, removing index 3 clears it, and removing a later index leaves it unchanged.
			if (index < selectedPosition) {
				selectedPosition--;
			} else if (index == selectedPosition) {
				selectedPosition = AdapterView.INVALID_POSITION;
			}
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return labelRecords.size();
	}

	@Override
	public Object getItem(int position) {
		return labelRecords.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 拖动后需要移动数据
	 *
	 * @param from
	 *            用户拖动的原始位置
	 * @param to
	 *            用户拖动最终停止的位置
	 */
	public void moveRecord(int from, int to) {
		if (from != to) {
			// Remove-then-insert at the target index, so moving from 0 to 2 in [A,B,C,D] gives
			// [B,C,A,D]. Both indices must be valid for the list, or the list calls throw.
			CustomerLabelRecord record = labelRecords.get(from);
			labelRecords.remove(from);
			labelRecords.add(to, record);
			notifyDataSetChanged();
		}
	}

	/**
	 * 绑定标签名
	 *
	 * @param holder
	 * @param cRecord
	 */
	private void bindRecord(ViewHolder holder, CustomerLabelRecord cRecord, int position) {
		if (holder != null && cRecord != null) {

			boolean dataNotEmpty = cRecord.customerLabel != null && !TextUtils.isEmpty(cRecord.customerLabel.name);

			if (dataNotEmpty) {
				holder.nameEdit.setText(cRecord.customerLabel.name);
			} else {
				holder.nameEdit.setText("");
			}

			// Only the selected row asks for focus, and only when it doesn't already have it; the
			// caret is then placed after the last character. Every other row drops focus, so just
			// one field is active at a time.
			if (selectedPosition != AdapterView.INVALID_POSITION && selectedPosition == position) {
				if (!holder.nameEdit.isFocused()) {
					holder.nameEdit.requestFocus();
					if (dataNotEmpty) {
						holder.nameEdit.setSelection(cRecord.customerLabel.name.length());
					}
				}
			} else {
				holder.nameEdit.clearFocus();
			}
		}
	}

	// 列表项中的视图对象
	private class ViewHolder {
		public EditText nameEdit;
		public ImageView removeButton;
		public ImageView dragHandle;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call, so each row gets its own holder and listeners.
		ViewHolder holder = new ViewHolder();

		convertView = inflater.inflate(R.layout.new_type_edit_list_item, null);

		holder.nameEdit = (EditText) convertView.findViewById(R.id.edit_unit_content);
		holder.removeButton = (ImageView) convertView.findViewById(R.id.dsls_click_remove);
		holder.dragHandle = (ImageView) convertView.findViewById(R.id.dsls_drag_handle);

		holder.nameEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		holder.nameEdit.setHint(R.string.customer_set_type_hint);
		// The position tag lets the touch listener tell which row was tapped.
		holder.nameEdit.setTag(position);

		final CustomerLabelRecord record = labelRecords.get(position);
		holder.nameEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_UP changes the selection, so a tap triggers one refresh. Returning
				// false lets the EditText still handle the touch itself.
				if (v.getTag() instanceof Integer  && event.getAction() == MotionEvent.ACTION_UP) {// 只在MotionEvent.ACTION_UP时响应一次
					selectedPosition = (Integer) v.getTag();
					notifyDataSetChanged();
				}
				return false;
			}
		});

		// 绑定最原始的watcher
		LabelNameWatcher labelNameWatcher = (LabelNameWatcher) holder.dragHandle.getTag();
		if (labelNameWatcher == null) {
			labelNameWatcher = new LabelNameWatcher(record);
		}
		holder.nameEdit.removeTextChangedListener(labelNameWatcher);
		// The watcher is bound to this position's record and kept on the drag handle's tag.
		labelNameWatcher = new LabelNameWatcher(record);
		holder.dragHandle.setTag(labelNameWatcher);

		// Binding runs before the watcher is attached, so setting the text here does not write
		// back into the record.
		bindRecord(holder, record, position);
		holder.nameEdit.addTextChangedListener(labelNameWatcher);

		return convertView;
	}

	/**
	 * 监听器
	 *
	 *
	 */
	private class LabelNameWatcher implements TextWatcher {
		private CustomerLabelRecord record;

		public LabelNameWatcher(CustomerLabelRecord record) {
			this.record = record;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Each change writes the whole current text into the label's name; a record with no
			// label is left untouched.
			if (record != null && record.customerLabel != null) {
				record.customerLabel.name = s.toString();
			}
		}
	};
}
