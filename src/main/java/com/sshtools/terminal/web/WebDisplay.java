/*
 * Renders a terminal emulation's visible screen as HTML, one string per row, with no UI toolkit.
 * redraw copies the visible window's row references under the emulation's buffer lock. It then
 * rebuilds each row flagged as changed into HTML using b, u and span tags, caches it in html and
 * passes the changed rows to the registered listeners. render calls redraw and, when anything
 * changed since the last render, appends every cached row to a caller's buffer. Most setters store
 * an option and then call redraw or redisplay, and an optional thread toggles the cursor to make
 * it blink.
 */
package com.sshtools.terminal.web;

import com.sshtools.terminal.emulation.ScrollListener;
import com.sshtools.terminal.emulation.SoftFont;
import com.sshtools.terminal.emulation.TerminalEmulation;
import com.sshtools.terminal.emulation.VDUCharacterCanvas;
import com.sshtools.terminal.emulation.VDUColor;
import com.sshtools.terminal.emulation.VDUDisplay;
import com.sshtools.terminal.emulation.VDUFont;
import com.sshtools.terminal.emulation.VDUImage;
import com.sshtools.terminal.emulation.VDUScrollBar;
import com.sshtools.terminal.vt.TerminalUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Non UI {@link VDUDisplay} that maintains an array of changed HTML lines.
 * <p>
 * NOTE: This is just a basic implementation and needs to be expanded upon to include images etc.
 *
 */
public class WebDisplay implements VDUDisplay<TerminalEmulation<WebDisplay>> {

	/**
	 * Standard background VT colour.
	 */
	private final static int COLOR_BG_STD = 0;

	/**
	 * Bold foreground colour.
	 */
	private final static int COLOR_BOLD = 8;

	/**
	 * Standard foreground VT colour.
	 */
	private final static int COLOR_FG_STD = 7;

	/**
	 * Invert foreground/background (if colour options
	 * differ)
	 */
	private final static int COLOR_INVERT = 9;

	/**
	 * Default colours: a cell whose attributes select no colour is drawn in these, and spans are
	 * only emitted for colours that differ from them.
	 */
	private VDUColor background = VDUColor.WHITE;
	private VDUColor foreground = VDUColor.BLACK;
	private VDUImage backgroundImage;
	private int backgroundImageType;
	private URL beepAudioResource;
	private TerminalEmulation<WebDisplay> buffer;
	private boolean center = true;
	/**
	 * Palette indexed by the attribute colour fields minus one. The null slots at COLOR_BOLD and
	 * COLOR_INVERT make bold keep its colour and make inversion swap foreground and background.
	 */
	private VDUColor[] color = new VDUColor[] { VDUColor.BLACK, VDUColor.RED, VDUColor.GREEN, VDUColor.YELLOW, VDUColor.BLUE,
			VDUColor.MAGENTA, VDUColor.CYAN, VDUColor.LIGHT_GRAY, null, null };
	private boolean colorPrinting = true;
	private VDUColor cursorBackground = VDUColor.BLACK;
	private boolean cursorBlink = false;
	private VDUColor cursorForeground = VDUColor.WHITE;
	private boolean cursorOn = true;
	private int cursorStyle = 0;
	/**
	 * Volatile because the blink thread re-reads it on every loop pass; setting it to null or to
	 * another thread ends that loop.
	 */
	private volatile Thread cursorTimer;
	private VDUFont font = new VDUFont("Monospace", Font.PLAIN, 10);
	private int height;
	/**
	 * Last HTML built for each visible row, reallocated by redraw when the row count changes;
	 * entries hold null until their row is first rebuilt.
	 */
	private String[] html = new String[] {};
	private StringBuffer htmlBuffer = new StringBuffer();
	private boolean lightBackground = false;
	private List<Listener> listeners = new ArrayList<Listener>();
	private int mouseWheelIncrement = 1;
	private int resizeStrategy = 0;
	private boolean reverseVideo = false;
	private VDUScrollBar<?> scrollBar;
	private boolean selectVertical;
	private boolean setClipboardOnSelect = false;
	private SoftFont sf = new SoftFont();
	private String spaces;
	/**
	 * Set by redraw whenever a row is rebuilt and cleared by render, so render only appends output
	 * after a change.
	 */
	private boolean updateSinceLastRender = true;
	private int width;
	private Map<String, String> requestParameters = new HashMap<String, String>();

	/**
	 * Constructor
	 */
	public WebDisplay() {
		// Creates a fresh emulation and binds it to this display.
		this(new TerminalEmulation<WebDisplay>());
	}

