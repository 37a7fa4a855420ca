package com.sshtools.terminal.emulation;

/**
 * Paces callers to a steady rate.
 */
public class LeakyBucket {

	private long interval;
	private long next;

	public LeakyBucket(float perSecond) {
		interval = (long) (1000000000L / perSecond);
	}

	/**
	 * Blocks until the next call is due, so calls run no more than perSecond times a second.
	 */
	public synchronized void consume() throws InterruptedException {
		long now = System.nanoTime();
		if (next > now) {
			Thread.sleep((next - now) / 1000000L, (int) ((next - now) % 1000000L));
		}
		next = Math.max(now, next) + interval;
	}
}
