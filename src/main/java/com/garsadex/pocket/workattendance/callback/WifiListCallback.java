package com.garsadex.pocket.workattendance.callback;

// SKELETON
public class WifiListCallback {
}
