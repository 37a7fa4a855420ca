/*
 * Gives the basic form terminal the display of the terminal in the request's HTTP session, which
 * ExampleSession creates and starts on first use.
 */
package com.sshtools.terminal.example;

import com.sshtools.terminal.web.AbstractBasicWebTerminalServlet;
import com.sshtools.terminal.web.WebDisplay;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * The HTML form terminal, at /basic/.
 */
public class ExampleBasicServlet extends AbstractBasicWebTerminalServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected WebDisplay getWebSession(HttpServletRequest req) throws IOException {
		// An IOException passes through as it is; any other exception is wrapped in one, because
		// the method may throw only IOException.
		try {
			return (WebDisplay) ExampleSession.get(req).getVirtualTerminal().getDisplay();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
