package com.sshtools.terminal.websocket;

import com.sshtools.terminal.emulation.DynamicBuffer;
import com.sshtools.terminal.emulation.LeakyBucket;
import com.sshtools.terminal.emulation.Terminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractAnnotatedClientSideTerminalEndpoint extends AbstractAnnotatedTerminalEndpoint<Terminal>  {

	static Logger log = Logger.getLogger(AbstractAnnotatedClientSideTerminalEndpoint.class.getName());

	private DynamicBuffer writeBuffer;
	private int sendDelay;
	private OutputStream out;
	private ByteBuffer sendBuffer;

	protected AbstractAnnotatedClientSideTerminalEndpoint() {
		setCloseTerminalOnSocketClose(true);
		sendDelay = 50;
		writeBuffer = new DynamicBuffer();
	}

	public int getSendDelay() {
		return sendDelay;
	}

	@Override
	public void onClose() throws IOException {
		super.onClose();
		// Closing the buffer ends the consumer loop.
		writeBuffer.close();
	}

	@Override
	protected final void onOpen() throws Exception {

		writeBuffer.setBufferSize(128);
		writeBuffer.setMaxBuffer(256);

		/* Start a new thread to perform consumption from the write buffer
		 * one at a time
		 */

		new Thread("Consumer-" + hashCode()) {

			// The rate is fixed when the thread is created, so setSendDelay only takes effect
			// before onOpen. At the default of 50 ms this allows 20 sends a second.
			LeakyBucket bucket = new LeakyBucket(1000.0F / sendDelay);

			@Override
			public void run() {
				try {
					while (writeBuffer.isOpen()) {
						bucket.consume();
						consumeBuffer();
					}
				} catch (Exception e) {
					log.log(Level.SEVERE, "Consume thread failed.", e);
				}
			}
		}.start();
		terminal = new ClientSideWebSocketTerminal(this);
		onOpenTerminal();
	}

	
	public DynamicBuffer getBuffer() {
		return writeBuffer;
	}

	public void setSendDelay(int sendDelay) { 
		this.sendDelay = sendDelay;
	}

	@Override
	public void send(byte code, byte[] data) throws IOException {
		switch(code) {
		// Data blocks go through the rate-limited write buffer instead of being sent directly.
		case WebSocketTerminal.DATA:
			try {
				dataBlockOut(data);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			break;
		default:
			super.send(code, data);
		}
	}

	protected abstract void onOpenTerminal() throws Exception;

	@Override
	protected void onInit(ByteBuffer msg, byte[] array) throws IOException {
		
		// Get the initialisation information
		String spec = new String(array, 1, msg.limit() - 1);
		// The spec has the form type,width,height, such as xterm,80,24, and starts after the code
		// byte.
		String[] arr = spec.split(",");
		String term = arr[0];
		int width = Integer.parseInt(arr[1]);
		int height = Integer.parseInt(arr[2]);

		if (error != null) {
			error.printStackTrace(new PrintStream(new CRLFOutputStream(getOutputStream()), true));
		} else {
			terminal.setTerminalType(term);
			terminal.setScreenSize(width, height, false);
			onInitTerminal(term, width, height);
		}
	}
	
	protected void dataBlockOut(byte[] buf) throws IOException, InterruptedException {
		dataBlockOut(buf, 0, buf.length);
	}

	protected void dataBlockOut(byte[] buf, int off, int len) throws IOException, InterruptedException {

		/* Writes to the terminal are written to the consume thread via this buffer. If the
		 * buffer is full (i.e. the consumer cannot keep up with output), then this method
		 * will block.
		 */
		writeBuffer.getOutputStream().write(buf, off, len);
		writeBuffer.getOutputStream().flush();
	}

	protected boolean consumeBuffer() throws IOException {
		/* Get the number of bytes available. If 0, we still send something, 
		 * 1 byte. This means the _rate_ of bytes is consistent, and there is
		 * less chance of intermittent behaviour.
		 */
		int available = writeBuffer.getInputStream().available();
		if (available < 1)
			available = 1;
		
		// One extra byte holds the DATA code ahead of the data, so 10 available bytes give an
		// 11-byte message.
		int need = available + 1;	

		/* Manipulate the current internal buffer, or if it is not the correct
		 * size or doesn't yet exist, create a new one.
		 */

		if (sendBuffer != null && sendBuffer.limit() >= need) {
			// The buffer is reused while its limit can hold the block; clear() restores the full
			// capacity before the new block is written.
			sendBuffer.clear();
		} else {
			sendBuffer = ByteBuffer.allocate(need);
		}

		sendBuffer.put(WebSocketTerminal.DATA);
		int r = available;
		while(r > 0) {
			// Reads start at index 1, after the DATA byte, and loop because a single read may
			// return fewer bytes than asked.
			r -= writeBuffer.getInputStream().read(sendBuffer.array(), available - r + 1, r);
		}
		// Position and flip set the limit to need, so a larger reused buffer sends only this
		// block.
		sendBuffer.position(need);
		sendBuffer.flip();
		send(sendBuffer);		

		return true;
	}


	@Override
	protected void onCommand(ByteBuffer msg) {
	}

	protected abstract void onInitTerminal(String term, int width, int height) throws IOException;

	public OutputStream getOutputStream() {
		if (out == null) {
			out = new ByteArrayOutputStream() {

				@Override
				public void flush() throws IOException {
					// Each flush sends everything written since the last flush as one data block.
					AbstractAnnotatedClientSideTerminalEndpoint.this.send(WebSocketTerminal.DATA, toByteArray());
					reset();
				}
			};
		}
		return out;
	}

}
