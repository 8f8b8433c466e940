/*
 * A wheel that lists Labeled items by their string() text. Once told its enclosing ScrollView, it
 * keeps that scroll view from taking over the touch stream while the wheel is dragged.
 */
package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.garsadex.pocket.common.Labeled;
import com.garsadex.pocket.sangforwidget.datetime.wheel.WheelView;
import com.garsadex.pocket.sangforwidget.datetime.wheel.adapters.WheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示一组 {@link Labeled} 的滚轮。放在 ScrollView 里时，拖动滚轮期间外层不截走触摸事件。
 */
public class WheelSelectView extends WheelView {

	private ScrollView parentScrollView;

	public WheelSelectView(Context context) {
		this(context, null);
	}

	public WheelSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 每项显示 {@link Labeled#string()} */
	public void setDatas(List<? extends Labeled> datas) {
		// A null list gives an empty wheel instead of an error, and labels keep the list order, so
		// wheel item i is datas.get(i).
		List<String> labels = new ArrayList<String>();
		if (datas != null) {
			for (Labeled l : datas) {
				labels.add(l.string());
			}
		}
		setViewAdapter(new WheelAdapter<String>(getContext(), labels));
	}

	public void setParentScrollView(ScrollView scrollView) {
		this.parentScrollView = scrollView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (parentScrollView != null) {
			int action = event.getAction();
			// Each event other than up or cancel asks the scroll view again not to intercept. The
			// final up or cancel lifts that block so the page can scroll again.
			parentScrollView.requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP
					&& action != MotionEvent.ACTION_CANCEL);
		}
		return super.onTouchEvent(event);
	}
}
