/*
 * Tests DynamicBuffer's blocking between its output and input streams. A writer that goes past the
 * maximum must stall until a reader drains the buffer, and close must wake a blocked reader with
 * an IOException. Each test runs the blocking side on a pool thread through CompletableFuture. It
 * sleeps briefly so that side is surely parked before the main thread asserts and acts.
 */
package com.sshtools.terminal.emulation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class DynamicBufferTest {

	private DynamicBuffer buffer = new DynamicBuffer();

	@Test
	void aWriterPastTheMaximumWaitsUntilAReaderDrainsIt() throws Exception {
		// Starts at 4 bytes and may grow to 8, so the 20-byte write below cannot finish until a
		// reader takes at least 12.
		buffer.setBufferSize(4);
		buffer.setMaxBuffer(8);
		final byte[] data = new byte[20];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		CompletableFuture<Void> writer = CompletableFuture.runAsync(() -> {
			try {
				buffer.getOutputStream().write(data);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
		Thread.sleep(300);
		assertTrue(!writer.isDone());
		// Exactly 8 bytes are held, the maximum, while the writer waits for the rest.
		assertEquals(8, buffer.getInputStream().available());
		byte[] read = new byte[20];
		int n = 0;
		// A read may return fewer bytes than asked, so the loop keeps going until all 20 have
		// arrived.
		while (n < read.length) {
			n += buffer.getInputStream().read(read, n, read.length - n);
		}
		writer.get(5, TimeUnit.SECONDS);
		assertArrayEquals(data, read);
	}

	@Test
	void closeEndsABlockedReadWithAnIOException() throws Exception {
		CompletableFuture<Integer> reader = CompletableFuture.supplyAsync(() -> {
			try {
				return buffer.getInputStream().read();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
		Thread.sleep(200);
		assertTrue(!reader.isDone());
		buffer.close();
		ExecutionException e = assertThrows(ExecutionException.class, () -> reader.get(5, TimeUnit.SECONDS));
		// The IllegalStateException thrown in the lambda is the ExecutionException's cause, and it
		// wraps the IOException.
		assertTrue(e.getCause().getCause() instanceof IOException);
		assertTrue(!buffer.isOpen());
	}
}
