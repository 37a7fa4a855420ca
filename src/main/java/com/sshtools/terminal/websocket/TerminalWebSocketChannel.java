package com.sshtools.terminal.websocket;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provides the ability to send a byte array that starts with the command
 * type, and provides an {@link InputStream}.
 */
public interface TerminalWebSocketChannel {

	/**
	 * Sends one message made of the command byte and buf, which may be empty.
	 */
	public abstract void send(byte command, byte[] buf) throws IOException;

	public abstract InputStream acquire() throws IOException;

}
