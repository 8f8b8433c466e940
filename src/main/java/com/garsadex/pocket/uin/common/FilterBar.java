/*
 * Lays out a row of tappable filter faces, one per column, kept in a map sorted by filter index so
 * faces, margins and dividers follow that order. A tap asks the column's loader for items through
 * itemsCallback; when the loader answers, the bar builds a fresh PopupWindow under itself and
 * fills it from shownItems and shownChildren, the lists both row adapters read. Only one drop-down
 * exists at a time, tracked by popupIndex and shownParent; callbacks naming another column or
 * parent are ignored, and dismissing cancels a load still running. Choices are stored in each
 * FilterItem, recolour the faces through the CheckController and are reported to the listeners.
 */
package com.garsadex.pocket.uin.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsadex.natgas.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A row of filter columns ("faces"), each keyed by its filter index, optionally preceded by a
 * search view. Tapping a face asks the column's ItemsLoader for its items and shows them in a
 * drop-down under the bar: a plain single-choice list, or, when the column has a
 * ChildItemsLoader, parents on the left and multi-choice children on the right with a confirm
 * button. A cover bar (a copy shown while the real bar scrolls away) mirrors the titles.
 */
public class FilterBar extends LinearLayout {

	/**
	 * onItemsLoaded stores the items and opens the drop-down, onItemsRefreshed stores them and
	 * repaints only an open drop-down of that column, onLoadError swaps the spinner for the retry
	 * text, and showPopup opens the drop-down before items exist so the spinner shows. A negative
	 * selectedIndex keeps the column's current choice.
	 */
	public interface ItemsCallback {
		void onItemsLoaded(List<Object> items, int selectedIndex, int filterIndex);

		void onItemsRefreshed(List<Object> items, int selectedIndex, int filterIndex);

		void onLoadError(int errorCode, int filterIndex);

		void showPopup(int filterIndex);
	}

	/**
	 * A checked array replaces the stored set for that parent and null keeps it; results for any
	 * parent other than the open one are dropped.
	 */
	public interface ChildItemsCallback {
		void onChildItemsLoaded(List<Object> children, Integer[] checked, int pos, int filterIndex);
	}

	/**
	 * loadItems runs on every face tap that opens a drop-down, even if items were loaded before;
	 * cancelLoadItems runs on dismiss only while the column's items are still null; retry comes
	 * from tapping the error text.
	 */
	public interface ItemsLoader {
		void loadItems(ItemsCallback callback, int filterIndex);

		void retry(ItemsCallback callback, int filterIndex);

		void cancelLoadItems(ItemsCallback callback, int filterIndex);
	}

	/**
	 * loadChildItems runs each time a parent row is opened, including the one opened when the
	 * drop-down fills; cancelLoadChildItems runs on dismiss for the parent opened last.
	 */
	public interface ChildItemsLoader {
		void loadChildItems(ChildItemsCallback callback, int pos, int filterIndex);

		void retry(ChildItemsCallback callback, int pos, int filterIndex);

		void cancelLoadChildItems(ChildItemsCallback callback, int pos, int filterIndex);
	}

	/**
	 * Called after the choice is stored and the drop-down is closed.
	 */
	public interface SingleSelectListener {
		void onSingleSelected(int pos, int filterIndex);
	}

	/**
	 * pageIndexArrayMap: parent position -> checked child positions (0 is "unlimited").
	 */
	public interface MultiSelectListener {
		/**
		 * positionId receives the column's filter index and pos the parent open at confirm;
		 * parents with an empty set are left out.
		 */
		void onMultiSelected(Map<Integer, Integer[]> pageIndexArrayMap, int positionId, int pos);
	}

	/**
	 * Returns true when it handled the tap itself; the row is then not selected.
	 */
	public interface SingleDiyClickListener {
		boolean onSingleDiyClick(int pos, int filterIndex);
	}

	/**
	 * Returns true when it drew the row's mark itself.
	 */
	public interface SingleSelectItemDecorator {
		boolean decorateItem(ImageView holder, int pos, int selectedIndex, int filterIndex);
	}

