/*
 * Holds the draft of an application form; only the reason is kept.
 */
package com.garsadex.pocket.draft.service;

/**
 * 申请单的草稿
 */
public class DraftUtils {

	/** 一张申请单草稿：reason 为申请理由 */
	public static class DraftEntity {
		public String reason;
	}
}
