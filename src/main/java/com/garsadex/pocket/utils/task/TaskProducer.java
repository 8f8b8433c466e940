/*
 * Specializes QueueProducer to Task; TaskManager uses it to put submitted tasks on its bounded
 * queue.
 */
package com.garsadex.pocket.utils.task;

import java.util.concurrent.BlockingQueue;

/**
 * 任务生产者
 * 
 */
public class TaskProducer extends QueueProducer<Task> {

	/**
	 * 构造任务生产者
	 * 
	 * @param taskQueue
	 *            <code>BlockingQueue</code>
	 */
	public TaskProducer(BlockingQueue<Task> taskQueue) {
		super(taskQueue);
	}

}
