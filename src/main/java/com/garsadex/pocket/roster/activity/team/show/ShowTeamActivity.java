/*
 * Lists the teams stored in the local database, each row with the team's small picture and its
 * name. The list is reloaded in every onResume, so changes made in pages opened from here appear
 * on return. The teams list and the adapter's rows are filled in the same order, so a row position
 * indexes both. Tapping a row marks the team list as the current page source and opens that team.
 * The title's right text opens team creation with this class's TAG as extra_from. When no team is
 * stored, the empty view is shown instead.
 */
package com.garsadex.pocket.roster.activity.team.show;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.PageSourceRegistry;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.RosterLauncher;
import com.garsadex.pocket.roster.activity.team.create.CreateModifyTeamActivity;
import com.garsadex.pocket.roster.db.GroupManager;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.ui.common.TitleBar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 团队列表(每行团队头像和名称): 点团队打开团队详情(详情解散/退出后以 CLEAR_TOP 回到这里), 标题右边创建团队
 */
public class ShowTeamActivity extends BaseImageCacheActivity implements OnClickListener {

	public static final String TAG = "ShowTeamActivity";

	/**
	 * Kept parallel to the adapter's rows; getView and the click listener use the row position as
	 * an index here.
	 */
	private final List<Group> teams = new ArrayList<Group>();
	private ArrayAdapter<String> adapter;
	private TextView emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_team);
		TitleBar.createTitleWithListener(this, R.string.team_list_title, this, ImageButton.class, R.drawable.new_back_btn,
				TitleBar.separatorMarker, TextView.class, R.string.team_list_create);
		emptyView = (TextView) findViewById(R.id.show_team_empty);
		ListView listView = (ListView) findViewById(R.id.show_team_list);
		// The base adapter puts each name into show_team_name inside item_show_team; the override
		// only adds the picture.
		adapter = new ArrayAdapter<String>(this, R.layout.item_show_team, R.id.show_team_name, new ArrayList<String>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				// Rows are recycled, so the picture is requested again for the current position on
				// every getView call.
				imageWorker.loadImage(PictureInfo.newGroupSmall(teams.get(position).thumbLabel),
						(ImageView) row.findViewById(R.id.show_team_photo));
				return row;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Set immediately before openTeam, so the team is opened with the team list as the
				// current page source.
				PageSourceRegistry.current = PageSourceRegistry.PageSource.TEAM_LIST;
				RosterLauncher.openTeam(ShowTeamActivity.this, teams.get(position).getServerId());
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading here instead of in onCreate picks up teams created, changed or removed in pages
		// opened from this list.
		loadTeams();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.view_title_left) {
			finish();
		} else if (v.getId() == R.id.view_title_right) {
			// TAG is passed as the extra_from value for the create page.
			startActivity(new Intent(this, CreateModifyTeamActivity.class).putExtra("extra_from", TAG));
		}
	}

	private void loadTeams() {
		// Cleared before the query, so a database error leaves an empty list with the empty view
		// shown.
		teams.clear();
		try {
			teams.addAll(GroupManager.dao.getTeams());
		} catch (SQLException e) {
			AppLogger.error(TAG, e);
		}
		adapter.clear();
		for (Group g : teams) {
			adapter.add(g.getName());
		}
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(teams.isEmpty() ? View.VISIBLE : View.GONE);
	}
}
