package com.garsadex.pocket.workattendance.net;

// SKELETON
public class WaPersonReportSubsRsp {
}