	/**
	 * Called after both a single choice and a confirm, following the bar-wide listener.
	 */
	public interface FilterItemListener {
		void onFilterItemChanged(FilterItem filterItem, int filterItemIndex);
	}

	/**
	 * Decides which faces show as checked: every column with a choice.
	 */
	public static class CheckController {
		protected boolean isChecked(FilterBar bar, FilterItem item) {
			return item.hasChoice();
		}
	}

	/**
	 * Only the column chosen last shows as checked.
	 */
	public static class SingleCheckController extends CheckController {
		@Override
		protected boolean isChecked(FilterBar bar, FilterItem item) {
			// lastChosenIndex is set by setChecked, a single-choice tap and a confirm;
			// clearChecked leaves it, but the cleared column has no choice and so shows unchecked.
			return item.hasChoice() && bar.lastChosenIndex == item.filterIndex;
		}
	}

	/**
	 * One column: its face, loaders, items and choice.
	 */
	public static class FilterItem {
		public final int filterIndex;
		public TextView face;
		public CharSequence title;
		public ItemsLoader loader;
		public ChildItemsLoader childLoader;
		public FilterItemListener listener;
		public List<Object> items;
		/**
		 * -1 means nothing chosen; hasChoice also treats 0 as no choice, so choosing row 0 leaves
		 * the face unchecked under the default controller.
		 */
		public int selectedIndex = -1;
		/** parent position -> checked child positions, for two-level columns */
		public final Map<Integer, TreeSet<Integer>> checkedChildren = new TreeMap<Integer, TreeSet<Integer>>();

		FilterItem(int filterIndex) {
			this.filterIndex = filterIndex;
		}

		/**
		 * A two-level column counts as chosen when any parent's set holds something besides row 0
		 * alone: {} and {0} don't count, {2} and {0,2} do. A one-level column needs selectedIndex
		 * above 0.
		 */
		public boolean hasChoice() {
			if (childLoader != null) {
				for (TreeSet<Integer> set : checkedChildren.values()) {
					if (!set.isEmpty() && !(set.size() == 1 && set.contains(0))) {
						return true;
					}
				}
				return false;
			}
			return selectedIndex > 0;
		}
	}

	/**
	 * A TreeMap, so every loop over columns runs in ascending filter index, the same order the
	 * faces sit in.
	 */
	private final Map<Integer, FilterItem> filterItems = new TreeMap<Integer, FilterItem>();
	private LinearLayout faceRow;
	private View searchView;
	private boolean leftBtnShow;
	private boolean filtersEnabled = true;
	private CheckController checkController = new CheckController();
	private SingleSelectListener singleSelectListener;
	private MultiSelectListener multiSelectListener;
	private SingleDiyClickListener singleDiyClick;
	private SingleSelectItemDecorator itemDecorator;
	private FilterBar cover;
	private int faceInnerMargin;
	private int faceSidePadding;
	/**
	 * -1 keeps each face's default size; layoutFaces applies only positive values, as pixels.
	 */
	private float faceTextSize = -1;
	/**
	 * Package-private so SingleCheckController can read it.
	 */
	int lastChosenIndex = -1;

	private PopupWindow popup;
	/**
	 * Filter index of the column whose drop-down is open, reset to -1 on dismiss.
	 */
	private int popupIndex = -1;
	private ProgressBar popupLoading;
	private TextView popupError;
	private ListView parentList;
	private ListView childList;
	private Button confirmButton;
	/**
	 * Both row adapters read these bar-owned lists directly, so filling them and calling
	 * notifyDataSetChanged is how the drop-down changes.
	 */
	private final List<Object> shownItems = new ArrayList<Object>();
	private final List<Object> shownChildren = new ArrayList<Object>();
	/**
	 * Parent row whose children are shown, -1 until one is opened; each build resets it.
	 */
	private int shownParent = -1;

