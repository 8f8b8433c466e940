package com.garsadex.moalib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * The A–Z bar beside a contact list. Touching a letter scrolls the list to the first item of that
 * letter's section (the list's adapter is a SectionIndexer whose sections are the letters); a
 * letter without a section goes to the next letter that has one. With the head on, the bar starts
 * with a mark that goes to the top of the list.
 */
public class SideBar extends View {

	private static final String HEAD = "↑";
	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
			"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ListView listView;
	private boolean head = true;

	public SideBar(Context context) {
		this(context, null);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0xff666666);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setHead(boolean head) {
		this.head = head;
		invalidate();
	}

	private int entryCount() {
		return LETTERS.length + (head ? 1 : 0);
	}

	private String entry(int i) {
		if (head) {
			return i == 0 ? HEAD : LETTERS[i - 1];
		}
		return LETTERS[i];
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int n = entryCount();
		float cell = getHeight() / (float) n;
		for (int i = 0; i < n; i++) {
			canvas.drawText(entry(i), getWidth() / 2f, cell * (i + 1) - cell / 4, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			int n = entryCount();
			int i = (int) (event.getY() / getHeight() * n);
			i = Math.max(0, Math.min(n - 1, i));
			selectLetter(entry(i));
			return true;
		}
		return action == MotionEvent.ACTION_UP || super.onTouchEvent(event);
	}

	/** Moves the list to the first item under the letter. Returns the adapter position, or -1. */
	int selectLetter(String letter) {
		if (listView == null) {
			return -1;
		}
		if (HEAD.equals(letter)) {
			listView.setSelection(0);
			return 0;
		}
		ListAdapter adapter = listView.getAdapter();
		int headers = 0;
		if (adapter instanceof HeaderViewListAdapter) {
			headers = ((HeaderViewListAdapter) adapter).getHeadersCount();
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (!(adapter instanceof SectionIndexer)) {
			return -1;
		}
		SectionIndexer indexer = (SectionIndexer) adapter;
		Object[] sections = indexer.getSections();
		if (sections == null) {
			return -1;
		}
		int from = indexOf(letter);
		for (int l = from; l >= 0 && l < LETTERS.length; l++) {
			for (int s = 0; s < sections.length; s++) {
				if (sections[s] != null && LETTERS[l].equalsIgnoreCase(sections[s].toString())) {
					int position = indexer.getPositionForSection(s);
					listView.setSelection(position + headers);
					return position;
				}
			}
		}
		return -1;
	}

	private static int indexOf(String letter) {
		for (int i = 0; i < LETTERS.length; i++) {
			if (LETTERS[i].equalsIgnoreCase(letter)) {
				return i;
			}
		}
		return -1;
	}
}
