/*
 * Base screen for choosing one item from a list, configured entirely by intent extras read in
 * parseIntent. There are two modes. In the default mode a tap selects at once. In submit mode
 * (extra_submit_on_right_click) a tap only moves the highlight, and the right title-bar button
 * commits the choice. A commit goes through selectItem: with no SelectionListener, the screen
 * returns extra_selected_index and extra_selected_item through setResult and finishes. With a
 * listener, the listener decides and the screen stays open. Back handling can be taken over the
 * same way by a BackListener. Both listener types are Serializable so they can travel inside the
 * intent. Rows are TextImageNormalForm views, and only the row at selectedIndex gets the accent
 * color and the check icon.
 */
package com.garsadex.pocket.uin.common;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;

import java.io.Serializable;
import java.util.List;

public abstract class SingleSelectActivity extends AbsListSelectActivity {

	/** 监听返回事件的回调 */
	public interface BackListener extends Serializable {
		/** 是否允许返回，返回false可以阻止返回 */
		boolean canGoBack(AbsListSelectActivity activity);

		/**
		 * 点击返回且允许返回后的回调
		 * 
		 * @param activity
		 *            当前的选择界面
		 * @param items
		 *            列表中所有的项
		 * @param index
		 *            选中项的索引
		 * @param selected
		 *            选中项
		 * @param id
		 *            intent中传入的id
		 */
		void onBackConfirmed(AbsListSelectActivity activity, List<Serializable> items, int index,
				Serializable selected, Serializable id);
	}

	/** 监听项被选择事件的回调 */
	public interface SelectionListener extends Serializable {
		/** 是否允许选择，返回false可以阻止选择 */
		boolean canSelect(AbsListSelectActivity activity);

		/** 选择项被选中事件，返回true时更新选中项 */
		boolean onSelect(AbsListSelectActivity activity, List<Serializable> items, Serializable selected,
				Serializable id);
	}

	/**
	 * An index of -1 means nothing is selected; the highlight in getItemView compares each row
	 * position against this value.
	 */
	protected int selectedIndex = -1;
	private int selectedColor = Color.parseColor("#FF6000");
	private int normalColor = Color.parseColor("#333333");

	private IntentLauncher.SelectorNavigator.ButtonType leftType;
	/**
	 * The left button's resource is a drawable or a string, depending on leftType; getLoadingArgs
	 * pairs it with ImageButton or TextView.
	 */
	private int leftResId;

	/**
	 * When this is true, a tap only marks a row, and the right title-bar button commits it.
	 */
	protected boolean submitOnRightClick;
	private IntentLauncher.SelectorNavigator.ButtonType rightType;
	private int rightResId;

	protected Serializable selected;
	/**
	 * This value is passed unchanged to the listeners, so they can tell which request the
	 * selection belongs to.
	 */
	protected Serializable extraId;

	protected SelectionListener selectionListener;
	protected BackListener backListener;

	@Override
	protected Intent parseIntent(Intent intent) {
		super.parseIntent(intent);
		// An explicit default item wins over a default index. Otherwise an in-range index picks
		// its item: for example, index 2 with five items sets selected to item 2, while index 7
		// leaves it null.
		selectedIndex = intent.getIntExtra("extra_default_index", -1);
		selected = intent.getSerializableExtra("extra_default_selected");
		if (selected != null) {
			selectedIndex = indexOfItem(selected);
		} else if (selected == null && getItemCount() > 0 && selectedIndex >= 0 && selectedIndex < getItemCount()) {
			selected = getItemAt(selectedIndex);
		}
		submitOnRightClick = intent.getBooleanExtra("extra_submit_on_right_click", false);

		rightResId = intent.getIntExtra("extra_right_res_id", 0);
		String ri = intent.getStringExtra("extra_right_is");
		try {
			// If the extra is missing, valueOf(null) throws. An unknown name throws as well.
			// Either way the catch sets a text button titled with title_finish, replacing any id
			// read from the intent just before.
			rightType = IntentLauncher.SelectorNavigator.ButtonType.valueOf(ri);
		} catch (Exception e) {
			// 直接用文字当成默认情况
			rightType = IntentLauncher.SelectorNavigator.ButtonType.TEXT_VIEW;
			rightResId = R.string.title_finish;
		}

		// In submit mode, a right button without a positive resource id gets a default that fits
		// its type: the finish text for TEXT_VIEW, and the write_note image for IMAGE_BUTTON.
		if (submitOnRightClick && rightResId <= 0) {
			if (rightType == IntentLauncher.SelectorNavigator.ButtonType.TEXT_VIEW) {
				rightResId = R.string.title_finish;
			} else if (rightType == IntentLauncher.SelectorNavigator.ButtonType.IMAGE_BUTTON) {
				rightResId = R.drawable.write_note;
			}
		}

		String li = intent.getStringExtra("extra_left_is");
		if (li != null) {
			// If the left type name is valid but no id is given, the back arrow is used; an
			// invalid name falls back to the image back button.
			try {
				leftType = IntentLauncher.SelectorNavigator.ButtonType.valueOf(li);
				leftResId = intent.getIntExtra("extra_left_res_id", 0);
				if (leftResId <= 0) {
					leftResId = R.drawable.new_back_btn;
				}
			} catch (Exception e) {
				// 默认使用图片返回按钮
				leftType = IntentLauncher.SelectorNavigator.ButtonType.IMAGE_BUTTON;
				leftResId = R.drawable.new_back_btn;
			}
		} else {
			// 默认使用图片返回按钮
			leftType = IntentLauncher.SelectorNavigator.ButtonType.IMAGE_BUTTON;
			leftResId = R.drawable.new_back_btn;
		}
		// These extras are cast straight to the listener interfaces, so a caller must put objects
		// that implement them under these keys.
		selectionListener = (SelectionListener) intent.getSerializableExtra("extra_action");
		extraId = intent.getSerializableExtra("extra_id");
		backListener = (BackListener) intent.getSerializableExtra("extra_on_back");
		return intent;
	}

