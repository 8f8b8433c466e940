/*
 * Lets a screen ask its host for the phone number being bound, returned as an untyped object.
 */
package com.garsadex.pocket.mine.activity;

/**
 * 提供正在绑定的手机号
 */
public interface CellphoneProvider {
	Object getCellphone();
}
