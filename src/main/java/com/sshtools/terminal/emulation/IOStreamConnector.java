package com.sshtools.terminal.emulation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Copies an input stream to an output stream on a daemon thread of its own.
 */
public class IOStreamConnector {

	private List<IOStreamConnectorListener> listeners = new CopyOnWriteArrayList<IOStreamConnectorListener>();
	private volatile boolean closed;
	private Thread thread;

	/**
	 * Starts copying, flushing after each chunk. At the end of input, or on an I/O error, the
	 * listeners are told once that the connector closed.
	 */
	public void connect(final InputStream in, final OutputStream out) {
		thread = new Thread("IOStreamConnector") {
			@Override
			public void run() {
				byte[] buf = new byte[4096];
				try {
					int r;
					while (!closed && (r = in.read(buf)) != -1) {
						out.write(buf, 0, r);
						out.flush();
						for (IOStreamConnectorListener l : listeners) {
							l.dataTransfered(buf, r);
						}
					}
				} catch (IOException ioe) {
				}
				if (!closed) {
					closed = true;
					for (IOStreamConnectorListener l : listeners) {
						l.connectorClosed(IOStreamConnector.this);
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Stops copying without telling the listeners. A thread blocked in a read that ignores
	 * interrupts ends when its stream does.
	 */
	public void close() {
		closed = true;
		if (thread != null && thread != Thread.currentThread()) {
			thread.interrupt();
		}
	}

	public void addListener(IOStreamConnectorListener listener) {
		listeners.add(listener);
	}

	public void removeListener(IOStreamConnectorListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Told of each chunk copied and of the end of the copying.
	 */
	public interface IOStreamConnectorListener {

		void dataTransfered(byte[] data, int len);

		void connectorClosed(IOStreamConnector connector);
	}
}
