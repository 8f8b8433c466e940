/*
 * Keeps two capped in-memory logs behind one lazily created shared instance: operation records
 * added through addItem and timestamped text lines added through appendLog. Both getters return
 * the live lists, so every caller reads and changes the same storage.
 */
package com.garsadex.pockettest.activity;

import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pockettest.model.OperateLog;

import java.util.ArrayList;
import java.util.List;

public class LogRecorder {

	private static LogRecorder instance = null;

	private List<OperateLog> items;
	private List<String> logLines;

	private int maxSize = 100;

	public static LogRecorder getInstance() {
		if (instance == null) {
			instance = new LogRecorder();
		}
		return instance;
	}

	private LogRecorder() {
		this.items = new ArrayList<OperateLog>();
		this.logLines = new ArrayList<String>();
	}

	public List<String> getLogLines() {
		return logLines;
	}

	public List<OperateLog> getItems() {
		return items;
	}

	public void addItem(OperateLog item) {
		if (item != null) {
			// The size check runs before the add, so the list grows to 101 entries. The next add
			// clears it and leaves one entry.
			if (items.size() > maxSize) {
				items.clear();
			}
			items.add(item);
		}
	}

	public void appendLog(StringBuilder builder) {
		if (builder != null) {
			// The timestamp is written into the caller's builder, so the builder keeps the suffix
			// after this returns.
			builder.append(" ; time = " + DateUtils.getCurrentTime());
			if (logLines != null) {
				if (logLines.size() > maxSize) {
					logLines.clear();
				}
				try {
					logLines.add(builder.toString());
				} catch (ArrayIndexOutOfBoundsException e) {

				}
			}
		}
	}

}
