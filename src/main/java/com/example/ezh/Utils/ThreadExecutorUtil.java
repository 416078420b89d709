/*
 * One shared fixed pool of five threads; tasks beyond five wait in its queue.
 */
package com.example.ezh.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台线程池
 */
public class ThreadExecutorUtil {
	private static final ExecutorService pool = Executors.newFixedThreadPool(5);

	public static ExecutorService getPool() {
		return pool;
	}
}