	/**
	 * Constructor
	 * 
	 * @param terminal terminal emulation to display
	 */
	public WebDisplay(TerminalEmulation<WebDisplay> terminal) {
		// Assigned before init so that getScrollBar returns a bar from construction on, until
		// setScrollBar replaces it.
		scrollBar = new WebScrollBar();
		init(terminal);
	}

	/**
	 * Get the request parameters.
	 * 
	 * @return request parameters
	 */
	public Map<String, String> getRequestParameters() {
		return requestParameters;
	}

	/**
	 * Add a {@link Listener}.
	 * 
	 * @param listener listener to add.
	 */
	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	/**
	 * Remove a {@link Listener}.
	 * 
	 * @param listener listener to remove.
	 */
	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	@Override
	public void beep() {
	}

	@Override
	public void focusTerminal() {
	}

	@Override
	public URL getBeepAudioResource() {
		return beepAudioResource;
	}

	@Override
	public int getCharacterColumns(final char ch) {
		// Every character is counted as one column wide.
		return 1;
	}

	@Override
	public int getColumnForX(final int x) {
		// The HTML output has no pixel geometry, so pixel-to-cell mapping is not available;
		// getRowForY throws for the same reason.
		throw new UnsupportedOperationException();
	}

	@Override
	public int getCursorStyle() {
		return cursorStyle;
	}

	@Override
	public VDUColor getDefaultBackground() {
		return background;
	}

	@Override
	public VDUColor getDefaultForeground() {
		return foreground;
	}

	@Override
	public int getResizeStrategy() {
		return resizeStrategy;
	}

	@Override
	public int getRowForY(int y) {
		throw new UnsupportedOperationException();
	}

	@Override
	public VDUScrollBar<?> getScrollBar() {
		return scrollBar;
	}

	@Override
	public String getSelection() {
		return "";
	}

	@Override
	public VDUFont getTerminalFont() {
		return font;
	}

	@Override
	public TerminalEmulation<WebDisplay> getVDUBuffer() {
		return buffer;
	}

	@Override
	public void init(TerminalEmulation<WebDisplay> buffer) {
		this.buffer = buffer;
		// Registers this display with the emulation; setSpaces reads the emulation's column count,
		// so it must follow the assignment of buffer.
		buffer.setDisplay(this);
		setSpaces();
	}

	@Override
	public void interruptBlink() {
	}

	@Override
	public boolean isAutoRepeat() {
		return false;
	}

	@Override
	public boolean isCenter() {
		return center;
	}

	@Override
	public boolean isCursorBlink() {
		return cursorBlink;
	}

	@Override
	public boolean isLightBackground() {
		return lightBackground;
	}

	@Override
	public boolean isReverseVideo() {
		return reverseVideo;
	}

	@Override
	public void recalculateFontAndDisplaySize() {

		// Strategy 1 calls resizeFont, which does nothing here, and strategy 2 resizes the
		// emulation to the width and height last passed to setSize. Any other value only
		// redisplays.
		switch (resizeStrategy) {
		case 1:
			resizeFont(width, height);
			break;
		case 2:
			buffer.setScreenSize(width, height, false);
			break;
		}
		redisplay();
	}

	@Override
	public void redisplay() {
		setSpaces();
		redraw();
	}

