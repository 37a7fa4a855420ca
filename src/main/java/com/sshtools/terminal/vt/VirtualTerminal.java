package com.sshtools.terminal.vt;

import com.sshtools.terminal.emulation.Terminal;
import com.sshtools.virtualsession.VirtualSession;

/**
 * A {@link VirtualSession} shown through a terminal emulation.
 */
public interface VirtualTerminal<T extends Terminal> extends VirtualSession<T> {

	T getEmulation();
}
