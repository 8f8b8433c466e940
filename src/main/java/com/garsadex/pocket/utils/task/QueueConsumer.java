package com.garsadex.pocket.utils.task;

import java.util.concurrent.BlockingQueue;

/**
 * Reads from the queue it is given. Pair it with a QueueProducer built on the same queue.
 */
public class QueueConsumer<T> {

	/** 阻塞队列 */
	private BlockingQueue<T> queue;

	/**
	 * 构造队列消费者
	 * 
	 * @param queue
	 *            <code>BlockingQueue</code>
	 */
	public QueueConsumer(BlockingQueue<T> queue) {
		this.queue = queue;
	}

	/**
	 * 获取下一个<code>T</code>，队列为空时阻塞等待
	 * 
	 * @return <code>T</code>
	 * @throws InterruptedException
	 */
	public T takeNext() throws InterruptedException {
		// Waits until an item arrives. An interrupt during the wait throws.
		return queue.take();
	}
}
