/*
 * Shows which groups a moment is visible to. onCreate reads the group ids from the moment_depart
 * long-array extra, builds the title bar and asks GroupService to load those groups. The callback
 * moves to the UI thread and either writes the group names, joined by a separator character, into
 * one text view, or shows the error message as a toast. The title's left view closes the screen.
 */
package com.garsadex.pocket.moment.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.service.GroupService;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class MomentVisibleDepartActivity extends BaseImageCacheActivity implements View.OnClickListener {

    private TextView departText;
    private List<Long> departIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visible_depart);
        // The list is created before readDepartIds fills it and before loadGroupNames passes it to
        // the service.
        departIds = new ArrayList<Long>();
        readDepartIds();
        initTitleBar();
        departText = (TextView) findViewById(R.id.txt_departs);
        loadGroupNames();
    }

    public void readDepartIds() {
        // The caller has to supply this extra, since the loop iterates it directly. Ids are added
        // in their array order.
        long[] departs = getIntent().getLongArrayExtra("moment_depart");
        for (long depart : departs)
            departIds.add(depart);
    }

    public void initTitleBar() {
        // The activity is the listener, so a click on the title's left view reaches onClick.
        TitleBar.createTitleWithListener(this, R.string.moment_visible_range, this, ImageButton.class,
                R.drawable.new_back_btn, TitleBar.separatorMarker);
    }

    public void loadGroupNames() {
        new GroupService().loadGroups(departIds, new ResultCallback() {
            @Override
            public <T> void onResult(final CallbackResult<T> result) {
                MomentVisibleDepartActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isError) {
                            showToast(new ErrorHandler().getErrorMessage(MomentVisibleDepartActivity.this, result.errorCode));
                        } else {
                            try {
                                // The result list is raw, and each element is cast to Group below.
                                // An empty list leaves the text view unchanged.
                                List groupList = result.list;
                                if (CollectionUtils.isNotEmpty(groupList)) {
                                    StringBuilder sbNames = new StringBuilder();
                                    for (int i = 0; i < groupList.size(); i++) {
                                        Group group = (Group) groupList.get(i);
                                        // Null entries add no name. A separator follows each name
                                        // except the one at the last index, so groups A, B and C
                                        // give A, separator, B, separator, C.
                                        if (group != null) {
                                            sbNames.append(group.name);
                                            if (i != groupList.size() - 1)
                                                sbNames.append("\u3001");
                                        }
                                    }

                                    String tempGroupNames = sbNames.toString();
                                    departText.setText(tempGroupNames);
                                }
                            } catch (Exception error) {
                                // Any failure while building the names, such as an element failing
                                // the Group cast, is logged with its stack trace, and the text
                                // stays unchanged.
                                AppLogger.error("MomentVisibleDepartActivity", " 群组数据处理异常." + Log.getStackTraceString(error));
                                error.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the title's left view is handled, and it closes the screen.
        switch (v.getId()) {
            case R.id.view_title_left:
                finish();
                break;
            default:
                break;
        }
    }
}
