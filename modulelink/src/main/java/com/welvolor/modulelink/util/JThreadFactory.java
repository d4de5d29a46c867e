package com.welvolor.modulelink.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread with the prefix and a running number, such as "prefix-1".
 */
public class JThreadFactory implements ThreadFactory {
	/**
	 * Starts at 1. Atomic, so threads created at once still get distinct numbers.
	 */
	private final AtomicInteger threadNumber = new AtomicInteger(1);
	private final String namePrefix;

	public JThreadFactory(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		// No separator is added, so the prefix must end in one: "pool-" gives "pool-1", "pool-2".
		return new Thread(runnable, namePrefix + threadNumber.getAndIncrement());
	}
}
