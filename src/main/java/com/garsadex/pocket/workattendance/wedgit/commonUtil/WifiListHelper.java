package com.garsadex.pocket.workattendance.wedgit.commonUtil;

// SKELETON
public class WifiListHelper {
}