	@Override
	public synchronized void redraw() {
		// Nothing can be drawn before init has supplied an emulation.
		if (buffer == null)
			return;
		boolean underline;

		int xoffset = 0, yoffset = 0;
		VDUColor fg, bg;

		VDUColor currBackground = null;
		VDUColor currForeground = null;
		boolean isBold, currBold = false;
		boolean currUnderline = false;
		int cursorY = buffer.getCursorY();
		int cursorX = buffer.getCursorX();

		int bufferHeight;
		int bufferWindowBase;
		int bufferWidth;
		boolean[] bufferUpdate;
		int[][] charAttributes;
		char[][] charArray;
		byte[] lineAttributes;

		// A TreeMap, so listeners receive the changed rows in ascending row order.
		Map<Integer, String> lines = new TreeMap<Integer, String>();

		// Only the outer arrays are copied, starting at windowBase, so each row array is still the
		// emulation's own. bufferUpdate is not copied at all, so the flags cleared below are
		// cleared in the emulation.
		synchronized (buffer.getBufferLock()) {
			bufferHeight = buffer.height;
			bufferWindowBase = buffer.windowBase;
			bufferWidth = buffer.width;
			bufferUpdate = buffer.update;
			charAttributes = new int[bufferHeight][];
			System.arraycopy(buffer.charAttributes, bufferWindowBase, charAttributes, 0, charAttributes.length);
			charArray = new char[bufferHeight][];
			System.arraycopy(buffer.getCharacterBuffer(), bufferWindowBase, charArray, 0, charArray.length);
			lineAttributes = new byte[bufferHeight];
			System.arraycopy(buffer.lineAttributes, bufferWindowBase, lineAttributes, 0, lineAttributes.length);
			// A height change replaces the cache, so rows not rebuilt in this pass hold null.
			if (html == null || html.length != bufferHeight) {
				html = new String[bufferHeight];
			}
		}

		try {

			/* Do the real work of rendering the characters */
			for (int bufferLine = 0; bufferLine < bufferHeight; bufferLine++) {
				StringBuffer htmlLine = new StringBuffer();
				// Does this line need to be updated?
				if (bufferUpdate[0] || bufferUpdate[bufferLine + 1]) {
					updateSinceLastRender = true;
					bufferUpdate[bufferLine + 1] = false;
					// Row 0 opens the pre element that carries the width, default colours and
					// font, and the last row closes it, so joining all rows in order yields one
					// block. For example, a 10 point Monospace font gives
					// font-family:Monospace;font-size:10pt.
					if (bufferLine == 0) {
						htmlLine.append("<pre class=\"row\" width=\"");
						htmlLine.append(bufferWidth);
						htmlLine.append("\" style=\"background-color:");
						htmlLine.append(background.toHTMLColor());
						htmlLine.append(";color:");
						htmlLine.append(foreground.toHTMLColor());
						htmlLine.append(";font-family:");
						htmlLine.append(font.getName());
						htmlLine.append(";font-size:");
						htmlLine.append(font.getSize());
						htmlLine.append("pt;margin: 0 !important;padding: 0 !important;");
						htmlLine.append("\">");
					}
					for (int c = 0; c < bufferWidth; c++) {
						// The default is to display one 'real' character of which the rest are spaces (or
						// continuations if font supports them)
						boolean cursorChar = false;
						int charactersToPrint = 1;
						int bufferColumn = c;
						// Each cell's attribute word decides its colours and tags; the loop below
						// steps from run to run rather than cell by cell.
						int currAttr = charAttributes[bufferLine][bufferColumn];
						char currChar = charArray[bufferLine][bufferColumn];
						byte currLineAttribute = lineAttributes[bufferLine];

						// Underline
						underline = (currAttr & TerminalEmulation.UNDERLINE) != 0;
						// Foreground colour index
						if ((currAttr & TerminalEmulation.COLOR_FG) != 0) {
							// A nonzero colour field holds the palette index plus one, so zero can
							// mean the default colour. For example, a shifted value of 2 selects
							// color[1], red, which is then darkened.
							fg = darken(color[((currAttr & TerminalEmulation.COLOR_FG) >> 4) - 1]);
						} else {
							fg = foreground;
						}
						// Background colour index
						if ((currAttr & TerminalEmulation.COLOR_BG) != 0) {
							bg = darken(color[((currAttr & TerminalEmulation.COLOR_BG) >> 8) - 1]);
						} else {
							bg = background;
						}
						// Bold
						if ((currAttr & TerminalEmulation.BOLD) != 0) {
							// With the default palette color[COLOR_BOLD] is null, so bold leaves
							// the colour alone and only adds a b tag.
							if (color[COLOR_BOLD] != null) {
								fg = foreground;
							}
						}
						// Half bright
						if ((currAttr & TerminalEmulation.LOW) != 0) {
							fg = darken(fg);
						}
						// Inversion
						if ((currAttr & TerminalEmulation.INVERT) != 0) {
							// With a null COLOR_INVERT slot the two colours simply trade places.
							if (color[COLOR_INVERT] == null) {
								VDUColor swapc = bg;
								bg = fg;
								fg = swapc;
							} else {
								fg = color[COLOR_BOLD] == null ? bg : color[COLOR_BOLD];
								fg = color[COLOR_INVERT];
							}
						}
						// Cursor rendering
						if (cursorOn && cursorY == bufferLine && c == cursorX && buffer.isShowCursor()) {
							cursorChar = true;
							if (cursorStyle == 0) {
								bg = cursorBackground;
								fg = cursorForeground;
							} else {
								underline = true;
							}
						} else {
							// The XOR swaps colours when exactly one of reverseVideo and
							// lightBackground is set; when both are set they cancel out.
							if (reverseVideo ^ lightBackground) {
								VDUColor swapc = fg;
								fg = bg;
								bg = swapc;
							}
						}
						/*
						 * Print consecutive characters with the same attributes. RuntimeExceptions will not
						 * occur here, unless something comes out-of-sync in TerminalBuffer.
						 */
						charactersToPrint = TerminalUtil.getRunWidth(null, this, bufferWidth, charAttributes, charArray,
								bufferLine, bufferColumn, currAttr, 0, 0, false, false, cursorX, cursorY, 32);
						isBold = (currAttr & TerminalEmulation.BOLD) != 0;
						// Tags are only emitted when the state changes, and currBold and
						// currUnderline carry that state from one run to the next within the row.
						if (currBold != isBold) {
							htmlLine.append(currBold ? "</b>" : "<b>");
							currBold = isBold;
						}
						if (currUnderline != underline) {
							htmlLine.append(currUnderline ? "</u>" : "<u>");
							currUnderline = underline;
						}
						// On any colour change both spans are closed and only non-default colours
						// are reopened, since defaults come from the pre style. For a run in
						// default colours no span stays open and the curr values stay null, so
						// this test is repeated for each run without emitting tags.
						if (currBackground == null || !currBackground.equals(bg) || currForeground == null
								|| !currForeground.equals(fg)) {
							if (currBackground != null) {
								htmlLine.append("</span>");
								currBackground = null;
							}
							if (currForeground != null) {
								htmlLine.append("</span>");
								currForeground = null;
							}
							if (!bg.equals(background)) {
								htmlLine.append("<span style=\"background-color:");
								currBackground = bg;
								htmlLine.append(currBackground.toHTMLColor());
								htmlLine.append("\">");
							}
							if (!fg.equals(foreground)) {
								htmlLine.append("<span style=\"color:");
								currForeground = fg;
								htmlLine.append(currForeground.toHTMLColor());
								htmlLine.append("\">");
							}

						}
						String str = new String(charArray[bufferLine], bufferColumn, charactersToPrint);
						// A run whose first character is a control character or NUL, such as a
						// cell never written, is replaced by the same number of spaces to keep
						// columns aligned.
						if (str.charAt(0) < 32) {
							StringBuffer ns = new StringBuffer();
							for (int i = str.length() - 1; i >= 0; i--) {
								ns.append(' ');
							}
							str = ns.toString();
						}
						str = Util.encodeHTML(str);
						htmlLine.append(str);
						// Advances past the run. For example, a run of 5 starting at c=3 sets c to
						// 7, and the loop increment moves on to 8.
						c += (charactersToPrint - 1); // Loop will increment
					}
					// Close any open tags
					if (currForeground != null) {
						htmlLine.append("</span>");
						currForeground = null;
					}
					if (currBackground != null) {
						htmlLine.append("</span>");
						currBackground = null;
					}
					if (currUnderline) {
						htmlLine.append("</u>");
						currUnderline = false;
					}
					if (currBold) {
						htmlLine.append("</b>");
						currBold = false;
					}
					// Within pre the newline is what separates rows.
					htmlLine.append("\n");
					if (bufferLine + 1 == bufferHeight) {
						htmlLine.append("</pre>");
					}
					String httext = htmlLine.toString();
					lines.put(bufferLine, httext);
					html[bufferLine] = httext;
				}
			}

			// The whole-screen flag is cleared only after every row has been processed. On an
			// exception it is set instead, so the next redraw rebuilds all rows.
			bufferUpdate[0] = false;
		} catch (Throwable ex) {
			ex.printStackTrace();
			bufferUpdate[0] = true;
		} finally {
			// Runs even after a failure, so listeners still receive the rows rebuilt before it;
			// they are called from the last registered to the first.
			if (!lines.isEmpty()) {
				for (int i = listeners.size() - 1; i >= 0; i--)
					listeners.get(i).redrawn(lines);
			}
		}
	}

