/*
 * Supplies a random long, using a new Random on each call.
 */
package com.garsadex.pocket.utils.task;

import java.util.Random;

public class RandomUtil {
	
	public static long nextRandomLong(){
		return new Random().nextLong();
	}
	
}