	private final ItemsCallback itemsCallback = new ItemsCallback() {
		@Override
		public void onItemsLoaded(List<Object> items, int selectedIndex, int filterIndex) {
			FilterItem item = filterItems.get(filterIndex);
			if (item == null) {
				return;
			}
			item.items = items;
			if (selectedIndex >= 0) {
				item.selectedIndex = selectedIndex;
			}
			// showPopup runs before hideLoading because hideLoading acts only while this column's
			// drop-down is showing, which showPopup brings about when the bar is attached.
			showPopup(filterIndex);
			hideLoading(filterIndex);
		}

		@Override
		public void onItemsRefreshed(List<Object> items, int selectedIndex, int filterIndex) {
			FilterItem item = filterItems.get(filterIndex);
			if (item == null) {
				return;
			}
			item.items = items;
			if (selectedIndex >= 0) {
				item.selectedIndex = selectedIndex;
			}
			// A refresh never opens the drop-down; it repaints only when this column's drop-down
			// is on screen.
			if (isPopupShowing() && popupIndex == filterIndex) {
				fillPopup(item);
			}
		}

		@Override
		public void onLoadError(int errorCode, int filterIndex) {
			// An error for a closed drop-down or for another column is dropped.
			if (isPopupShowing() && popupIndex == filterIndex) {
				popupLoading.setVisibility(View.GONE);
				popupError.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void showPopup(int filterIndex) {
			FilterBar.this.showPopup(filterIndex);
		}
	};

	private final ChildItemsCallback childItemsCallback = new ChildItemsCallback() {
		@Override
		public void onChildItemsLoaded(List<Object> children, Integer[] checked, int pos, int filterIndex) {
			FilterItem item = filterItems.get(filterIndex);
			// Stale answers are dropped: the drop-down closed, switched column, or another parent
			// was opened since this load began.
			if (item == null || !isPopupShowing() || popupIndex != filterIndex || pos != shownParent) {
				return;
			}
			if (checked != null) {
				// A TreeSet keeps positions sorted, which gives confirm its ascending arrays.
				TreeSet<Integer> set = new TreeSet<Integer>();
				for (Integer c : checked) {
					set.add(c);
				}
				item.checkedChildren.put(pos, set);
			}
			shownParent = pos;
			shownChildren.clear();
			if (children != null) {
				shownChildren.addAll(children);
			}
			((BaseAdapter) childList.getAdapter()).notifyDataSetChanged();
			((BaseAdapter) parentList.getAdapter()).notifyDataSetChanged();
		}
	};

	public FilterBar(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public FilterBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/**
	 * Builds the empty face row; columns come with addFilterItem.
	 */
	public void init() {
		// Calling init again drops every column and the search view; listeners, cover and layout
		// settings stay.
		removeAllViews();
		filterItems.clear();
		searchView = null;
		faceRow = new LinearLayout(getContext());
		faceRow.setOrientation(HORIZONTAL);
		faceRow.setGravity(Gravity.CENTER_VERTICAL);
		addView(faceRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setLeftBtnShow(boolean show) {
		this.leftBtnShow = show;
		if (faceRow != null) {
			layoutFaces();
		}
	}

	/**
	 * Puts the search view at the start of the row; tapping it calls the listener.
	 */
	public void setSearchView(View view, View.OnClickListener listener) {
		// Creates the row on first use, so a search view can be set before init.
		ensureRow();
		if (searchView != null) {
			faceRow.removeView(searchView);
		}
		searchView = view;
		view.setOnClickListener(listener);
		// Index 0 puts it before every face; weight 1.5 against each face's 1 gives it 1.5 of 3.5
		// shares beside two faces.
		faceRow.addView(view, 0, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.5f));
	}

	public void addFilterItem(ItemsLoader loader, int filterIndex) {
		addFilterItem(loader, null, filterIndex);
	}

	public void addFilterItem(ItemsLoader loader, ChildItemsLoader childLoader, int filterIndex) {
		// Creates the face when the index is new; for an existing index it only swaps the loaders
		// and keeps items and choices.
		FilterItem item = obtainItem(filterIndex);
		item.loader = loader;
		item.childLoader = childLoader;
	}

	public void setItemListener(FilterItemListener listener, int filterIndex) {
		obtainItem(filterIndex).listener = listener;
	}

	public void setCheckController(CheckController controller) {
		this.checkController = controller;
		refreshFaces();
	}

	public void setOnSingleItemSelectListener(SingleSelectListener listener) {
		this.singleSelectListener = listener;
	}

	public void setOnMultipleItemsSelectListener(MultiSelectListener listener) {
		this.multiSelectListener = listener;
	}

	public void setSingleDiyClick(SingleDiyClickListener listener) {
		this.singleDiyClick = listener;
	}

	public void setSingleSelectItemDecorator(SingleSelectItemDecorator decorator) {
		this.itemDecorator = decorator;
	}

	public void setCover(FilterBar cover) {
		this.cover = cover;
		// Copies the titles set so far; later titles reach the cover through setItemTitle.
		for (FilterItem item : filterItems.values()) {
			if (item.title != null) {
				cover.setItemTitle(item.title.toString(), item.filterIndex);
			}
		}
	}

	public void disableFilters() {
		filtersEnabled = false;
		// Faces created later take the flag at creation, and onFaceClicked checks it as well.
		for (FilterItem item : filterItems.values()) {
			item.face.setEnabled(false);
		}
	}

	public void setItemTitle(int resId, int filterIndex) {
		setItemTitle(getContext().getString(resId), filterIndex);
	}

	public void setItemTitle(String title, int filterIndex) {
		// Creates the column if needed, so a title can come before addFilterItem; a face with no
		// loader ignores taps.
		FilterItem item = obtainItem(filterIndex);
		item.title = title;
		item.face.setText(title);
		if (cover != null) {
			cover.setItemTitle(title, filterIndex);
		}
	}

	public void setItemEllipsize(TextUtils.TruncateAt where, int filterIndex) {
		TextView face = obtainItem(filterIndex).face;
		face.setSingleLine(true);
		face.setEllipsize(where);
	}

	public void setFaceInnerMargin(int px) {
		this.faceInnerMargin = px;
		layoutFaces();
	}

	public void setFaceSidePadding(int px) {
		this.faceSidePadding = px;
		layoutFaces();
	}

	public void setFaceTextSize(int px) {
		this.faceTextSize = px;
		layoutFaces();
	}

	/**
	 * Marks row pos of the column as chosen, as if tapped, without telling the listeners.
	 */
	public void setChecked(int pos, int filterIndex) {
		FilterItem item = obtainItem(filterIndex);
		// Only selectedIndex is set; a two-level column's checked sets stay as they are.
		item.selectedIndex = pos;
		lastChosenIndex = filterIndex;
		refreshFaces();
	}

	public void clearChecked(int filterIndex) {
		FilterItem item = obtainItem(filterIndex);
		item.selectedIndex = -1;
		// Both kinds of choice are cleared; lastChosenIndex keeps its value.
		item.checkedChildren.clear();
		refreshFaces();
	}

	public void hideLoading(int filterIndex) {
		if (isPopupShowing() && popupIndex == filterIndex) {
			popupLoading.setVisibility(View.GONE);
			// The error text is hidden too, not just the spinner.
			popupError.setVisibility(View.GONE);
		}
	}

	public boolean isPopupShowing() {
		return popup != null && popup.isShowing();
	}

	public void dismissPopup() {
		if (isPopupShowing()) {
			popup.dismiss();
		}
	}

	/**
	 * Closes the drop-down when a touch lands outside the bar (the drop-down is its own window).
	 */
	public void dispatchOutsideTouch(MotionEvent ev) {
		if (!isPopupShowing()) {
			return;
		}
		Rect rect = new Rect();
		getGlobalVisibleRect(rect);
		if (!rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
			dismissPopup();
		}
	}

	private void ensureRow() {
		if (faceRow == null) {
			init();
		}
	}

	/**
	 * The only path that creates columns; the click handler captures the index, not the item, so
	 * it looks the column up at tap time.
	 */
	private FilterItem obtainItem(final int filterIndex) {
		ensureRow();
		FilterItem item = filterItems.get(filterIndex);
		if (item == null) {
			item = new FilterItem(filterIndex);
			TextView face = new TextView(getContext());
			face.setGravity(Gravity.CENTER);
			face.setTextColor(Color.DKGRAY);
			face.setEnabled(filtersEnabled);
			face.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onFaceClicked(filterIndex);
				}
			});
			item.face = face;
			filterItems.put(filterIndex, item);
			// faces stay in filter index order, after the search view
			int at = searchView != null ? 1 : 0;
			// The new item is already in the map but isn't counted, so at is the number of lower
			// indexes plus the search view: with columns 0 and 5 and a search view, index 3 goes
			// in at 2, between faces 0 and 5.
			for (FilterItem other : filterItems.values()) {
				if (other.filterIndex < filterIndex) {
					at++;
				}
			}
			faceRow.addView(face, at, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
			layoutFaces();
		}
		return item;
	}

	private void layoutFaces() {
		if (faceRow == null) {
			return;
		}
		boolean first = true;
		for (FilterItem item : filterItems.values()) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) item.face.getLayoutParams();
			// Only the first view of the row gets no left margin; with a search view in front,
			// every face gets faceInnerMargin.
			lp.leftMargin = first && searchView == null ? 0 : faceInnerMargin;
			item.face.setLayoutParams(lp);
			item.face.setPadding(faceSidePadding, 0, faceSidePadding, 0);
			if (faceTextSize > 0) {
				item.face.setTextSize(TypedValue.COMPLEX_UNIT_PX, faceTextSize);
			}
			// the side button is a divider line before each face but the first
			item.face.setBackgroundDrawable(leftBtnShow && !first ? new DividerDrawable() : null);
			first = false;
		}
		// Faces are recoloured on every relayout.
		refreshFaces();
	}

