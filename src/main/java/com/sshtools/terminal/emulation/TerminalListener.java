package com.sshtools.terminal.emulation;

/**
 * Told when a {@link Terminal} closes, changes size or changes its title.
 */
public interface TerminalListener {

	void closed(Terminal terminal);

	void screenResize(Terminal terminal, int columns, int rows, boolean remote);

	void windowTitleChanged(Terminal terminal, String title);
}