	/**
	 * Redraw, and if anything has been updated since the last render, append
	 * the HTML of all lines to the supplied buffer.
	 * 
	 * @param buf buffer to write to
	 * @return the supplied buffer
	 */
	public synchronized StringBuffer render(StringBuffer buf) {
		// Holds this display's lock across both steps, so a redraw from another thread cannot run
		// between building the rows and copying them. When nothing changed, buf is returned as it
		// was.
		redraw();
		if (updateSinceLastRender) {
			updateSinceLastRender = false;
			for (int i = 0; i < html.length; i++) {
				buf.append(html[i]);
			}
		}
		return buf;
	}

	public void resizeFont(int w, int h) {
	}

	@Override
	public void selectScreen() {
	}

	@Override
	public void setAutoRepeat(boolean autoRepeat) {
	}

	@Override
	public void setBackgroundImage(VDUImage backgroundImage) {
		this.backgroundImage = backgroundImage;
		redisplay();
	}

	@Override
	public void setBackgroundImageType(int backgroundImageType) {
		this.backgroundImageType = backgroundImageType;
		redisplay();
	}

	@Override
	public void setBeepAudioResource(URL beepAudioResource) {
		this.beepAudioResource = beepAudioResource;
	}

	@Override
	public void setCenter(boolean center) {
		this.center = center;
		redisplay();
	}

