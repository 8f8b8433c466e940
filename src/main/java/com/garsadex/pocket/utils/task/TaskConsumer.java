/*
 * Specializes QueueConsumer to Task, so takeNext blocks until a Task is queued.
 */
package com.garsadex.pocket.utils.task;

import java.util.concurrent.BlockingQueue;

/**
 * 任务消费者的实现
 * 
 */
public class TaskConsumer extends QueueConsumer<Task> {

	public TaskConsumer(BlockingQueue<Task> tasks) {
		super(tasks);
	}

}
