/*
 * Mutable blessing text with one State object. getState returns that live object, so callers
 * change the flags in place.
 */
package com.garsadex.pocket.storefunction.birthdaybless.vo;

/**
 * 一条生日祝福语：content 中的 '#' 为发送时换成对方名字的位置；state.isvalid 为当前使用的一条，
 * state.isedit 为可编辑（自己添加的）
 */
public class BirthdayBlessVo {

	public static class State {
		public boolean isvalid;
		public boolean isedit;
	}

	private String content;
	private State state = new State();

	/**
	 * No-argument constructor; both flags start false.
	 */
	public BirthdayBlessVo() {
	}

	public BirthdayBlessVo(String content, boolean valid, boolean editable) {
		this.content = content;
		state.isvalid = valid;
		state.isedit = editable;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public State getState() {
		return state;
	}
}
