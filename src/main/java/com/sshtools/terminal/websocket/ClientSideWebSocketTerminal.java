/*
 * Implements the terminal interface by forwarding setting changes and output to a channel as
 * one-letter command messages, instead of drawing a screen locally. Each setter stores its value,
 * then sends a command byte and a small payload; checked IOExceptions are rethrown as
 * RuntimeExceptions. Bytes from the write methods collect in a buffer and reach the channel only
 * when flush sends them as one DATA message. Input comes from a stream that is taken from the
 * channel on first request and shared until it is closed. Listeners hear of resizes and of close,
 * last-added first.
 */
package com.sshtools.terminal.websocket;

import com.sshtools.terminal.emulation.Terminal;
import com.sshtools.terminal.emulation.TerminalListener;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class ClientSideWebSocketTerminal implements Terminal, WebSocketTerminal {

	/**
	 * Command bytes passed to channel.send; each is a printable ASCII letter, so 'N' goes out as
	 * 78.
	 */
	public final static byte SET_OUTPUT_EOL = (byte) 'N';
	public final static byte SET_LOCAL_ECHO = (byte) 'E';
	public final static byte EOL = (byte) 'L';
	public final static byte TERM = (byte) 'T';
	public static final byte ANSWERBACK = (byte) 'A';
	public static final byte CHARSET = (byte) 'C';
	public static final byte IBM_CHARSET = (byte) 'B';
	public static final byte VMS = (byte) 'V';
	public static final byte CLEAR = (byte) 'R';

	private TerminalWebSocketChannel channel;
	private int rows;
	private int columns;
	private int outputEOL;
	private boolean localEcho;
	private String termType = "xterm";
	private int eol = 0;
	private String answerBack;
	private String charset = "UTF-8";
	private boolean useIBMCharset;
	private boolean vms;
	/**
	 * Holds output until flush; nothing written is sent before flush is called.
	 */
	private ByteArrayOutputStream writeBuffer = new ByteArrayOutputStream();
	/**
	 * The wrapper's close sets this back to null, so the next getTerminalInputStream call acquires
	 * a new stream.
	 */
	private InputStream tin = null;
	private List<TerminalListener> listeners = new LinkedList<TerminalListener>();

	public ClientSideWebSocketTerminal(TerminalWebSocketChannel channel) {
		this.channel = channel;
	}

	@Override
	public void addListener(TerminalListener l) {
		listeners.add(l);
	}

	@Override
	public void removeListener(TerminalListener l) {
		listeners.remove(l);
	}

	@Override
	public void setOutputEOL(int eol) {
		this.outputEOL = eol;
		try {
			// Only the low eight bits of eol are sent, so 256 would arrive as 0.
			channel.send(SET_OUTPUT_EOL, new byte[] { (byte) eol });
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int getOutputEOL() {
		return outputEOL;
	}

	@Override
	public void setLocalEcho(boolean localEcho) {
		this.localEcho = localEcho;
		try {
			channel.send(SET_LOCAL_ECHO, new byte[] { (byte) (localEcho ? 1 : 0) });
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getTerminalType() {
		return termType;
	}

	@Override
	public void write(byte[] data) throws IOException {
		writeBuffer.write(data);
	}

	@Override
	public void write(byte[] data, int off, int len) throws IOException {
		writeBuffer.write(data, off, len);
	}

	@Override
	public void writeString(String string) throws IOException {
		// With a null charset this uses the platform default encoding, while the setters fall back
		// to UTF-8.
		writeBuffer.write(charset == null ? string.getBytes() : string.getBytes(charset));
	}

	@Override
	public void flush() throws IOException {
		// Skipping an empty buffer means no zero-length DATA message is sent.
		if (writeBuffer.size() > 0) {
			channel.send(DATA, writeBuffer.toByteArray());
			// Reset happens only after a successful send, so if send throws, the bytes stay and
			// are sent again with the next flush.
			writeBuffer.reset();
		}
	}

	@Override
	public int getRows() {
		return rows;
	}

	@Override
	public int getColumns() {
		return columns;
	}

	@Override
	public void setInputEOL(int eol) {
		this.eol = eol;
		try {
			channel.send(EOL, new byte[] { (byte) eol });
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void setTerminalType(String term) {
		termType = term;
		try {
			channel.send(TERM, termType.getBytes(charset == null ? "UTF-8" : charset));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void setAnswerBack(String answerBack) {
		this.answerBack = answerBack;
		try {
			// A null answerback goes out as an empty payload, but the field keeps null.
			channel.send(ANSWERBACK, (answerBack == null ? "" : answerBack).getBytes(charset == null ? "UTF-8" : charset));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void setCharsetName(String charset) {
		try {
			// The new name is encoded with the old charset, and the field changes only after the
			// send succeeds, so a failed send leaves the previous charset in use.
			channel.send(CHARSET, (charset == null ? "" : charset).getBytes(this.charset == null ? "UTF-8" : this.charset));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);

		}
		this.charset = charset;
	}

	@Override
	public void setIBMCharset(boolean ibmcharset) {
		this.useIBMCharset = ibmcharset;
		try {
			channel.send(IBM_CHARSET, new byte[] { (byte) (ibmcharset ? 1 : 0) });
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void setScreenSize(int columns, int rows, boolean remote) {
		// Setting the current size again does nothing: it sends no message and calls no listeners.
		if (this.columns != columns || this.rows != rows) {
			this.columns = columns;
			this.rows = rows;
			if (remote) {
				try {
					// The payload is text such as "80,24,true" for 80 columns and 24 rows; the
					// last field is always true because this runs only when remote is true.
					channel.send(SCREEN_SIZE, (columns + "," + rows + "," + remote).getBytes(charset == null ? "UTF-8" : charset));
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			// Listeners are told about both local and remote resizes; counting down calls the
			// last-added listener first.
			for (int i = listeners.size() - 1; i >= 0; i--) {
				listeners.get(i).screenResize(this, columns, rows, remote);
			}
		}
	}

	@Override
	public void setVMS(boolean vms) {
		this.vms = vms;
		try {
			channel.send(VMS, new byte[] { (byte) (vms ? 1 : 0) });
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void setKeyCodes(Properties properties) {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public OutputStream getRecordingStream() {
		return null;
	}

	@Override
	public void stopRecording() throws IOException {
		throw new IOException("Not supported.");
	}

	@Override
	public void clearScreen() {
		try {
			// The payload is empty; this class keeps no screen contents to clear.
			channel.send(CLEAR, new byte[0]);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int getInputEOL() {
		return eol;
	}

	@Override
	public void setRecordPrintableOnly(boolean recordPrintableOnly) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void startRecording(OutputStream out) throws IOException {
		throw new IOException("Not supported.");
	}

	@Override
	public String getAnswerBack() {
		return answerBack;
	}

	@Override
	public String getCharsetName() {
		return charset;
	}

	@Override
	public boolean isUseIBMCharset() {
		return useIBMCharset;
	}

	@Override
	public boolean isVMS() {
		return vms;
	}

	@Override
	public boolean isLocalEcho() {
		return localEcho;
	}

	@Override
	public boolean isANSISupported() {
		return true;
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public InputStream getTerminalInputStream() {
		// The same wrapper is returned until it is closed, so acquire runs once for each open
		// stream.
		if (tin == null) {
			try {
				InputStream chin = channel.acquire();
				tin = new FilterInputStream(chin) {
					@Override
					public void close() throws IOException {
						try {
							super.close();
						}
						finally {
							// Done in finally so tin is cleared even when the underlying close
							// throws.
							tin = null;
						}
					}
				};
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		}
		return tin;
	}

	@Override
	public void close() throws IOException {
		// A local copy is needed because closing the wrapper sets tin to null.
		InputStream in = tin;
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) { }
		}
		// Close errors are ignored above, so listeners always get the closed event, even when no
		// stream was open.
		for (int i = listeners.size() - 1; i >= 0; i--) {
			listeners.get(i).closed(this);
		}
	}

}
