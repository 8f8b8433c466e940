package com.garsadex.pocket.workattendance.helper;

// SKELETON
public class AutoSignPreferences {
}
