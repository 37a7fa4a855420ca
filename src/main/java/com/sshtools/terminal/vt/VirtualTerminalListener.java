package com.sshtools.terminal.vt;

import com.sshtools.virtualsession.VirtualSessionListener;

/**
 * A {@link VirtualSessionListener} that is also told when the screen changes size.
 */
public interface VirtualTerminalListener extends VirtualSessionListener {

	void screenResized(VirtualTerminal terminal, int width, int height, boolean remote);
}
