package com.garsadex.pocket.workattendance;

// SKELETON
public class AttendanceLauncher {
}
