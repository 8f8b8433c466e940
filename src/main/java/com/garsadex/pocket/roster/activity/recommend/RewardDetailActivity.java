/*
 * Shows the reward questions and answers passed in as a JSON list. The extra is parsed with Gson.
 * A missing extra, a parse failure or a null result all give an empty list, so the screen opens
 * with no rows instead of failing. Each row shows one entry's ask and answer through an
 * ArrayAdapter whose getView inflates its own row layout. The title's back button closes the
 * screen.
 */
package com.garsadex.pocket.roster.activity.recommend;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.BaseNoStatusActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 奖励说明: 逐条显示 RecommendActivity 以 JSON(extra "json")传来的问答
 */
public class RewardDetailActivity extends BaseNoStatusActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_detail);
        TitleBar.createTitleWithListener(this, R.string.reward_detail, this,
                ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker);

        List<RecommendExplainInfo> infos = null;
        String json = getIntent().getStringExtra("json");
        if (json != null) {
            try {
                // The anonymous TypeToken subclass keeps the element type RecommendExplainInfo;
                // with a plain List type Gson would not build those objects.
                infos = new Gson().fromJson(json, new TypeToken<List<RecommendExplainInfo>>() {
                }.getType());
            } catch (Exception ignored) {
            }
        }
        // Gson can also return null, for example for the JSON text null, so this covers that case
        // as well as a missing or broken extra.
        if (infos == null) {
            infos = new ArrayList<RecommendExplainInfo>();
        }

        final LayoutInflater inflater = LayoutInflater.from(this);
        ListView list = (ListView) findViewById(R.id.reward_list);
        // The layout id 0 is never used, because getView inflates item_reward_detail itself.
        list.setAdapter(new ArrayAdapter<RecommendExplainInfo>(this, 0, infos) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused and only its two texts are replaced.
                View v = convertView != null ? convertView
                        : inflater.inflate(R.layout.item_reward_detail, parent, false);
                RecommendExplainInfo info = getItem(position);
                ((TextView) v.findViewById(R.id.reward_ask)).setText(info.getAsk());
                ((TextView) v.findViewById(R.id.reward_answer)).setText(info.getAnswer());
                return v;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.view_title_left) {
            finish();
        }
    }
}
