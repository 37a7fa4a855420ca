package com.sshtools.terminal.example;

import com.sshtools.terminal.emulation.IOStreamConnector;
import com.sshtools.terminal.emulation.Terminal;
import com.sshtools.terminal.emulation.TerminalListener;
import com.sshtools.terminal.websocket.AbstractAnnotatedClientSideTerminalEndpoint;

import java.io.IOException;
import java.io.OutputStream;

import javax.websocket.server.ServerEndpoint;

/**
 * The terminal emulated in the browser, at /wsc: the command's output goes to the socket, and
 * what the browser sends goes to the command, which ends when the terminal closes.
 */
@ServerEndpoint("/wsc")
public class ExampleClientSideEndpoint extends AbstractAnnotatedClientSideTerminalEndpoint {

	@Override
	protected void onOpenTerminal() {
	}

	/**
	 * Data that arrives before the command starts has nowhere to go.
	 */
	@Override
	protected void onDataIn(byte[] array, int off, int len) {
	}

	/**
	 * The example's command keeps the size it started with.
	 */
	@Override
	protected void changeTerminalDimensions(int width, int height) {
	}

	@Override
	protected void onInitTerminal(String term, int width, int height) throws IOException {
		final ExampleTransport transport = new ExampleTransport(ExampleServer.getCommand(), term, width, height);
		new IOStreamConnector().connect(transport.getInputStream(), new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				terminal.write(b, off, len);
			}

			@Override
			public void flush() throws IOException {
				terminal.flush();
			}
		});
		new IOStreamConnector().connect(terminal.getTerminalInputStream(), transport.getOutputStream());
		terminal.addListener(new TerminalListener() {
			@Override
			public void closed(Terminal terminal) {
				try {
					transport.disconnect();
				} catch (IOException e) {
				}
			}

			@Override
			public void screenResize(Terminal terminal, int columns, int rows, boolean remote) {
			}

			@Override
			public void windowTitleChanged(Terminal terminal, String title) {
			}
		});
	}
}