	@Override
	public void setColorPrinting(boolean colorPrinting) {
		this.colorPrinting = colorPrinting;
		redraw();
	}

	@Override
	public void setCursorBlink(boolean cursorBlink) {

		if (cursorBlink) {
			// Only one blink thread runs at a time; a second enabling call while a timer exists
			// does nothing.
			if (cursorTimer == null) {
				cursorOn = true;
				redraw();
				// Toggles the cursor every 750 ms and marks its row so that redraw repaints it.
				// The loop ends once cursorTimer no longer holds this thread.
				cursorTimer = new Thread("CursorBlink") {
					@Override
					public void run() {
						try {
							while (cursorTimer == this) {
								try {
									Thread.sleep(750);
									cursorOn = !cursorOn;
									buffer.markLine(buffer.getCursorY(), 1);
									redraw();
								} catch (InterruptedException e) {
									cursorOn = true;
									buffer.markLine(buffer.getCursorY(), 1);
								}
							}
							// After the loop ends, a cursor left hidden is shown again so blinking
							// never stops with it invisible.
							if (!cursorOn) {
								cursorOn = true;
								redraw();
							}
						} catch (Throwable t) {
							// Clearing the field on failure lets a later setCursorBlink(true)
							// start a new thread.
							cursorTimer = null;
							t.printStackTrace();
						}
					}
				};
				cursorTimer.start();
			}
		} else {
			if (cursorTimer != null) {
				// The thread is not interrupted; it sees the change after its current sleep, up to
				// 750 ms later.
				cursorTimer = null;
			}
			if (!cursorOn) {
				cursorOn = true;
				redraw();
			}
		}
	}

	@Override
	public void setCursorColors(VDUColor foreground, VDUColor background) {
		cursorForeground = foreground;
		cursorBackground = background;
		redraw();
	}

	@Override
	public void setCursorStyle(int cursorStyle) {
		this.cursorStyle = cursorStyle;
		redraw();
	}

	@Override
	public void setDefaultBackground(VDUColor background) {
		this.background = background;
		redisplay();
	}

	@Override
	public void setDefaultForeground(VDUColor foreground) {
		this.foreground = foreground;
		redisplay();
	}

	@Override
	public void setLEDs(boolean[] keys) {
	}

	@Override
	public void setLightBackground(boolean lightBackground) {
		this.lightBackground = lightBackground;
	}

	@Override
	public void setMouseWheelIncrement(int mouseWheelIncrement) {
		this.mouseWheelIncrement = mouseWheelIncrement;
	}

	@Override
	public void setResizeStrategy(int resizeStrategy) throws IllegalArgumentException {
		this.resizeStrategy = resizeStrategy;
		redraw();
	}

	@Override
	public void setReverseVideo(boolean reverseVideo) {
		this.reverseVideo = reverseVideo;
		redraw();
	}

	@Override
	public void setScrollBar(VDUScrollBar<?> scrollBar) {
		this.scrollBar = scrollBar;
	}

	@Override
	public void setSetClipboardOnSelect(boolean setClipboardOnSelect) {
		this.setClipboardOnSelect = setClipboardOnSelect;
	}

	@Override
	public void setSize(int width, int height) {
		// Only stored for use by recalculateFontAndDisplaySize; nothing is redrawn here.
		this.width = width;
		this.height = height;
		System.out.println(">>> Size set to " + width + "/" + height);
	}

	@Override
	public void setTerminalFont(VDUFont font) {
		this.font = font;
		redraw();
	}

