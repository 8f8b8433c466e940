package com.garsadex.pocket.workattendance.pojo;

// SKELETON
public class WrkAttAttachment {
}
