/*
 * Checks that IOStreamConnector copies an input stream to an output stream on its own thread. It
 * reports each chunk to its listeners and reports its close exactly once, even when a listener
 * closes the connector again from inside the close callback. The shared counters and latch are
 * filled by the listener that connector installs. Each test waits on the latch and then sleeps a
 * little so a late second close would still be counted.
 */
package com.sshtools.terminal.emulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class IOStreamConnectorTest {

	/**
	 * Counts connectorClosed calls, which must stay at 1.
	 */
	private final AtomicInteger closes = new AtomicInteger();
	private final AtomicInteger transferred = new AtomicInteger();
	/**
	 * Released on the first close, so the tests can wait for the copy to end.
	 */
	private final CountDownLatch closed = new CountDownLatch(1);

	/**
	 * When closeFromListener is true, the listener calls close on the connector that is reporting
	 * its own close.
	 */
	private IOStreamConnector connector(boolean closeFromListener) {
		final IOStreamConnector connector = new IOStreamConnector();
		connector.addListener(new IOStreamConnector.IOStreamConnectorListener() {
			public void dataTransfered(byte[] data, int len) {
				transferred.addAndGet(len);
			}

			public void connectorClosed(IOStreamConnector c) {
				closes.incrementAndGet();
				if (closeFromListener) {
					c.close();
				}
				closed.countDown();
			}
		});
		return connector;
	}

	@Test
	void copiesToTheEndOfInputAndReportsOneClose() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		connector(false).connect(new ByteArrayInputStream(new byte[10000]), out);
		assertTrue(closed.await(5, TimeUnit.SECONDS));
		// Leaves time for a duplicate close or a late write to show up before counting.
		Thread.sleep(100);
		assertEquals(10000, out.size());
		assertEquals(10000, transferred.get());
		assertEquals(1, closes.get());
	}

	@Test
	void closingFromItsOwnListenerNeitherHangsNorRecurses() throws Exception {
		connector(true).connect(new ByteArrayInputStream("abc".getBytes()), new ByteArrayOutputStream());
		assertTrue(closed.await(5, TimeUnit.SECONDS));
		Thread.sleep(100);
		// A second close from inside the listener must not fire connectorClosed again.
		assertEquals(1, closes.get());
	}
}
