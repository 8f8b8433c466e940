/*
 * Debug screen showing, in a padded TextView, the id of the top running task and the package of
 * its base activity.
 */
package com.garsadex.pockettest.activity;

import android.app.ActivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.garsadex.pocket.utils.CollectionUtils;

import java.util.List;

public class AppDetailActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tv = new TextView(this);
        setContentView(tv);
        tv.setPadding(50, 50, 50, 50);
        StringBuffer appInfo = new StringBuffer();
        appInfo.append("App信息:\n");

        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Requests at most one task, the frontmost one; when the list is empty, only the header
        // line is shown.
        List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(1);
        if (CollectionUtils.isNotEmpty(taskInfos)) {
            ActivityManager.RunningTaskInfo taskInfo = taskInfos.get(0);
            appInfo.append("\tpid:" + taskInfo.id)
                    .append("\tpackageName:" + (taskInfo.baseActivity == null ? "null" : taskInfo.baseActivity.getPackageName()));
        }
        tv.setText(appInfo);

    }
}