	@Override
	protected Object[] getLoadingArgs() {
		// Builds the title-bar layout as view classes and resource ids. The default is
		// {ImageButton, new_back_btn}; submit mode adds separatorMarker, then the right class and
		// its id.
		Class<?> leftClass = ImageButton.class;
		if (leftType == IntentLauncher.SelectorNavigator.ButtonType.TEXT_VIEW) {
			leftClass = TextView.class;
		}
		Object[] objs;
		if (submitOnRightClick) {
			Class<?> rightClass = TextView.class;
			if (rightType == IntentLauncher.SelectorNavigator.ButtonType.IMAGE_BUTTON) {
				rightClass = ImageButton.class;
			}
			objs = new Object[] { leftClass, leftResId, TitleBar.separatorMarker, rightClass, rightResId };
		} else {
			objs = new Object[] { leftClass, leftResId };
		}
		return objs;
	}

	@Override
	protected String getTitleText() {
		return getActivityTitle();
	}

	@Override
	protected void findViews() {
		super.findViews();
	}

	@Override
	protected void setupAdapter() {
		super.setupAdapter();
		if (submitOnRightClick) {
			// Right item 0 of the title bar is hidden in this mode; setItems shows it again.
			loadingDialog.hideRightItem(0);
		}
	}

	@Override
	protected void onBackClicked() {
		// With a BackListener set, the screen never finishes itself: canGoBack may veto, and
		// onBackConfirmed gets the current item, or null when the index is out of range.
		if (backListener != null) {
			if (backListener.canGoBack(this)) {
				Serializable s = selectedIndex >= 0 && getItemCount() > selectedIndex ? getItemAt(selectedIndex)
						: null;
				backListener.onBackConfirmed(this, getItems(), selectedIndex, s, extraId);
			}
		} else {
			finish();
		}
	}

	@Override
	protected void onRightClicked() {
		// The right button commits whatever index the taps last marked, through the same path as a
		// tap in default mode.
		notifySelected(selectedIndex);
	}

	@Override
	public void onBackPressed() {
		// The hardware back key follows the same listener rules as the title-bar back button.
		onBackClicked();
	}

	@Override
	protected void setItems(List<Serializable> items) {
		// A remembered item is looked up again in the new list by equals, so its row stays
		// highlighted after a reload; if it is not found, the index becomes -1.
		if (selected != null) {
			selectedIndex = items.indexOf(selected);
		}
		super.setItems(items);
		if (submitOnRightClick) {
			loadingDialog.showRightItem(0);
		}
	}

	private void notifySelected(int index) {
		Serializable s = getItemAt(index);
		selectItem(index, s);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// canSelect can block the tap completely, before any index changes.
		boolean can = true;
		if (selectionListener != null) {
			can = selectionListener.canSelect(this);
		}
		if (can) {
			// 减去列表头的数量
			position -= ((ListView) parent).getHeaderViewsCount();

			if (!submitOnRightClick) {
				notifySelected(position);
			} else {
				// In submit mode only the highlight moves, and reload redraws the check mark.
				selectedIndex = position;
				reload();
			}
		}
	}

