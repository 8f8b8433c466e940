/*
 * Lists quick-help topics and opens the chosen one. Admin contacts get rows read from a bundled
 * JSON asset, and a tap opens ShowAppIntroductionActivity with the row position. Other contacts
 * get rows from a string array, and a tap opens WebBrowserActivity with the URL at the same
 * position in a parallel array. Each row is a HelpItem whose first and last flags, set while
 * loading, decide which separators HelpAdapter draws, so rows appear as separate blocks.
 */
package com.garsadex.pocket.mine.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.ui.common.WebBrowserActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuichIntroduceSettingActivity extends BaseFragmentActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private TitleBar titleBar;
	private ListView listView;
	/**
	 * Rows shown by HelpAdapter. Filled once in setupViews and read by position in both the
	 * adapter and onItemClick.
	 */
	private ArrayList<HelpItem> helpItems;
	/**
	 * Set only for non-admin contacts. Its index must line up with helpItems, since onItemClick
	 * uses the list position directly.
	 */
	private String[] helpUrls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qucik_introduce);

		setupViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void setupViews() {
		titleBar = TitleBar.createTitleWithListener(this,
				R.string.quick_introduction, this, ImageButton.class,
				Integer.valueOf(R.drawable.new_back_btn),
				TitleBar.separatorMarker);

		// 标题动态赋值
		String title = getIntent().getStringExtra("quick_title");
		if (!TextUtils.isEmpty(title)) {
			titleBar.setCenterLabel(title);
		}

		listView = (ListView) findViewById(android.R.id.list);

		// This branch must match the one in onItemClick: admin rows have no helpUrls, so a change
		// on one side needs the same change on the other.
		PidType pidType = MoaApplication.getInstance().getCurrentContact().pidType;
		if (pidType != null && pidType == PidType.ADMIN) {
			helpItems = loadAppShowData();
		} else {
			String helpContents[] = getResources().getStringArray(R.array.user_quick_help);
			helpItems = new ArrayList<HelpItem>();
			for (int i = 0; i < helpContents.length; i++) {
				helpItems.add(new HelpItem(helpContents[i], false, false));
			}
			// Fixed indices split the rows into groups 0–4, 5–7 and 8 onward. The array needs at
			// least nine entries, or get throws IndexOutOfBoundsException.
			helpItems.get(4).last = true;
			helpItems.get(5).first = true;
			helpItems.get(7).last = true;
			helpItems.get(8).first = true;

			// Must have at least as many entries as user_quick_help, or a tap on a later row
			// throws.
			helpUrls = getResources().getStringArray(R.array.user_quick_help_url);
		}

		listView.setAdapter(new HelpAdapter(this));
		listView.setOnItemClickListener(this);

	}

	/**
	 * Expects an array of groups, each an array of objects with an app string. Example:
	 * [[a,b,c],[d]] yields a (first), b, c (last), d (first). A one-item group only gets first,
	 * because j == 0 is checked before len - 1. Any read or parse failure clears the list, so the
	 * screen is empty rather than showing partial groups.
	 */
	private ArrayList<HelpItem> loadAppShowData() {
		ArrayList<HelpItem> list = new ArrayList<HelpItem>();
		InputStreamReader isr = null;
		BufferedReader brr = null;
		try {
			String filePath = "appShow/appShowData.json";
			isr = new InputStreamReader(getResources().getAssets().open(filePath));
			brr = new BufferedReader(isr);
			String temp = null;
			StringBuilder sb = new StringBuilder();
			while ((temp = brr.readLine()) != null) {
				sb.append(temp);
			}

			String json = sb.toString();
			JSONArray jArray = new JSONArray(json);
			int length = jArray.length();
			for (int i = 0; i < length; i++) {
				JSONArray jA = jArray.getJSONArray(i);
				int len = jA.length();
				for (int j = 0; j < len; j++) {
					JSONObject jO = jA.getJSONObject(j);
					if (j == 0) {
						list.add(new HelpItem(jO.getString("app"), true, false));
					} else if (j == len - 1) {
						list.add(new HelpItem(jO.getString("app"), false, true));
					} else {
						list.add(new HelpItem(jO.getString("app"), false, false));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			list.clear();
		} finally {
			try {
				if (isr != null)
					isr.close();
				if (brr != null)
					brr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_title_left:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		PidType pidType = MoaApplication.getInstance().getCurrentContact().pidType;
		if (pidType != null && pidType == PidType.ADMIN) {
			Intent showApp = new Intent(this, ShowAppIntroductionActivity.class);
			// position is the flat row index across all groups, not an index within a group.
			showApp.putExtra("appIndex", position);
			startActivity(showApp);
		} else {
			Intent i = new Intent(this, WebBrowserActivity.class);
			i.putExtra("extra_url", helpUrls[position]);
			startActivity(i);
		}
	}

	private class HelpAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public HelpAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Returns 0 while helpItems has not been assigned.
			return helpItems == null ? 0 : helpItems.size();
		}

		@Override
		public Object getItem(int pos) {
			return helpItems.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup arg2) {
			HelpViewHolder holder;
			// Rows are recycled. The holder caches child views on first inflation and is fetched
			// from the tag afterwards, so each branch below must set every view's visibility
			// explicitly.
			if (convertView == null) {
				holder = new HelpViewHolder();
				convertView = inflater.inflate(R.layout.help_introduce_item, null);
				holder.contentText = (TextView) convertView.findViewById(R.id.help_content);
				holder.helpLine = convertView.findViewById(R.id.help_line);
				holder.greyDivider = convertView.findViewById(R.id.view_grey_divider);
				holder.bottomLine = convertView.findViewById(R.id.item_bottom_line);
				convertView.setTag(holder);
			} else {
				holder = (HelpViewHolder) convertView.getTag();
			}
			HelpItem item = helpItems.get(pos);
			// The grey divider opens a group. Position 0 always gets one, even if its flag is
			// false.
			if (item.first || pos == 0) {
				holder.greyDivider.setVisibility(View.VISIBLE);
			} else {
				holder.greyDivider.setVisibility(View.GONE);
			}
			// The final row always ends with the bottom line, even without a last flag, as with
			// the one-item group d above.
			if (item.last || pos == helpItems.size() - 1) {
				holder.helpLine.setVisibility(View.GONE);
				holder.bottomLine.setVisibility(View.VISIBLE);
			} else {
				holder.helpLine.setVisibility(View.VISIBLE);
				holder.bottomLine.setVisibility(View.GONE);
			}
			holder.contentText.setText(item.title);
			return convertView;
		}

	}

	private class HelpViewHolder {
		private TextView contentText;
		private View helpLine, bottomLine;
		private View greyDivider;
	}

	class HelpItem {
		String title;
		boolean first;
		boolean last;

		HelpItem(String title, boolean first, boolean last) {
			this.title = title;
			this.first = first;
			this.last = last;
		}
	}
}
