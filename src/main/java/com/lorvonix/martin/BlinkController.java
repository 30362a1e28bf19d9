/*
 * Repeats a blink on a Handler: the wrapped runnable runs blink, then reposts itself 500 ms later
 * while running is true; stop cancels pending posts and clears running.
 */
package com.lorvonix.martin;

import android.os.Handler;

/**
 * Runs a runnable every interval, once started, until stop().
 */
final class BlinkController {

	final Handler handler = new Handler();
	final int interval = 500;
	boolean running;
	final Runnable runnable;

	BlinkController(final Runnable blink) {
		runnable = new Runnable() {
			@Override
			public final void run() {
				blink.run();
				if (running) handler.postDelayed(this, interval);
			}
		};
	}

	void stop() {
		handler.removeCallbacks(runnable);
		running = false;
	}
}
