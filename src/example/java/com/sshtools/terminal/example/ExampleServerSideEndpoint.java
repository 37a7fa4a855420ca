/*
 * Gives each websocket at /ws a new virtual terminal connected to its own run of the command,
 * copies the socket's query parameters into the display, and disconnects the terminal when the
 * socket closes.
 */
package com.sshtools.terminal.example;

import com.sshtools.terminal.emulation.TerminalEmulation;
import com.sshtools.terminal.web.WebDisplay;
import com.sshtools.terminal.web.WebVirtualTerminal;
import com.sshtools.terminal.websocket.AbstractAnnotatedServerSideTerminalEndpoint;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

/**
 * The terminal emulated on the server, at /ws, each socket with its own run of the command.
 */
@ServerEndpoint("/ws")
public class ExampleServerSideEndpoint extends AbstractAnnotatedServerSideTerminalEndpoint {

	/**
	 * Set in getWebTerminal and read in onClose; each endpoint instance holds the terminal of the
	 * socket it serves.
	 */
	private WebVirtualTerminal vt;

	@Override
	protected TerminalEmulation<WebDisplay> getWebTerminal(Session session) throws IOException {
		vt = new WebVirtualTerminal();
		ExampleSession.connect(vt, ExampleServer.getCommand());
		Map<String, String> params = ((WebDisplay) vt.getDisplay()).getRequestParameters();
		for (Map.Entry<String, List<String>> en : session.getRequestParameterMap().entrySet()) {
			// Only the first value of each query parameter is kept.
			params.put(en.getKey(), en.getValue().get(0));
		}
		return vt.getEmulation();
	}

	@Override
	public void onClose() throws IOException {
		super.onClose();
		vt.disconnect(true, null);
	}

	@Override
	protected void onOpenTerminal() {
	}

	@Override
	protected void onInitTerminal(int width, int height) {
	}
}