	protected void selectItem(int index, Serializable selected) {
		if (selectionListener != null) {
			// The listener's answer decides whether the highlight moves; in this branch the screen
			// stays open and no result is set.
			boolean can = selectionListener.onSelect(this, getItems(), selected, extraId);
			if (can) {
				selectedIndex = index;
				reload();
			}
		} else {
			selectedIndex = index;
			reload();
			// Without a listener, the choice is sent back to the caller as the activity result,
			// and the screen closes.
			Intent intent = new Intent();
			intent.putExtra("extra_selected_index", index);
			intent.putExtra("extra_selected_item", selected);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Setting the item and index together keeps setItems able to find the row again after the list
	 * changes.
	 */
	public void setSelection(int index) {
		selectedIndex = index;
		if (getItems() != null && index < getItemCount()) {
			selected = getItemAt(index);
		}
	}

	protected abstract String getActivityTitle();

	@Override
	protected int getItemViewTypeCount() {
		// Form mode uses two row types, so that the first row can use a layout with a top margin.
		return isFormMode() ? 2 : 1;
	}

	@Override
	protected int getItemViewTypeAt(int position) {
		return isFormMode() ? (position == 0 ? 1 : 0) : 0;
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
		AppLogger.info(SingleSelectActivity.class.getSimpleName(), "getView:  position == " + position
				+ "  convertView = " + convertView);

		// A recycled view always matches this type, so the layout choice is made only when a new
		// view is inflated.
		final int type = getItemViewTypeAt(position);
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			switch (type) {
				case 0:
					convertView = inflateView(R.layout.widget_text_image_normal_form, parent, false);
					break;
				case 1:
					convertView = inflateView(R.layout.widget_text_image_normal_form_with_top_margin, parent,
							false);
					break;
			}

			// The switch inflates only for types 0 and 1; any other type leaves no view, and null
			// is returned.
			if (convertView == null) {
				return null;
			}

			holder.form = (TextImageNormalForm) convertView.findViewById(R.id.tinf);

			// This setup is done once per inflated row: the check icon, the bottom divider, and a
			// wrap-width right part next to a left part that takes all remaining width.
			holder.form.setExtraIcon(R.drawable.list_item_check);
			holder.form.showBottomDivider(true);
			if (!isFormMode()) {
				holder.form.setBottomDividerIndent(true);
			}
			holder.form.setRightWidthAndWeight(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
			holder.form.setLeftWidthAndWeight(0, 1);

			// 值的风格
			applyValueStyle(holder.form);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Because rows are recycled, each flag below is set in both branches, so no state from an
		// earlier row carries over.
		Serializable item = getItemAt(position);
		if (item != null) {
			// 首个元素的顶部间隔样式
			if (position == 0 && isFormMode()) {
				holder.form.showTopDivider(true);
			} else {
				holder.form.showTopDivider(false);
			}

			// 末尾项要去掉几个分割线
			if (isFormMode()) {
				// In form mode the last row gets a full-width bottom divider and the other rows
				// get an indented one; outside form mode, the indent set at inflation stays.
				if (position == getItemCount() - 1) {
					holder.form.setBottomDividerIndent(false);
				} else {
					holder.form.setBottomDividerIndent(true);
				}
			}

			if (selectedIndex == (position)) {
				holder.form.setNameTextColor(selectedColor);
				holder.form.showExtraIcon(true);
			} else {
				holder.form.setNameTextColor(normalColor);
				holder.form.showExtraIcon(false);
			}
			// The row text is the item's toString.
			holder.form.setName(item.toString());
		}
		return convertView;
	}

	/**
	 * 应用值的风格
	 * <p>
	 * 1. 单行还是多行
	 * </p>
	 * <p>
	 * 2.省略位置等
	 * </p>
	 */
	protected void applyValueStyle(TextImageNormalForm form) {
		// 行数
		if (maxLines == 1) {
			// 单行
			form.setValueSingleLine(true);
		} else {
			// 多行
			form.setValueSingleLine(false);
			// 多行要看最大行数
			if (maxLines > 1) {
				// A maxLines value of zero or less means multi-line with no cap.
				form.setValueMaxLine(maxLines);
			}
		}

		// 省略位置
		if (ellipsize != null) {
			// A null ellipsize keeps the form's own truncation setting.
			form.setValueEllipsize(ellipsize);
		}
	}

	private class ViewHolder {
		public TextImageNormalForm form;
	}
}
