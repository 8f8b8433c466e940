package com.garsadex.pocket.workattendance.activity;

// SKELETON
public class WorkattendanceChooseShowTime {
}
