package com.garsadex.pocket.workattendance.activity.report;

// SKELETON
public class BaseReportActivity {
}
