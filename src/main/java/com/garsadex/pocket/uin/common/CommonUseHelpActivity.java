/*
 * Runs three steps in a fixed order in onCreate: the intent fields, then the title bar and
 * containers, then the question list. Each question becomes a white block of text views inside the
 * container, and refreshQuestionList clears and rebuilds all of them from questionItems.
 * Subclasses can replace any of the three steps or showQuestions and call showLoadFailed
 * themselves.
 */
package com.garsadex.pocket.uin.common;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.LoadingSaveActivity;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.workflow.entity.QuestionItem;

import java.util.ArrayList;

/**
 * A help page of questions, each followed by its answers. Opened with "extra_data_title" and
 * "extra_data_items" (IntentLauncher.startCommonUseHelp); subclasses fill questionItems
 * themselves in showQuestions. An answer marked clickable opens its intent.
 */
public class CommonUseHelpActivity extends LoadingSaveActivity implements View.OnClickListener {

	protected ArrayList<QuestionItem> questionItems;
	protected String title;
	/** Holds the question views. */
	protected ViewGroup emptyTipView;
	protected TitleBar titleBar;
	private View loadFailedView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_use_help);
		// The order matters: initView reads title, and showQuestions needs emptyTipView and
		// loadFailedView, which initView finds.
		initIntentData();
		initView();
		initData();
	}

	/** Reads the title and the questions from the intent (null when it has none). */
	protected void initIntentData() {
		Intent intent = getIntent();
		title = intent.getStringExtra("extra_data_title");
		// Null when the extra is missing; refreshQuestionList then shows an empty page.
		questionItems = intent.getParcelableArrayListExtra("extra_data_items");
	}

	protected void initView() {
		titleBar = TitleBar.createTitleWithListener(this, R.string.title_null, this, ImageButton.class,
				R.drawable.new_back_btn, TitleBar.separatorMarker);
		if (!TextUtils.isEmpty(title)) {
			titleBar.setCenterLabel(title);
		}
		emptyTipView = (ViewGroup) findViewById(R.id.ll_help_questions);
		loadFailedView = findViewById(R.id.tv_help_load_failed);
	}

	protected void initData() {
		showQuestions();
	}

	/** Fills questionItems (as the intent gave them here) and shows them. */
	protected void showQuestions() {
		refreshQuestionList();
	}

	/** Shows questionItems again. */
	protected void refreshQuestionList() {
		showLoadFailed(false);
		// Clearing first lets this run any number of times without repeating blocks.
		emptyTipView.removeAllViews();
		if (questionItems == null) {
			return;
		}
		for (QuestionItem item : questionItems) {
			emptyTipView.addView(createQuestionView(item));
		}
	}

	protected void showLoadFailed(boolean failed) {
		// The failed view is optional in the layout, so a missing view is skipped rather than
		// dereferenced.
		if (loadFailedView != null) {
			loadFailedView.setVisibility(failed ? View.VISIBLE : View.GONE);
		}
	}

	private View createQuestionView(QuestionItem item) {
		LinearLayout block = new LinearLayout(this);
		block.setOrientation(LinearLayout.VERTICAL);
		block.setBackgroundColor(Color.WHITE);
		int pad = dp(15);
		block.setPadding(pad, pad, pad, pad);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = dp(10);
		block.setLayoutParams(lp);
		block.addView(newText(item.title, 16, 0xFF333333));
		// Each answer adds up to three kinds of lines, in this order: its title, its content, then
		// each extra line in contents; empty titles and contents are skipped.
		if (item.answers != null) {
			for (final QuestionItem.AnswerItem answer : item.answers) {
				if (!TextUtils.isEmpty(answer.title)) {
					block.addView(newText(answer.title, 14, 0xFF666666));
				}
				if (!TextUtils.isEmpty(answer.content)) {
					// The blue colour follows clickable alone, while the click listener also needs
					// a non-null intent.
					TextView content = newText(answer.content, 14, answer.clickable ? 0xFF1E88E5 : 0xFF666666);
					if (answer.clickable && answer.intent != null) {
						content.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								startActivity(answer.intent);
							}
						});
					}
					block.addView(content);
				}
				if (answer.contents != null) {
					for (String line : answer.contents) {
						block.addView(newText(line, 14, 0xFF666666));
					}
				}
			}
		}
		return block;
	}

	private TextView newText(String text, int sp, int color) {
		TextView tv = new TextView(this);
		tv.setText(text);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		tv.setTextColor(color);
		tv.setPadding(0, dp(4), 0, 0);
		return tv;
	}

	/**
	 * Converts dp to pixels at the screen's density, truncating; at density 2, dp(15) gives 30.
	 */
	private int dp(int v) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
	}

	@Override
	public void onClick(View v) {
		// Only the back button is in the title bar.
		finish();
	}
}
