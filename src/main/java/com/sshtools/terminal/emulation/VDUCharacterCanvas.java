package com.sshtools.terminal.emulation;

/**
 * Where {@link SoftFont} draws a glyph, in the current colour.
 */
public interface VDUCharacterCanvas {

	void fillRect(int x, int y, int width, int height);
}