	private void refreshFaces() {
		for (FilterItem item : filterItems.values()) {
			// A null controller leaves every face unchecked.
			boolean checked = checkController != null && checkController.isChecked(this, item);
			item.face.setSelected(checked);
			item.face.setTextColor(checked ? 0xff2b8ff0 : Color.DKGRAY);
		}
	}

	private void onFaceClicked(int filterIndex) {
		if (!filtersEnabled) {
			return;
		}
		// A tap on the open column's face only closes it; a tap on another face closes the
		// drop-down and loads the new column.
		if (isPopupShowing()) {
			boolean same = popupIndex == filterIndex;
			dismissPopup();
			if (same) {
				return;
			}
		}
		FilterItem item = filterItems.get(filterIndex);
		if (item == null || item.loader == null) {
			return;
		}
		// The loader drives the rest: the drop-down appears only when it calls back through
		// itemsCallback.
		item.loader.loadItems(itemsCallback, filterIndex);
	}

	private void showPopup(final int filterIndex) {
		final FilterItem item = filterItems.get(filterIndex);
		if (item == null) {
			return;
		}
		// A fresh PopupWindow is built only for a new column or a closed drop-down; otherwise the
		// open one is just refilled.
		if (!isPopupShowing() || popupIndex != filterIndex) {
			dismissPopup();
			popupIndex = filterIndex;
			buildPopup(item);
			// Shown only while the bar is attached to a window; unattached, the popup is built and
			// filled but not shown.
			if (getWindowToken() != null) {
				popup.showAsDropDown(this);
			}
		}
		fillPopup(item);
	}

