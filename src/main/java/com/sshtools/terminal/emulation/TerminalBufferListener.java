package com.sshtools.terminal.emulation;

/**
 * Told of changes to the buffer of a {@link TerminalEmulation}.
 */
public interface TerminalBufferListener {

	void windowBaseChanged(int windowBase);

	void characterBufferChanged();

	void screenResize(int width, int height, boolean remote);
}
