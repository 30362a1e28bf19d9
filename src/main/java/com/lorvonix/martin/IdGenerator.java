package com.lorvonix.martin;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique for the life of the process.
 */
final class IdGenerator {

	private static final AtomicInteger nextId = new AtomicInteger(1);

	private IdGenerator() {
	}

	static int nextId() {
		return nextId.getAndIncrement();
	}
}