	@Override
	public void windowBaseChanged(int windowBase, int bufSize) {
		// The scroll bar value is the window base, the extent is the visible row count and the
		// maximum is the buffer size. Redisplay follows because the visible rows have moved.
		getScrollBar().setValues(windowBase, buffer.getRows(), 0, bufSize);
		setSpaces();
		redisplay();
	}

	@Override
	public void writeImage(char character, int size, VDUColor foreground, VDUColor background, OutputStream out)
			throws IOException {
		// Only characters the soft font covers produce output; for any other character nothing is
		// written to out.
		if (sf.inSoftFont(character)) {
			// The indexed image uses Java's default palette, so the colours are drawn as the
			// nearest palette entries. The square is filled with the background and the glyph is
			// then drawn in the foreground colour.
			BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_INDEXED);
			Graphics g = img.getGraphics();
			g.setColor(new Color(background.getRed(), background.getGreen(), background.getBlue()));
			g.fillRect(0, 0, size, size);
			g.setColor(new Color(foreground.getRed(), foreground.getGreen(), foreground.getBlue()));
			sf.drawChar(new AWTCharacterCanvas(g), character, 0, 0, size, size);
			g.dispose();
			ImageIO.write(img, "gif", out);
		}
	}

	/**
	 * Builds a string of spaces as long as the emulation's column count; for example, 80 columns
	 * give 80 spaces.
	 */
	void setSpaces() {
		StringBuffer buf = new StringBuffer(buffer.getColumns());
		for (int i = 0; i < buffer.getColumns(); i++)
			buf.append(" ");
		spaces = buf.toString();
	}

	/**
	 * Adapts an AWT Graphics so that SoftFont can draw glyph rectangles in the graphics' current
	 * colour.
	 */
	class AWTCharacterCanvas implements VDUCharacterCanvas {

		private Graphics graphics;

		public AWTCharacterCanvas(Graphics graphics) {
			this.graphics = graphics;
		}

		@Override
		public void fillRect(int x, int y, int width, int height) {
			graphics.fillRect(x, y, width, height);
		}
	}

	private VDUColor brighten(VDUColor clr) {
		// Scales each channel by 1.2 and caps it at 255; for example, 220 gives 264.0, which is
		// capped to 255.
		int r = (int) Math.min(clr.getRed() * 1.2, 255);
		int g = (int) Math.min(clr.getGreen() * 1.2, 255);
		int b = (int) Math.min(clr.getBlue() * 1.2, 255);
		return new VDUColor(r, g, b);
	}

	private VDUColor darken(VDUColor clr) {
		// Scales each channel by 0.8 and truncates; for example, 205 gives 164.0, so 164.
		int r = (int) Math.max(clr.getRed() * 0.8, 0);
		int g = (int) Math.max(clr.getGreen() * 0.8, 0);
		int b = (int) Math.max(clr.getBlue() * 0.8, 0);
		return new VDUColor(r, g, b);
	}

	class Point {
		int x;
		int y;
	}

	/**
	 * This basic implementation of {@link VDUScrollBar} provides some basic values (extent etc) and a
	 * list to put listeners on but does nothing with the values. This aim of this class is merely to make sure
	 * that a {@link VDUScrollBar} is always available in a {@link VDUDisplay}.
	 */
	private final class WebScrollBar implements VDUScrollBar<WebDisplay> {
		private int extent;
		private int inc = 1;
		private List<ScrollListener> listeners = new LinkedList<ScrollListener>();
		private int max;
		private int val;

		@Override
		public void addScrollListener(ScrollListener listener) {
			listeners.add(listener);
		}

		@Override
		public int getExtent() {
			return extent;
		}

		@Override
		public int getMaximum() {
			return max;
		}

		@Override
		public int getUnitIncrement() {
			return inc;
		}

		@Override
		public int getValue() {
			return val;
		}

		@Override
		public void removeScrollListener(ScrollListener listener) {
			listeners.remove(listener);
		}

		@Override
		public void setValue(int val) {
			this.val = val;
		}

		@Override
		public void setValues(int val, int extent, int min, int max) {
			// Only the value, maximum and extent are kept; min is not stored.
			this.val = val;
			this.max = max;
			this.extent = extent;
		}

		@Override
		public WebDisplay getNativeComponent() {
			// There is no native component behind this bar.
			return null;
		}

	}

	/**
	 * Listener for when the buffer is redrawn.
	 */
	public interface Listener {

		/**
		 * The terminal buffer has been redrawn.
		 * 
		 * @param changedLines HTML of the changed lines, keyed by line number
		 */
		void redrawn(Map<Integer, String> changedLines);
	}
}
