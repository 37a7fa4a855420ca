package com.sshtools.terminal.example;

import com.sshtools.terminal.vt.TerminalProtocolTranport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The example's stand-in for a connection to a remote program: it runs a local command under a
 * pseudo-terminal with script. It cannot pass on a new screen size, so the command keeps the size
 * it started with.
 */
public class ExampleTransport implements TerminalProtocolTranport {

	private Process process;

	public ExampleTransport(String command, String terminalType, int columns, int rows) throws IOException {
		ProcessBuilder pb = new ProcessBuilder("script", "-qfc",
				"stty rows " + rows + " cols " + columns + "; " + command, "/dev/null");
		pb.environment().put("TERM", terminalType);
		process = pb.start();
	}

	@Override
	public boolean isConnected() {
		return process.isAlive();
	}

	@Override
	public InputStream getInputStream() {
		return process.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() {
		return process.getOutputStream();
	}

	@Override
	public InputStream getErrorInputStream() {
		return process.getErrorStream();
	}

	@Override
	public void setScreenSize(int columns, int rows) {
	}

	@Override
	public void disconnect() throws IOException {
		process.destroy();
	}
}
