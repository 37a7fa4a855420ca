/*
 * One lock, the DynamicBuffer object, guards the array, start offset and unread count that both
 * streams share; each side waits on it and wakes the other after moving data. Unread bytes lie in
 * buf from start for count bytes, and the array is compacted or grown only when a write would pass
 * its end. Closing ends both sides at once: reads throw even while unread bytes remain.
 */
package com.sshtools.terminal.emulation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * An in-memory pipe that grows as it is written. Reads block until there is data; writes wait
 * while the buffer holds its maximum unread.
 */
public class DynamicBuffer {

	private byte[] buf = new byte[1024];
	private int start;
	private int count;
	private int maxBuffer = Integer.MAX_VALUE;
	private boolean open = true;
	private InputStream in = new BufferInputStream();
	private OutputStream out = new BufferOutputStream();

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	/**
	 * The initial size of the buffer.
	 */
	public synchronized void setBufferSize(int bufferSize) {
		// Never shrinks below the unread bytes, so none are lost; the unread data also moves to
		// the front of the new array.
		resize(Math.max(bufferSize, count));
	}

	/**
	 * The most bytes the buffer holds unread before writers wait.
	 */
	public synchronized void setMaxBuffer(int maxBuffer) {
		this.maxBuffer = maxBuffer;
	}

	public synchronized boolean isOpen() {
		return open;
	}

	/**
	 * Closes both ends: blocked and later reads and writes throw an IOException.
	 */
	public synchronized void close() {
		open = false;
		notifyAll();
	}

	private void resize(int size) {
		byte[] b = new byte[size];
		System.arraycopy(buf, start, b, 0, count);
		buf = b;
		start = 0;
	}

	private void pause() throws IOException {
		try {
			wait();
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
	}

	private void checkOpen() throws IOException {
		if (!open) {
			throw new IOException("Buffer closed.");
		}
	}

	class BufferInputStream extends InputStream {

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			read(b, 0, 1);
			return b[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			synchronized (DynamicBuffer.this) {
				if (len == 0) {
					return 0;
				}
				// Waits while nothing is unread; a close wakes the wait and checkOpen then throws.
				while (open && count == 0) {
					pause();
				}
				checkOpen();
				int n = Math.min(len, count);
				System.arraycopy(buf, start, b, off, n);
				start += n;
				count -= n;
				// Wakes writers waiting for room under maxBuffer.
				DynamicBuffer.this.notifyAll();
				return n;
			}
		}

		@Override
		public int available() throws IOException {
			synchronized (DynamicBuffer.this) {
				return count;
			}
		}
	}

	class BufferOutputStream extends OutputStream {

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			synchronized (DynamicBuffer.this) {
				while (len > 0) {
					while (open && count >= maxBuffer) {
						pause();
					}
					checkOpen();
					// Writes in pieces no larger than the free room; e.g. maxBuffer 10 with 8
					// unread takes 2 bytes, then waits for a reader.
					int n = Math.min(len, maxBuffer - count);
					if (start + count + n > buf.length) {
						// Grows, to at least double, only when the unread and new bytes together
						// exceed the array; otherwise it keeps the size and just moves the data to
						// the front. E.g. array 1024, start 1000, count 20, n 10: 30 bytes fit, so
						// it compacts.
						resize(count + n > buf.length ? Math.max(buf.length * 2, count + n) : buf.length);
					}
					System.arraycopy(b, off, buf, start + count, n);
					count += n;
					off += n;
					len -= n;
					DynamicBuffer.this.notifyAll();
				}
			}
		}
	}
}
