package com.garsadex.pocket.workattendance.data;

// SKELETON
public class WaUnNormalData {
}
