package com.sshtools.terminal.emulation;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

/**
 * Shows the buffer T of a terminal emulation and is told when it changes.
 */
public interface VDUDisplay<T> {

	void init(T buffer);

	T getVDUBuffer();

	/**
	 * Draws the lines that the buffer marked as changed.
	 */
	void redraw();

	/**
	 * Draws every line again.
	 */
	void redisplay();

	void beep();

	void focusTerminal();

	void selectScreen();

	void interruptBlink();

	/**
	 * The buffer's first shown line or its lines in use changed.
	 */
	void windowBaseChanged(int windowBase, int bufSize);

	/**
	 * The buffer's screen is now width columns by height rows.
	 */
	void setSize(int width, int height);

	void recalculateFontAndDisplaySize();

	int getCharacterColumns(char ch);

	int getColumnForX(int x);

	int getRowForY(int y);

	String getSelection();

	URL getBeepAudioResource();

	void setBeepAudioResource(URL beepAudioResource);

	int getCursorStyle();

	void setCursorStyle(int cursorStyle);

	boolean isCursorBlink();

	void setCursorBlink(boolean cursorBlink);

	void setCursorColors(VDUColor foreground, VDUColor background);

	VDUColor getDefaultBackground();

	void setDefaultBackground(VDUColor background);

	VDUColor getDefaultForeground();

	void setDefaultForeground(VDUColor foreground);

	int getResizeStrategy();

	void setResizeStrategy(int resizeStrategy) throws IllegalArgumentException;

	VDUScrollBar<?> getScrollBar();

	void setScrollBar(VDUScrollBar<?> scrollBar);

	VDUFont getTerminalFont();

	void setTerminalFont(VDUFont font);

	boolean isAutoRepeat();

	void setAutoRepeat(boolean autoRepeat);

	boolean isCenter();

	void setCenter(boolean center);

	boolean isLightBackground();

	void setLightBackground(boolean lightBackground);

	boolean isReverseVideo();

	void setReverseVideo(boolean reverseVideo);

	void setBackgroundImage(VDUImage backgroundImage);

	void setBackgroundImageType(int backgroundImageType);

	void setColorPrinting(boolean colorPrinting);

	void setLEDs(boolean[] keys);

	void setMouseWheelIncrement(int mouseWheelIncrement);

	void setSetClipboardOnSelect(boolean setClipboardOnSelect);

	/**
	 * Writes the soft font glyph of a character as an image.
	 */
	void writeImage(char character, int size, VDUColor foreground, VDUColor background, OutputStream out)
			throws IOException;
}
