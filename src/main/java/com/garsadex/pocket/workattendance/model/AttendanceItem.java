package com.garsadex.pocket.workattendance.model;

// SKELETON
public class AttendanceItem {
}
