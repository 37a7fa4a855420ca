/*
 * Base WebSocket endpoint where each binary message starts with a one-byte packet code followed by
 * its payload. frameReceived handles DATA, INIT and SCREEN_SIZE itself and passes every other code
 * to the subclass's onCommand. DATA payloads go either into the pipe handed out by acquire or,
 * when none is held, to onDataIn. Outgoing packets are framed by send(code, data) and written
 * under sendLock. CRLFOutputStream turns bare CR, bare LF and CRLF into CRLF for text written into
 * the terminal.
 */
package com.sshtools.terminal.websocket;

import com.sshtools.terminal.emulation.Terminal;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;

/**
 * Base web socket endpoint that exchanges single byte coded packets with the
 * Javascript clients.
 */
public abstract class AbstractAnnotatedTerminalEndpoint<T extends Terminal>
		implements TerminalWebSocketChannel {

	static Logger log = Logger.getLogger(AbstractAnnotatedTerminalEndpoint.class
			.getName());

	/**
	 * Not assigned here; subclasses read it, for example in onInit.
	 */
	protected Throwable error;
	/**
	 * Serialises writes to the session's basic remote so packets from different threads do not
	 * interleave.
	 */
	protected Object sendLock = new Object();
	protected Session session;
	protected T terminal;
	protected Semaphore writeSem = new Semaphore(1, true);

	/**
	 * Non-null only while a stream from acquire is open; dataIn reads it once into a local so a
	 * concurrent release cannot null it mid-write.
	 */
	private PipedOutputStream pipeOut;
	private boolean closeTerminalOnSocketClose;

	/**
	 * Flushing after each write makes the bytes available to the reader of the acquired stream at
	 * once.
	 */
	protected final void dataIn(byte[] array, int off, int len)
			throws IOException {
		PipedOutputStream po = pipeOut;
		if (po != null) {
			po.write(array, off, len);
			po.flush();
		} else
			onDataIn(array, off, len);

	}

	protected abstract void onDataIn(byte[] array, int off, int len)
			throws IOException;

	/**
	 * Only one stream may be held at a time; closing it clears pipeOut so acquire can be called
	 * again and DATA falls back to onDataIn.
	 */
	@Override
	public InputStream acquire() throws IOException {
		if (pipeOut != null)
			throw new IllegalStateException("Already acquired.");
		pipeOut = new PipedOutputStream();
		return new PipedInputStream(pipeOut) {
			@Override
			public void close() throws IOException {
				if (pipeOut == null)
					throw new IOException("Already released.");
				try {
					super.close();
				} finally {
					pipeOut = null;
				}
			}

		};
	}

	public boolean isCloseTerminalOnSocketClose() {
		return closeTerminalOnSocketClose;
	}

	public void setCloseTerminalOnSocketClose(
			boolean closeTerminalOnSocketClose) {
		this.closeTerminalOnSocketClose = closeTerminalOnSocketClose;
	}

	/**
	 * The terminal is closed only when closeTerminalOnSocketClose has been set.
	 */
	@OnClose
	public void onClose() throws IOException {
		if (closeTerminalOnSocketClose) {
			terminal.close();
		}
	}

	/**
	 * Any exception, such as a short or non-numeric payload, is logged and the packet dropped
	 * rather than passed to the container.
	 */
	@OnMessage
	public void frameReceived(ByteBuffer msg) {
		try {
			byte[] array = msg.array();
			if (array[0] == WebSocketTerminal.DATA) {
				dataIn(array, 1, msg.limit() - 1);
			} else if (array[0] == WebSocketTerminal.INIT) {
				// The parameters are sent before onInit, so the client has them before the first
				// screen arrives.
				send(WebSocketTerminal.INIT, encodeParametersAsJSON(getUserRequestParameters()));
				onInit(msg, array);
			} else if (array[0] == WebSocketTerminal.SCREEN_SIZE) {
				// The payload is "width,height", e.g. "80,24".
				String spec = new String(array, 1, msg.limit() - 1);
				String[] arr = spec.split(",");
				int width = Integer.parseInt(arr[0]);
				int height = Integer.parseInt(arr[1]);
				terminal.setScreenSize(width, height, false);
				changeTerminalDimensions(width, height);
			} else
				onCommand(msg);

		} catch (Exception e) {
			log.log(Level.SEVERE, "Failed to process incoming packet.", e);
		}
	}

	protected String escapeJSON(String v) {
		// A null value is sent as an empty string, and control characters as unicode escapes.
		v = v == null ? "" : v.replace("\\", "\\\\").replace("\"", "\\\"");
		for (char c = 0; c < 32; c++)
			v = v.replace(String.valueOf(c), String.format("\\u%04x", (int) c));
		return v;
	}

	/**
	 * Entries are joined with ", " only once something follows the opening "{ ", so two entries
	 * give { "a" : "1", "b" : "2"} with a trailing space.
	 */
	protected byte[] encodeParametersAsJSON(
			Map<String, String> userRequestParameters)
			throws UnsupportedEncodingException {
		StringBuilder bui = new StringBuilder();
		bui.append("{ ");
		for (Map.Entry<String, String> en : userRequestParameters.entrySet()) {
			if (bui.length() > 2)
				bui.append(", ");
			bui.append("\"");
			bui.append(escapeJSON(en.getKey()));
			bui.append("\" : \"");
			bui.append(escapeJSON(en.getValue()));
			bui.append("\"");
		}
		bui.append("} ");
		return bui.toString().getBytes(
				terminal.getCharsetName() == null ? "UTF-8" : terminal
						.getCharsetName());
	}

	protected Map<String, String> getUserRequestParameters() {
		return Collections.emptyMap();
	}

	/**
	 * A failing onOpen is only logged, leaving the session open with whatever fields were set.
	 */
	@OnOpen
	public final void open(Session session) {
		this.session = session;
		try {
			onOpen();
		} catch (Exception e) {
			log.log(Level.SEVERE, "Failed to connect to server.", e);
		}
	}

	/**
	 * The buffer is exactly one code byte plus the data; flip resets the position to 0 so the
	 * whole packet is sent.
	 */
	@Override
	public void send(byte code, byte[] data) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(data.length + 1);
		b.put(code);
		b.put(data);
		b.flip();
		send(b);
	}

	protected abstract void changeTerminalDimensions(int width, int height)
			throws IOException;

	protected abstract void onCommand(ByteBuffer msg) throws IOException;

	protected abstract void onInit(ByteBuffer msg, byte[] array)
			throws IOException;

	protected abstract void onOpen() throws Exception;

	protected void send(ByteBuffer byteBuffer) throws IOException {
		synchronized (sendLock) {
			session.getBasicRemote().sendBinary(byteBuffer);
		}
	}

	/**
	 * lastb persists between calls, so a CR and LF split over two writes still produce a single
	 * line break.
	 */
	static class CRLFOutputStream extends FilterOutputStream {

		private static final byte[] newline = { '\r', '\n' };
		protected boolean atBOL = true;
		protected int lastb = -1;

		public CRLFOutputStream(OutputStream os) {
			super(os);
		}

		@Override
		public void write(byte[] b) throws IOException {
			write(b, 0, b.length);
		}

		/**
		 * len is turned into the end index; for "a\r\nb" it writes "a", a CRLF at the CR, skips
		 * the LF since the CR came just before, then writes "b".
		 */
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			int start = off;
			len += off;
			for (int i = start; i < len; i++) {
				if (b[i] == '\r') {
					out.write(b, start, i - start);
					writeln();
					start = i + 1;
				} else if (b[i] == '\n') {
					if (lastb != '\r') {
						out.write(b, start, i - start);
						writeln();
					}
					start = i + 1;
				}
				lastb = b[i];
			}
			if ((len - start) > 0) {
				out.write(b, start, len - start);
				atBOL = false;
			}
		}

		/**
		 * A CR writes CRLF at once and a directly following LF is then dropped.
		 */
		@Override
		public void write(int b) throws IOException {
			if (b == '\r')
				writeln();
			else if (b == '\n') {
				if (lastb != '\r')
					writeln();
			} else {
				out.write(b);
				atBOL = false;
			}
			lastb = b;
		}

		public void writeln() throws IOException {
			out.write(newline);
			atBOL = true;
		}
	}
}
