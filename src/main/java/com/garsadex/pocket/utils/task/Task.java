/*
 * Base for runnable work that carries a priority set at construction.
 */
package com.garsadex.pocket.utils.task;

public abstract class Task implements Runnable {

	protected long priority;

	public Task(long priority) {
		this.priority = priority;
	}

}
