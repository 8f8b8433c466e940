package com.garsadex.pocket.workattendance.fragment;

// SKELETON
public class BaseSettingFragment {
}
