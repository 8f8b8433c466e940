/*
 * Serializable bundle of the picker options, passed as one extra instead of separate intent
 * extras.
 */
package com.garsadex.pocket.notepad.activity;

import java.io.Serializable;

/**
 * CompressMultiplePhotoPicker 的参数(extra_picker_params), 与逐项 extra 的含义相同
 */
public class CompressMultiplePickerParams implements Serializable {
	/**
	 * Photo limit, default 9.
	 */
	public int totalSize = 9;
	public CompressMultiplePhotoPicker.BusinessAction action;
	public Serializable extra;
	public boolean originalDefault;
	public boolean forceSendOriginal;
	public int rightBtnTextId;
}
