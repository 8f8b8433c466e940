package com.garsadex.pocket.workattendance.activity.report;

import com.garsadex.pocket.base.BaseImageCacheActivity;

/**
 * 考勤报表界面的基类（带头像缓存）
 */
public abstract class BaseReportActivity extends BaseImageCacheActivity {
}
