package com.garsadex.pocket.workattendance.location;

// SKELETON
public class LocationAddress {
}
