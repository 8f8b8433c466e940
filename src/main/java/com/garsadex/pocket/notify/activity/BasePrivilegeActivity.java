/*
 * Base screen for a list of contacts. It shows a loading state, asks the subclass to load data,
 * and renders the contacts as rows through ContactRows. An add button opens the contact chooser.
 * The subclass reports back through onDataLoaded, supplies each row's delete listener through
 * bindDeleteListener, and receives chosen contacts in onChooseResult. The chooser is started with
 * startActivity, so its answer arrives as a new intent on this instance rather than through
 * onActivityResult.
 */
package com.garsadex.pocket.notify.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.ui.common.TitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 一组人的名单(权限、黑名单等): 顶部说明, 名单(每人一个删除按钮), "添加"打开选人页,
 * 选人页带 has_choose_type 回到这里(onNewIntent)交给 onChooseResult。
 * 子类给出 loadData、bindDeleteListener(设置 deleteClickListener)和 onChooseResult。
 */
public abstract class BasePrivilegeActivity extends BaseFragmentActivity {

	protected TitleBar titleBar;
	protected TextView tipsText;
	protected View loadingLayout;
	protected View dataLayout;
	/**
	 * Set by bindDeleteListener for the row being built; render reads it right after that call.
	 */
	protected View.OnClickListener deleteClickListener;
	/** 名单的行(stepFieldView 里) */
	protected ContactRows overTimePayFieldView;
	/** 名单 */
	protected LinearLayout stepFieldView;
	/** 名单为空或加载失败时的提示, 与名单互替 */
	protected TextView reasonEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_privilege);
		tipsText = (TextView) findViewById(R.id.txt_privilege_tips);
		loadingLayout = findViewById(R.id.layout_privilege_loading);
		dataLayout = findViewById(R.id.layout_privilege_data);
		stepFieldView = (LinearLayout) findViewById(R.id.linear_privilege_contacts);
		overTimePayFieldView = new ContactRows(stepFieldView);
		reasonEdit = (TextView) findViewById(R.id.txt_privilege_list_empty);
		findViewById(R.id.txt_privilege_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openChooser();
			}
		});
		// Title and loading state are set before loadData, which may call onDataLoaded at once or
		// later.
		initTitle();
		showLoadingView(R.string.loading);
		loadData();
	}

	public void initTitle() {
		titleBar = TitleBar.createTitleWithListener(this, R.string.privilege, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.view_title_left) {
					finish();
				}
			}
		}, ImageButton.class, R.drawable.new_back_btn);
	}

	/** 名单为空时显示的文字 */
	protected int getEmptyTipId() {
		return R.string.privilege_list_empty;
	}

	public abstract void loadData();

	/** 为名单里的一个人设置 deleteClickListener */
	public abstract void bindDeleteListener(Contact contact);

	/** 选人页回来的结果(has_choose_type 为 1 时有选中的人) */
	public abstract void onChooseResult(Intent intent);

	public void showLoadingView(int messageId) {
		((TextView) findViewById(R.id.txt_privilege_loading)).setText(messageId);
		loadingLayout.setVisibility(View.VISIBLE);
		dataLayout.setVisibility(View.GONE);
	}

	/** 显示名单; 失败时显示加载失败 */
	public void onDataLoaded(boolean success, List<Contact> contacts) {
		loadingLayout.setVisibility(View.GONE);
		dataLayout.setVisibility(View.VISIBLE);
		// A failed load is shown as an empty list.
		overTimePayFieldView.setContacts(success ? contacts : null);
		// Set after setContacts because render already writes the empty tip; this order lets the
		// load-failed text replace it.
		if (!success) {
			reasonEdit.setText(R.string.privilege_load_failed);
		} else {
			reasonEdit.setText(getEmptyTipId());
		}
		boolean empty = overTimePayFieldView.getContacts().isEmpty();
		reasonEdit.setVisibility(empty ? View.VISIBLE : View.GONE);
		stepFieldView.setVisibility(empty ? View.GONE : View.VISIBLE);
	}

	/**
	 * 名单里的人, 一人一行(姓名 + 删除按钮, 按钮的 tag 为行号, 监听器由 bindDeleteListener 给出, 没有给出时不显示按钮)
	 */
	protected class ContactRows {
		private final LinearLayout layout;
		private final List<Contact> contacts = new ArrayList<Contact>();

		ContactRows(LinearLayout layout) {
			this.layout = layout;
		}

		/** 显示中的名单(本身, 不是副本) */
		public List<Contact> getContacts() {
			return contacts;
		}

		public void setContacts(List<Contact> list) {
			// Copying before clearing keeps this working when the list passed in is the one
			// getContacts returned.
			List<Contact> copy = list == null ? new ArrayList<Contact>() : new ArrayList<Contact>(list);
			contacts.clear();
			contacts.addAll(copy);
			render();
		}

		public void addItems(List<Contact> list) {
			if (list != null && !list.isEmpty()) {
				// Added as given, with no duplicate check.
				contacts.addAll(list);
				render();
			}
		}

		public void removeItem(int position) {
			// Out-of-range positions are ignored.
			if (position >= 0 && position < contacts.size()) {
				contacts.remove(position);
				render();
			}
		}

		private void render() {
			layout.removeAllViews();
			for (int i = 0; i < contacts.size(); i++) {
				Contact c = contacts.get(i);
				View row = getLayoutInflater().inflate(R.layout.item_privilege_contact, layout, false);
				((TextView) row.findViewById(R.id.txt_privilege_name)).setText(c.name);
				View delete = row.findViewById(R.id.img_privilege_delete);
				// Cleared for every row so one contact's listener never carries over to the next.
				// A row whose binding sets nothing gets a hidden button.
				deleteClickListener = null;
				bindDeleteListener(c);
				// The tag is the row index, the same index removeItem takes. setContacts, addItems
				// and removeItem each rebuild the rows, so tags stay in step with the list.
				delete.setTag(i);
				delete.setOnClickListener(deleteClickListener);
				delete.setVisibility(deleteClickListener == null ? View.GONE : View.VISIBLE);
				layout.addView(row);
			}
			boolean empty = contacts.isEmpty();
			// Resets the text to the empty tip every time; onDataLoaded replaces it afterwards
			// when a load fails.
			reasonEdit.setText(getEmptyTipId());
			reasonEdit.setVisibility(empty ? View.VISIBLE : View.GONE);
			layout.setVisibility(empty ? View.GONE : View.VISIBLE);
		}
	}

	private void openChooser() {
		// Clears earlier chooser parameters before new ones are built.
		ChooserParamHolder.resetAll();
		ChooserParamHolder.Builder builder = new ChooserParamHolder.Builder();
		builder.withChooseMode(ChooserType.TYPE_CHOOSE_MIX).withIncludeSelf(false).withActivity(this)
				.withShowHeader(false);
		Intent intent = new Intent(this, CommonChooseActivity.class);
		intent.putExtra("choose_param", builder.build());
		startActivity(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Every new intent delivered to this screen is passed on as a chooser result.
		onChooseResult(intent);
	}
}
