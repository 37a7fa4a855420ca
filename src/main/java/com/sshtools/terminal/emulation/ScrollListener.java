package com.sshtools.terminal.emulation;

/**
 * Told when a {@link VDUScrollBar} moves.
 */
public interface ScrollListener {

	void scrollEvent(ScrollEvent event);
}
