/*
 * Shows a list of guide topics, and tapping a topic opens its page in WebBrowserActivity. onCreate
 * builds the topic list before it creates the adapter, so the adapter and the list view share that
 * one list. Whether the current contact's pidType is ADMIN decides which page address each topic
 * gets, though some topics use the same address either way. The adapter stores each row's
 * GuidanceItem in a ViewHolder kept as the row's tag, and the click handler reads the URL from
 * that tag.
 */
package com.garsadex.pocket.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseListAdapter;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.ui.common.WebBrowserActivity;
import com.garsadex.pocket.ui.widget.CusListView;
import com.garsadex.pocket.workflow.activity.BaseWorkflowListActivity;

import java.util.ArrayList;
import java.util.List;

public class AppGuidanceActivity extends BaseWorkflowListActivity implements
		AdapterView.OnItemClickListener {
	public static final String TAG = AppGuidanceActivity.class.getSimpleName();

	protected GuidanceAdapter adapter;
	protected CusListView listView;
	protected List<GuidanceItem> guidanceList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_guidance);
		// Must run before the adapter is built, because the adapter receives guidanceList and
		// bindItem reads the same field by position.
		buildGuidanceList();
		adapter = new GuidanceAdapter(this, guidanceList);
		setupTitleBar();
		initListView();
	}

	private void buildGuidanceList() {
		guidanceList = new ArrayList<AppGuidanceActivity.GuidanceItem>();

		// A missing current contact counts as non-admin, so that user gets the non-admin
		// addresses.
		boolean isAdmin = false;
		Contact self = MoaApplication.getInstance().getCurrentContact();
		if (self != null && self.pidType == PidType.ADMIN) {
			isAdmin = true;
		}
		// The variable is reused, but a new GuidanceItem is created for each entry, so the list
		// holds five distinct items in this display order.
		GuidanceItem item = new GuidanceItem();
		item.title = "考勤篇";
		if (isAdmin) {
			item.url = "http://guide.example/guidance/Attendance.html";
		} else {
			item.url = "http://guide.example/guidance/AttendanceUser.html";
		}
		guidanceList.add(item);

		item = new GuidanceItem();
		item.title = "流程篇";
		if (isAdmin) {
			item.url = "http://guide.example/guidance/Process.html";
		} else {
			item.url = "http://guide.example/guidance/ProcessUser.html";
		}
		guidanceList.add(item);

		item = new GuidanceItem();
		item.title = "客户拜访篇";
		if (isAdmin) {
			item.url = "http://guide.example/guidance/CustomerVisit.html";
		} else {
			item.url = "http://guide.example/guidance/CustomerVisit.html";
		}
		guidanceList.add(item);

		item = new GuidanceItem();
		item.title = "工作汇报篇";
		if (isAdmin) {
			item.url = "http://guide.example/guidance/WorkReport.html";
		} else {
			item.url = "http://guide.example/guidance/WorkReport.html";
		}
		guidanceList.add(item);

		item = new GuidanceItem();
		item.title = "通知篇";
		if (isAdmin) {
			item.url = "http://guide.example/guidance/Notification.html";
		} else {
			item.url = "http://guide.example/guidance/Notification.html";
		}
		guidanceList.add(item);
	}

	private void setupTitleBar() {
		// The listener acts only on view_title_left and ignores every other id; the trailing array
		// gives the class and drawable of the left control.
		TitleBar.createTitleWithListener(this, R.string.feature_intro, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.view_title_left:
					AppGuidanceActivity.this.onBackPressed();
					break;
				default:
					break;
				}
			}
		}, new Object[]{ImageButton.class, R.drawable.new_back_btn});

	}

	protected void initListView() {
		listView = (CusListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Relies on the tag that initViewHolder sets; a row with no holder or no item does
		// nothing, and the page address is passed under the extra key "extra_url".
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder != null) {
			GuidanceItem item = holder.item;
			if (item != null) {
				Intent i = new Intent(this, WebBrowserActivity.class);
				i.putExtra("extra_url", item.url);
				startActivity(i);
			}
		}
	}

	private class GuidanceItem {
		public String title;
		public String url;
	}

	private class GuidanceAdapter extends BaseListAdapter<GuidanceItem> {

		public GuidanceAdapter(Context context, List<GuidanceItem> cList) {
			super(context, cList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated and its holder is stored as its tag, while a recycled row
			// reuses the holder from its tag; bindItem runs in both cases, so the holder's item
			// always matches the current position.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_app_guidance, null);
				initViewHolder(holder, convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			bindItem(position, holder);
			return convertView;
		}

		private void initViewHolder(ViewHolder holder, View convertView) {
			holder.titleView = (TextView) convertView
					.findViewById(R.id.txt_choose_type);
			convertView.setTag(holder);
		}

		private void bindItem(int position, ViewHolder holder) {
			// Reads the activity's guidanceList field rather than the adapter's own list; both are
			// the same object because onCreate passes guidanceList to the adapter.
			GuidanceItem item = guidanceList.get(position);
			holder.item = item;
			holder.titleView.setText(item.title);
		}

	}

	/**
	 * Also keeps the bound item, so onItemClick can get the URL from the clicked view itself.
	 */
	private class ViewHolder {
		TextView titleView;
		GuidanceItem item;
	}

}
