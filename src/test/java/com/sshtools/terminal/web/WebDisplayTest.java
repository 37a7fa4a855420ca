package com.sshtools.terminal.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The display's own thread.
 */
class WebDisplayTest {

	private static long blinkThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("CursorBlink")).count();
	}

	@Test
	void blinkSwitchedOffAndOnAgainKeepsOneThread() throws Exception {
		WebDisplay display = new WebDisplay();
		display.setCursorBlink(true);
		display.setCursorBlink(false);
		display.setCursorBlink(true);
		Thread.sleep(1200);
		assertEquals(1, blinkThreads());
		display.setCursorBlink(false);
		Thread.sleep(1000);
		assertEquals(0, blinkThreads());
	}
}
