/*
 * An option that can show itself as one line of text.
 */
package com.garsadex.pocket.common;

/**
 * 可以显示为一行文字的选项。
 */
public interface Labeled {
	String string();
}
