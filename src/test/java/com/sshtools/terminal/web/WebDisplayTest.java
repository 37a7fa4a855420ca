package com.sshtools.terminal.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The display's own thread.
 */
class WebDisplayTest {

	/**
	 * Waits up to 3 s for the number of blink threads to fall to the expected one, and returns it.
	 */
	private static long blinkThreads(long expected) throws InterruptedException {
		long n = 0;
		for (int i = 0; i < 30 && (n = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals("CursorBlink")).count()) > expected; i++) {
			Thread.sleep(100);
		}
		return n;
	}

	@Test
	void blinkSwitchedOffAndOnAgainKeepsOneThread() throws Exception {
		WebDisplay display = new WebDisplay();
		display.setCursorBlink(true);
		display.setCursorBlink(false);
		display.setCursorBlink(true);
		assertEquals(1, blinkThreads(1));
		display.setCursorBlink(false);
		assertEquals(0, blinkThreads(0));
	}
}
