package com.sshtools.terminal.example;

import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ProfileException;
import com.sshtools.terminal.emulation.TerminalEmulation;
import com.sshtools.terminal.web.AbstractWebTerminalSession;
import com.sshtools.terminal.web.WebDisplay;
import com.sshtools.terminal.web.WebVirtualTerminal;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * One terminal per HTTP session, running the example's command as soon as it starts.
 */
public class ExampleSession extends AbstractWebTerminalSession {

	private String command;

	public ExampleSession(String command) throws IOException, ProfileException, AuthenticationException {
		this.command = command;
		setAttribute("command", command);
	}

	/**
	 * The terminal of the request's HTTP session, started on first use with the parameters of
	 * the request that opened it.
	 */
	public static ExampleSession get(HttpServletRequest request)
			throws IOException, ProfileException, AuthenticationException {
		HttpSession http = request.getSession();
		synchronized (http) {
			ExampleSession session = (ExampleSession) http.getAttribute(ExampleSession.class.getName());
			if (session == null) {
				session = new ExampleSession(ExampleServer.getCommand());
				session.start();
				Map<String, String> params = ((WebDisplay) session.getVirtualTerminal().getDisplay())
						.getRequestParameters();
				for (Map.Entry<String, String[]> en : request.getParameterMap().entrySet()) {
					params.put(en.getKey(), en.getValue()[0]);
				}
				http.setAttribute(ExampleSession.class.getName(), session);
			}
			return session;
		}
	}

	@Override
	protected void connect(WebVirtualTerminal terminal) throws IOException {
		connect(terminal, command);
	}

	/**
	 * Connects the terminal to a new run of the command, at the terminal's size.
	 */
	static void connect(WebVirtualTerminal terminal, String command) throws IOException {
		TerminalEmulation emulation = terminal.getEmulation();
		terminal.connect(new ExampleTransport(command, emulation.getTerminalType(), emulation.getColumns(),
				emulation.getRows()));
	}
}
