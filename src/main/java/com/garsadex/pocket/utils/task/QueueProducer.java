/*
 * Wraps a BlockingQueue so callers can only add to it. enqueue uses put, so it blocks while a
 * bounded queue is full.
 */
package com.garsadex.pocket.utils.task;

import java.util.concurrent.BlockingQueue;

/**
 * 队列生产者
 * 
 */
public class QueueProducer<T> {

	/** 阻塞队列 */
	private BlockingQueue<T> queue;

	/**
	 * 构造任务生产者
	 * 
	 * @param queue
	 *            <code>BlockingQueue</code>
	 */
	public QueueProducer(BlockingQueue<T> queue) {
		this.queue = queue;
	}

	public void enqueue(T t) throws InterruptedException {
		queue.put(t);
	}

}
