package com.lorvonix.martin;

/**
 * A fetch that the screen drops when the cache service goes away; nothing starts one.
 */
final class FetchTask {
}
