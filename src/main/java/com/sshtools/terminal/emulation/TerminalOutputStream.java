package com.sshtools.terminal.emulation;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Feeds the bytes written to it to an emulation as data received from the remote side.
 */
public class TerminalOutputStream extends OutputStream {

	private TerminalEmulation<?> emulation;
	private int stream;

	/**
	 * Stream is 0 for the remote's output and 1 for its error output; both are shown alike.
	 */
	public TerminalOutputStream(TerminalEmulation<?> emulation, int stream) {
		this.emulation = emulation;
		this.stream = stream;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		emulation.write(b, off, len);
	}
}
