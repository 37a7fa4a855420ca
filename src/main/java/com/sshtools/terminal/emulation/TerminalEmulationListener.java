package com.sshtools.terminal.emulation;

/**
 * Told when a {@link TerminalEmulation} changes size or window title.
 */
public interface TerminalEmulationListener {

	void screenResize(int width, int height, boolean remote);

	void windowTitleChanged(String newWindowTitle);
}
