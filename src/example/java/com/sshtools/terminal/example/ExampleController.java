/*
 * Serves the polling terminal by handing the library controller the request's ExampleSession,
 * which is made and started on the HTTP session's first request; doInit has nothing to set up.
 */
package com.sshtools.terminal.example;

import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ProfileException;
import com.sshtools.terminal.web.AbstractWebTerminalController;
import com.sshtools.terminal.web.AbstractWebTerminalSession;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * The polling terminal, at /term/.
 */
public class ExampleController extends AbstractWebTerminalController {
	private static final long serialVersionUID = 1L;

	@Override
	protected AbstractWebTerminalSession getWebSession(HttpServletRequest request)
			throws IOException, ProfileException, AuthenticationException {
		return ExampleSession.get(request);
	}

	@Override
	protected void doInit() {
	}
}
