/*
 * Comment list fragment for screens with views above and below it. It remembers the scroll
 * position when scrolling stops and, after each new adapter, pads the list with a footer so the
 * content is at least as tall as the space left under the status bar, title bar and top offset. It
 * forwards floating-item show and hide, reply-contact selection and count changes to listeners
 * that may be null.
 */
package com.garsadex.pocket.uin.common;

import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.garsadex.natgas.R;
import com.garsadex.pocket.reply.vo.ReplyLineVo;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.ui.common.TitleBar;

/**
 * <p>
 * 评论列表的页面，适用于带上下底部视图的Fragment
 * </p>
 * 
 */
public class FloatingCommentFragment extends BaseCommentFragment implements AbsListView.OnScrollListener {

	/** 列表控件 */
	private FloatingFreeListView listView;
	/** header个数 */
	private int headerCount;
	/** 记录的滚动位置 */
	private int savedPosition;
	/** 记录的滚动偏移 */
	private int savedTop;
	protected FloatingListView.FloatingItemListener floatingListener;
	/**
	 * Internal relay handed to the list; calls are passed on only when an outside floatingListener
	 * has been set.
	 */
	private FloatingListView.FloatingItemListener floatingItemListener = new FloatingListView.FloatingItemListener() {

		@Override
		public void hideFloatingItem() {
			if (floatingListener != null) {
				floatingListener.hideFloatingItem();
			}
		}

		@Override
		public void showFloatingItem() {
			if (floatingListener != null) {
				floatingListener.showFloatingItem();
			}
		}
	};

	private int topOffset;

	@Override
	protected void bindView(View v) {
		super.bindView(v);

		pullListView.setOnScrollListener(this);
	}

	@Override
	protected void bindListView(FloatingFreeListView listView) {
		super.bindListView(listView);
		this.listView = listView;
		// Used as the insert position for floating views, so addFloatingView must come after the
		// list is bound.
		headerCount = listView.getHeaderViewsCountFake();
	}

	public void addFloatingView(View view) {
		listView.addFloatingView(view, headerCount);
		listView.setFloatingItemManager(floatingItemListener);
	}

	public void setFloatingListener(FloatingListView.FloatingItemListener floatingListener) {
		this.floatingListener = floatingListener;
	}

	public void setTopOffset(int topOffset) {
		this.topOffset = topOffset;
	}

	public void fillAdapter(BaseAdapter adapter) {
		this.listAdapter = adapter;
		listView.setAdapter(listAdapter);
		adapter.notifyDataSetChanged();

		// Height work runs only while the fragment is attached, since it reads resources and the
		// context.
		if (isAdded()) {
			int i = 0;
			int h = 0;
			int size = adapter.getCount();
			// Starts from the usable height and subtracts each item's measured height until
			// nothing is left. For example, 1920-60-140-400 leaves 1320; three items of 300px
			// leave 420, which becomes a 420px footer.
			int totalHeight = getResources().getDisplayMetrics().heightPixels
					- TitleBar.getStatusBarHeight(context)
					- getResources().getDimensionPixelSize(R.dimen.title_common_height) - topOffset;
			listView.clearFooter();

			for (; i < size; i++) {
				View listItem = adapter.getView(i, null, listView);
				AbsListView.LayoutParams lp = (AbsListView.LayoutParams) listItem.getLayoutParams();
				if (lp == null) {
					lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
					listItem.setLayoutParams(lp);
				}
				try {
					listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
							View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					h = listItem.getMeasuredHeight();
				} catch (Exception e) {
					// An item that cannot be measured is counted as 100px.
					h = 100;
				}

				totalHeight = totalHeight - h;
				if (totalHeight <= 0) {
					break;
				}
			}

			if (totalHeight > 0) {
				View cushion = new View(context);
				cushion.setClickable(false);
				LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, totalHeight);
				listView.addToFooter(cushion, footerParams);
			}
			// Restores the position saved when scrolling last stopped.
			listView.setSelectionFromTop(savedPosition, savedTop);

			pullListView.setPullLoadEnabled(true);
		}
	}

	/*****************************************************************************/
	// listener
	/*****************************************************************************/

	/**
	 * 停止滚动时记录位置
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int topLeft = 0;
		switch (scrollState) {
			// Only on idle are the first visible position and its top offset saved, or 0 when
			// there is no child, for fillAdapter to restore.
			case SCROLL_STATE_IDLE:
				View childAt = view.getChildAt(0);
				savedPosition = view.getFirstVisiblePosition();
				savedTop = childAt != null ? childAt.getTop() : topLeft;
				break;
			default:
				break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}

	public interface ContactListener {
		public void onContactSelected(Contact contact);
	}

	/** 通知监听listener */
	protected ContactListener contactListener;

	public void setContactListener(ContactListener contactListener) {
		this.contactListener = contactListener;
	}

	/**
	 * 通知监听
	 */
	@Override
	protected void onReplyLoaded(ReplyLineVo replyVo) {
		// Passes the loaded reply's contact to the listener, if one is set.
		Contact contact = replyVo.getContact();
		if (contactListener != null) {
			contactListener.onContactSelected(contact);
		}
	}

	public interface CountListener {
		public void onCount(int count);

	}

	private CountListener countListener;

	/**
	 * 设置数量监听
	 */
	public void setCountListener(CountListener countListener) {
		this.countListener = countListener;
	}

	/**
	 * 覆写父类，通知给监听
	 */
	@Override
	protected void onCountChanged(int count) {
		// Forwards the new count only when a listener is set.
		if (countListener != null) {
			countListener.onCount(count);
		}
	}

}
