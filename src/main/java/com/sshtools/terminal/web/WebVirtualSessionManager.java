package com.sshtools.terminal.web;

import com.sshtools.virtualsession.VirtualSession;
import com.sshtools.virtualsession.VirtualSessionManager;
import com.sshtools.virtualsession.VirtualSessionManagerListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The session manager of one web terminal session, which shows its only terminal.
 */
public class WebVirtualSessionManager implements VirtualSessionManager {

	private AbstractWebTerminalSession session;
	private List<VirtualSessionManagerListener> listeners = new ArrayList<VirtualSessionManagerListener>();

	public WebVirtualSessionManager(AbstractWebTerminalSession session) {
		this.session = session;
	}

	@Override
	public VirtualSession getSelectedVirtualSession() {
		return session.getVirtualTerminal();
	}

	@Override
	public void addVirtualSessionManagerListener(VirtualSessionManagerListener listener) {
		listeners.add(listener);
	}

	/**
	 * The page markup of the terminal area, which t.js fills with the screen.
	 */
	public String render() {
		return "<div id=\"term\" class=\"terminal\" tabindex=\"0\"></div>\n";
	}
}
