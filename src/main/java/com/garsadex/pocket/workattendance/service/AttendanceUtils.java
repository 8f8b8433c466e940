package com.garsadex.pocket.workattendance.service;

// SKELETON
public class AttendanceUtils {
}