	private void buildPopup(final FilterItem item) {
		Context context = getContext();
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		popupLoading = new ProgressBar(context);
		root.addView(popupLoading, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		popupError = new TextView(context);
		popupError.setText(R.string.load_failed_tap_retry);
		popupError.setGravity(Gravity.CENTER);
		popupError.setVisibility(View.GONE);
		// Retry hides the error and shows the spinner before asking the loader again with the same
		// itemsCallback.
		popupError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupError.setVisibility(View.GONE);
				popupLoading.setVisibility(View.VISIBLE);
				if (item.loader != null) {
					item.loader.retry(itemsCallback, item.filterIndex);
				}
			}
		});
		root.addView(popupError, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout lists = new LinearLayout(context);
		lists.setOrientation(HORIZONTAL);
		parentList = new ListView(context);
		parentList.setAdapter(new RowAdapter(item, false));
		lists.addView(parentList, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		// Parent and child state belong to one drop-down, so each build starts with no parent open
		// and no child rows.
		shownParent = -1;
		shownChildren.clear();
		// childList and confirmButton stay null for one-level columns.
		childList = null;
		confirmButton = null;
		if (item.childLoader != null) {
			childList = new ListView(context);
			childList.setAdapter(new RowAdapter(item, true));
			childList.setBackgroundColor(0xfffafafa);
			lists.addView(childList, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		root.addView(lists, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		if (item.childLoader != null) {
			confirmButton = new Button(context);
			confirmButton.setText(R.string.confirm);
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmMultiSelection(item);
				}
			});
			root.addView(confirmButton, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		// The last argument makes this popup not focusable.
		popup = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// popupIndex is read and then cleared, so callbacks that arrive after dismiss find
				// no matching drop-down.
				int index = popupIndex;
				popupIndex = -1;
				FilterItem shown = filterItems.get(index);
				// Items still null means the load never finished; a finished load is not
				// cancelled.
				if (shown != null && shown.loader != null && shown.items == null) {
					shown.loader.cancelLoadItems(itemsCallback, index);
				}
				// The child load for the last opened parent is cancelled whether or not it
				// finished.
				if (shown != null && shown.childLoader != null && shownParent >= 0) {
					shown.childLoader.cancelLoadChildItems(childItemsCallback, shownParent, index);
				}
			}
		});
	}

	private void fillPopup(FilterItem item) {
		// shownItems is replaced, not merged, on each fill.
		shownItems.clear();
		if (item.items != null) {
			shownItems.addAll(item.items);
			popupLoading.setVisibility(View.GONE);
		} else {
			popupLoading.setVisibility(View.VISIBLE);
		}
		((BaseAdapter) parentList.getAdapter()).notifyDataSetChanged();
		// A parent opens only once items exist, and a remembered parent outside the new list falls
		// back to row 0: shownParent 4 with 3 items opens row 0.
		if (item.childLoader != null && item.items != null && !item.items.isEmpty()) {
			openParent(item, shownParent >= 0 && shownParent < item.items.size() ? shownParent : 0);
		}
	}

	private void openParent(FilterItem item, int pos) {
		// Set before loading so the answer for pos passes the stale check in childItemsCallback
		// and a late answer for an earlier parent fails it.
		shownParent = pos;
		item.childLoader.loadChildItems(childItemsCallback, pos, item.filterIndex);
	}

	private void onRowClicked(FilterItem item, boolean child, int pos) {
		if (child) {
			// Checks belong to the parent currently open.
			TreeSet<Integer> set = item.checkedChildren.get(shownParent);
			if (set == null) {
				set = new TreeSet<Integer>();
				item.checkedChildren.put(shownParent, set);
			}
			if (pos == 0) {
				// "unlimited" clears the other children
				set.clear();
				set.add(0);
			} else {
				// A real child removes the unlimited mark and toggles: {0} then a tap on 2 gives
				// {2}; tapping 2 again empties the set and 0 comes back as {0}.
				set.remove(0);
				if (!set.remove(pos)) {
					set.add(pos);
				}
				if (set.isEmpty()) {
					set.add(0);
				}
			}
			((BaseAdapter) childList.getAdapter()).notifyDataSetChanged();
			((BaseAdapter) parentList.getAdapter()).notifyDataSetChanged();
			return;
		}
		// In a two-level column a parent tap only switches the child list; nothing is chosen until
		// confirm.
		if (item.childLoader != null) {
			openParent(item, pos);
			((BaseAdapter) parentList.getAdapter()).notifyDataSetChanged();
			return;
		}
		// A custom handler that returns true consumes the tap: no selection, no dismiss, no
		// callbacks.
		if (singleDiyClick != null && singleDiyClick.onSingleDiyClick(pos, item.filterIndex)) {
			return;
		}
		item.selectedIndex = pos;
		lastChosenIndex = item.filterIndex;
		refreshFaces();
		// Dismiss comes before the listeners, so they see the drop-down closed and popupIndex at
		// -1.
		dismissPopup();
		if (singleSelectListener != null) {
			singleSelectListener.onSingleSelected(pos, item.filterIndex);
		}
		if (item.listener != null) {
			item.listener.onFilterItemChanged(item, item.filterIndex);
		}
	}

	private void confirmMultiSelection(FilterItem item) {
		Map<Integer, Integer[]> map = new TreeMap<Integer, Integer[]>();
		// Sets come out as arrays in ascending order because they are TreeSets; empty sets are
		// left out, while {0} is kept.
		for (Map.Entry<Integer, TreeSet<Integer>> e : item.checkedChildren.entrySet()) {
			if (!e.getValue().isEmpty()) {
				map.put(e.getKey(), e.getValue().toArray(new Integer[e.getValue().size()]));
			}
		}
		lastChosenIndex = item.filterIndex;
		refreshFaces();
		dismissPopup();
		if (multiSelectListener != null) {
			// Dismiss does not reset shownParent, so pos is still the parent that was open at
			// confirm.
			multiSelectListener.onMultiSelected(map, item.filterIndex, shownParent);
		}
		if (item.listener != null) {
			item.listener.onFilterItemChanged(item, item.filterIndex);
		}
	}

	private class RowAdapter extends BaseAdapter {
		private final FilterItem item;
		private final boolean child;

		RowAdapter(FilterItem item, boolean child) {
			this.item = item;
			this.child = child;
		}

		/**
		 * The child adapter reads shownChildren and the parent adapter reads shownItems; both
		 * lists belong to the bar.
		 */
		private List<Object> rows() {
			return child ? shownChildren : shownItems;
		}

		@Override
		public int getCount() {
			return rows().size();
		}

		@Override
		public Object getItem(int position) {
			return rows().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LinearLayout row = (LinearLayout) convertView;
			if (row == null) {
				row = new LinearLayout(getContext());
				row.setOrientation(HORIZONTAL);
				row.setGravity(Gravity.CENTER_VERTICAL);
				// 12 dp in pixels: a density of 2.0 gives 24 px.
				int pad = (int) (12 * getResources().getDisplayMetrics().density);
				row.setPadding(pad, pad, pad, pad);
				TextView text = new TextView(getContext());
				row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
				row.addView(new ImageView(getContext()));
			}
			TextView text = (TextView) row.getChildAt(0);
			ImageView mark = (ImageView) row.getChildAt(1);
			text.setText(String.valueOf(getItem(position)));
			boolean checked;
			if (child) {
				TreeSet<Integer> set = item.checkedChildren.get(shownParent);
				// With no set yet for the open parent, only row 0 shows as checked.
				checked = set == null ? position == 0 : set.contains(position);
			} else if (item.childLoader != null) {
				// Parent rows of a two-level column mark the open parent, not a choice.
				checked = position == shownParent;
			} else {
				checked = position == item.selectedIndex;
			}
			mark.setImageResource(R.drawable.list_item_check);
			mark.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
			// The decorator runs only on one-level rows and after the default mark is set, so it
			// can change it.
			if (!child && item.childLoader == null && itemDecorator != null) {
				itemDecorator.decorateItem(mark, position, item.selectedIndex, item.filterIndex);
			}
			text.setTextColor(checked ? 0xff2b8ff0 : Color.DKGRAY);
			// Rebound on every call because a recycled row may show a different position.
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRowClicked(item, child, position);
				}
			});
			return row;
		}
	}

	/**
	 * A thin line at the left edge of a face.
	 */
	private static class DividerDrawable extends ColorDrawable {
		DividerDrawable() {
			super(0xffdddddd);
		}

		@Override
		public void draw(android.graphics.Canvas canvas) {
			Rect b = getBounds();
			canvas.save();
			// One pixel wide at the left edge over the middle half of the height: bounds 40 px
			// tall draw from top+10 to bottom-10.
			canvas.clipRect(b.left, b.top + b.height() / 4, b.left + 1, b.bottom - b.height() / 4);
			super.draw(canvas);
			// restore undoes the clip so later drawing on the canvas is not confined to the strip.
			canvas.restore();
		}
	}
}
