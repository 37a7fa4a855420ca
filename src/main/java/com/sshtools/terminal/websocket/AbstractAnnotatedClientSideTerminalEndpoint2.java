/*
 * Buffers outgoing terminal DATA bytes on the client side of a web socket and sends them as
 * delayed, merged frames, while other message codes go straight to the superclass. Writes arrive
 * through send or the flushing output stream. dataBlockOut cuts them into buffer-sized pieces, and
 * dataFrameOut appends each piece to one shared ByteBuffer. Every append cancels the pending flush
 * and schedules a new one, so a burst goes out sendDelay ms after its last write. The buffer
 * exists only after setBufferSize has run, which onOpen does.
 */
package com.sshtools.terminal.websocket;

import com.sshtools.terminal.emulation.Terminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractAnnotatedClientSideTerminalEndpoint2 extends AbstractAnnotatedTerminalEndpoint<Terminal> {

    static Logger log = Logger.getLogger(AbstractAnnotatedClientSideTerminalEndpoint2.class.getName());

    private ScheduledExecutorService dispatcher;
    private OutputStream out;
    private int bufferSize;
    private int sendDelay;
    private int sendWait;
    private ByteBuffer buffer;
    /**
     * Pending flush task, replaced on each append so that a burst normally ends with one send.
     */
    private ScheduledFuture<?> lastTask;
    /**
     * Time of the last successful send, read and written only inside the scheduled task.
     */
    private long lastSend;

    protected AbstractAnnotatedClientSideTerminalEndpoint2() {
	setCloseTerminalOnSocketClose(true);
	bufferSize = 1024;
	sendDelay = 50;
	sendWait = 50;
	// A single thread, so scheduled flushes never run at the same time as each other.
	dispatcher = Executors.newScheduledThreadPool(1);
    }

    public int getBufferSize() {
	return bufferSize;
    }

    public int getSendDelay() {
	return sendDelay;
    }

    public int getSendWait() {
	return sendWait;
    }

    @Override
    public void onClose() throws IOException {
	// Scheduled sends still run; the thread ends after them.
	dispatcher.shutdown();
	super.onClose();
    }

    @Override
    protected final void onOpen() throws Exception {
	setBufferSize(512);
	terminal = new ClientSideWebSocketTerminal(this);
	onOpenTerminal();
    }

    /**
     * Keeps bytes already queued. For example, with 300 bytes queued, a request for 256 logs a
     * warning and resets bufferSize to the old capacity. A request for 600 copies the 300 bytes
     * into a new 600-byte buffer.
     */
    public void setBufferSize(int bufferSize) {
	this.bufferSize = bufferSize;
	if (buffer != null) {
	    synchronized (buffer) {
		if (buffer.position() > bufferSize) {
		    log.warning("Request to set smaller buffer than is already in use.");
		    this.bufferSize = buffer.capacity();
		} else {
		    final ByteBuffer b = ByteBuffer.allocate(bufferSize);
		    b.put(buffer.array(), 0, buffer.position());
		    buffer = b;
		}
	    }
	} else
	    buffer = ByteBuffer.allocate(bufferSize);
    }

    public void setSendDelay(int sendDelay) {
	this.sendDelay = sendDelay;
    }

    public void setSendWait(int sendWait) {
	this.sendWait = sendWait;
    }

    @Override
    public void send(byte code, byte[] data) throws IOException {
	// Only DATA blocks are buffered and delayed; other codes go straight through.
	if (code == WebSocketTerminal.DATA)
	    dataBlockOut(data);
	else
	    super.send(code, data);
    }

    protected abstract void onOpenTerminal() throws Exception;

    @Override
    protected void onInit(final ByteBuffer msg, final byte[] array) throws IOException {
	// The first part is the term type, the next is width and the last
	// is height
	String spec = new String(array, 1, msg.limit() - 1);
	String[] arr = spec.split(",");
	String term = arr[0];
	int width = Integer.parseInt(arr[1]);
	int height = Integer.parseInt(arr[2]);

	// Resize now, unless the init had an error (an exception will be
	// shown to the user)
	if (error != null)
	    error.printStackTrace(new PrintStream(new CRLFOutputStream(getOutputStream()), true));
	else {
	    terminal.setTerminalType(term);
	    terminal.setScreenSize(width, height, false);
	    onInitTerminal(term, width, height);
	}
    }

    protected void dataBlockOut(byte[] buf) throws IOException {
	dataBlockOut(buf, 0, buf.length);
    }

    protected void dataBlockOut(byte[] buf, int off, int len) throws IOException {
	try {
	    int rem = len, sz;
	    while (rem > 0) {
		// Between flushes the limit equals the capacity. With a 512-byte buffer, 1200 bytes go out
		// as pieces of 512, 512 and 176.
		sz = Math.min(buffer.limit(), rem);
		final byte[] b = new byte[sz];
		System.arraycopy(buf, off + (len - rem), b, 0, sz);
		dataFrameOut(b, 0, sz);
		rem -= sz;
	    }
	} catch (Throwable t) {
	    log.log(Level.SEVERE, "Failed to send packet.", t);
	    throw new IOException("Failed to send packet.", t);
	}
    }

    protected void dataFrameOut(byte[] buf, int off, int len) {

	System.err.println("DFO " + len + " / " + buffer.remaining());
	// When the piece will not fit, the call blocks on writeSem. The scheduled task releases it
	// after clearing the buffer if threads are queued.
	if (len > buffer.remaining()) {
	    try {
		writeSem.acquire(2);
	    } catch (InterruptedException e) {
		throw new RuntimeException(e);
	    } finally {
		writeSem.release();
	    }
	}

	// Cancels without interrupting, so a flush already running finishes. A pending one is dropped,
	// and its bytes go out with the next flush.
	if (lastTask != null && !lastTask.isDone()) {
	    lastTask.cancel(false);
	}

	try {
	    System.err.println("PUT " + len + " / " + buffer.remaining());
	    synchronized (buffer) {
		buffer.put(buf, off, len);
	    }
	} catch (BufferOverflowException boe) {
	    throw new IllegalArgumentException("Buffer overflow when writing " + len + " bytes in a buffer of "
		    + buffer.limit() + " (cap " + buffer.capacity() + ") at offset " + off + " with "
		    + buffer.remaining());
	}

	lastTask = dispatcher.schedule(new Runnable() {
	    private ByteBuffer sendBuffer;

	    @Override
	    public void run() {
		// One extra byte for the leading DATA code, so a full buffer plus its code always fits.
		int need = bufferSize + 1;
		// Reuses the task's send buffer unless bufferSize has grown past it.
		if (sendBuffer == null || sendBuffer.limit() < need) {
		    sendBuffer = ByteBuffer.allocate(need);
		} else
		    sendBuffer.clear();
		long now = System.currentTimeMillis();
		if (now < lastSend + sendWait) {
		    // We recently just sent a block
		    try {
			// For example, with lastSend at 1000, sendWait at 50 and now at 1030, this sleeps 20
			// ms.
			Thread.sleep((lastSend + sendWait) - now);
		    } catch (InterruptedException e) {
		    }
		}
		// Flip, copy and clear happen under the buffer's lock, so no append lands between the copy
		// and the clear and gets lost.
		synchronized (buffer) {
		    buffer.flip();
		    sendBuffer.put(WebSocketTerminal.DATA);
		    sendBuffer.put(buffer);
		    sendBuffer.flip();
		    buffer.clear();
		    System.err.println("BUF CLEAR " + buffer.capacity() + "  " + buffer.remaining() + " " + buffer.limit()
			    + " " + Thread.currentThread().getName());
		}
		if (writeSem.hasQueuedThreads())
		    writeSem.release();
		try {
		    // Calls the ByteBuffer overload, not the byte-array send above, so the frame is not
		    // buffered again.
		    send(sendBuffer);
		    lastSend = System.currentTimeMillis();
		} catch (IOException e) {
		    log.log(Level.SEVERE, "Failed to send packet.", e);
		}
	    }
	}, sendDelay, TimeUnit.MILLISECONDS);
    }

    public OutputStream getOutputStream() {
	if (out == null) {
	    // Bytes written here stay in memory until flush. flush then passes them through send as
	    // one DATA block, and so through the delayed buffering.
	    out = new ByteArrayOutputStream() {
		@Override
		public void flush() throws IOException {
		    send(WebSocketTerminal.DATA, toByteArray());
		    reset();
		}
	    };
	}
	return out;
    }

    /**
     * Incoming commands are ignored.
     */
    @Override
    protected void onCommand(final ByteBuffer msg) {
    }

    protected abstract void onInitTerminal(String term, int width, int height) throws IOException;
}
