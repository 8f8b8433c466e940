package com.garsadex.pocket.workattendance.helper.presenter;

// SKELETON
public class WifiPresenter {
}
