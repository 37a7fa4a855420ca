package com.sshtools.terminal.vt;

import com.sshtools.profile.ProfileTransport;
import com.sshtools.terminal.emulation.Terminal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The streams of a remote program that a terminal shows. The library's caller implements it.
 */
public interface TerminalProtocolTranport extends ProfileTransport<Terminal> {

	InputStream getInputStream();

	OutputStream getOutputStream();

	/**
	 * The remote's error output, or null when it has none.
	 */
	InputStream getErrorInputStream();

	/**
	 * Tells the remote program the new screen size in columns and rows.
	 */
	void setScreenSize(int columns, int rows);

	void disconnect() throws IOException;
}
