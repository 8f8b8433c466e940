/*
 * Two sign kinds: start of work and end of work.
 */
package com.garsadex.pocket.workattendance.pojo;

/**
 * 签到类型：上班、下班
 */
public enum AttendType {
	B_WORK,
	E_WORK
}
