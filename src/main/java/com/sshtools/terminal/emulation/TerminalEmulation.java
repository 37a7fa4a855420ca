/*
 * Decodes received bytes with the charset, feeds each character through a state machine of escape,
 * CSI, OSC and string states, and draws into charArray and charAttributes under bufferLock. The
 * buffer holds the scroll-back lines followed by height screen lines starting at screenBase;
 * windowBase picks the first line the display shows, and rows to repaint are flagged in update.
 * After each write, title changes, window base changes and redraws go out to the display and the
 * three listener lists after bufferLock is released. Keys and replies to queries go into a
 * DynamicBuffer that is read through getTerminalInputStream.
 */
package com.sshtools.terminal.emulation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An ANSI, VT100 and xterm terminal emulation. Data received from the remote side is drawn into
 * a buffer of lines, the scroll-back followed by the screen, which a {@link VDUDisplay} shows.
 * Keys pressed are turned into the bytes the remote side expects and come out of
 * {@link #getTerminalInputStream()}.
 */
public class TerminalEmulation<D extends VDUDisplay> implements Terminal {

	/**
	 * Character attribute bits. The foreground palette index plus one is held in 0xf0, the
	 * background one in 0xf00.
	 */
	public final static int BOLD = 0x1;
	public final static int UNDERLINE = 0x2;
	public final static int INVERT = 0x4;
	public final static int LOW = 0x8;
	public final static int COLOR_FG = 0xf0;
	public final static int COLOR_BG = 0xf00;

	/**
	 * Input end of line choices: what Enter sends.
	 */
	public final static int EOL_CR = 0;
	public final static int EOL_CR_LF = 1;
	public final static int EOL_LF = 2;

	/**
	 * Modifier bits that {@link #keyPressed(int, char, int)} takes.
	 */
	public final static int MOD_CONTROL = 1;
	public final static int MOD_SHIFT = 2;
	public final static int MOD_ALT = 4;

	/**
	 * The DEC special graphics set, for the characters '_' to '~'.
	 */
	private final static String DEC_GRAPHICS = " \u25c6\u2592\u2409\u240c\u240d\u240a\u00b0\u00b1\u2424\u240b"
			+ "\u2518\u2510\u250c\u2514\u253c\u23ba\u23bb\u2500\u23bc\u23bd\u251c\u2524\u2534\u252c\u2502"
			+ "\u2264\u2265\u03c0\u2260\u00a3\u00b7";

	/**
	 * Parser states: NORMAL prints and handles controls, ESCAPE follows ESC, CSI collects
	 * arguments, OSC collects text, CHARSET takes a set designator, SKIP drops one character, and
	 * STRING swallows a string started by ESC P, X, ^ or _ until BEL or ESC \.
	 */
	private final static int NORMAL = 0, ESCAPE = 1, CSI = 2, OSC = 3, OSC_ESCAPE = 4, CHARSET = 5, SKIP = 6,
			STRING = 7, STRING_ESCAPE = 8;

	/**
	 * Screen columns and rows, and the buffer line shown at the top of the display.
	 */
	public int width;
	public int height;
	public int windowBase;
	/**
	 * Lines to redraw: [0] all, [i + 1] row i of the display. The display clears them.
	 */
	public boolean[] update;
	/**
	 * charAttributes matches charArray with one int of attribute bits per cell; lineAttributes
	 * holds one byte per line and is made new on every buffer resize.
	 */
	public int[][] charAttributes;
	public byte[] lineAttributes;
	/**
	 * Lines run oldest first; screen row r is charArray[screenBase + r].
	 */
	private char[][] charArray;

	/**
	 * Index of screen row 0 in the buffer: after every resize it equals charArray.length minus
	 * height, and it is the highest window base allowed.
	 */
	private int screenBase;
	/**
	 * The buffer never keeps fewer lines than height, because each drop is worked out against the
	 * larger of this and height.
	 */
	private int bufferSize = 100;
	/**
	 * Set under the lock when the base or the line count changes; fireWindowBaseChanged clears it
	 * and sends the notices outside the lock.
	 */
	private boolean windowBaseChanged;
	private final Object bufferLock = new Object();
	private D display;

	private int cursorX;
	private int cursorY;
	private int top;
	private int bottom;
	private int attributes;
	/**
	 * Set when a character lands in the last column with autoWrap on; the next printed character
	 * first moves to the start of the next line, so text can fill the last column without
	 * scrolling at once.
	 */
	private boolean wrapPending;
	private boolean autoWrap = true;
	private boolean showCursor = true;
	private boolean applicationCursorKeys;
	/**
	 * Whether G0 and G1 use the DEC special graphics set; shift picks the slot, 0 after SI and 1
	 * after SO.
	 */
	private boolean[] graphics = new boolean[2];
	private int shift;
	/**
	 * The character CSI b repeats.
	 */
	private char lastChar = ' ';
	/**
	 * Cursor column, row and attributes from the last save; all zero after a reset.
	 */
	private int[] saved = new int[3];
	/**
	 * ESC 7 saves only G0's graphics flag.
	 */
	private boolean savedGraphics;

	private int state;
	/**
	 * Holds the CSI arguments or OSC text while a sequence is read, because a sequence may be
	 * split across writes.
	 */
	private StringBuilder sequence = new StringBuilder();
	/**
	 * The CSI marker character from '<' to '?', or zero when there is none.
	 */
	private char prefix;
	/**
	 * 0 to 3 from ESC (, ), * or +; only slots 0 and 1 are used.
	 */
	private int charsetSlot;

	private String terminalType = "xterm";
	private String answerBack;
	private String charsetName = "UTF-8";
	/**
	 * Built on first use from charsetName and dropped when the charset changes.
	 */
	private CharsetDecoder decoder;
	/**
	 * Bytes at the end of the last write that did not yet make a whole character.
	 */
	private byte[] undecoded = new byte[0];
	private String windowTitle;
	/**
	 * Set by an OSC during parsing and moved to windowTitle once parsing ends, so listeners hear
	 * of it outside the lock.
	 */
	private String newWindowTitle;
	private int inputEOL = EOL_CR;
	private int outputEOL;
	private boolean localEcho;
	private boolean ibmCharset;
	private boolean vms;
	private Properties keyCodes;
	private OutputStream recordingStream;
	private boolean recordPrintableOnly;

	/**
	 * Bytes for the remote side, which are keys, pastes and replies to queries, read through
	 * getTerminalInputStream.
	 */
	private DynamicBuffer input = new DynamicBuffer();
	private OutputStream terminalOutputStream = new TerminalOutputStream(this, 0);
	/**
	 * Bytes written here go through send, so they are echoed when local echo is on.
	 */
	private OutputStream keyboardOutputStream = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			send(b, off, len);
		}
	};

	private List<TerminalListener> listeners = new CopyOnWriteArrayList<TerminalListener>();
	private List<TerminalBufferListener> bufferListeners = new CopyOnWriteArrayList<TerminalBufferListener>();
	private List<TerminalEmulationListener> emulationListeners = new CopyOnWriteArrayList<TerminalEmulationListener>();

	/**
	 * An xterm terminal of 80 columns by 24 rows.
	 */
	public TerminalEmulation() {
		this("xterm");
	}

	/**
	 * Builds an 80 by 24 screen with no scroll-back, so screenBase and windowBase start at 0 and
	 * the scroll region covers every row.
	 */
	public TerminalEmulation(String terminalType) {
		this.terminalType = terminalType;
		width = 80;
		height = 24;
		charArray = new char[height][];
		charAttributes = new int[height][];
		lineAttributes = new byte[height];
		for (int i = 0; i < height; i++) {
			charArray[i] = blankLine(width);
			charAttributes[i] = new int[width];
		}
		// update has one slot more than there are rows; slot 0 asks for a full redraw.
		update = new boolean[height + 1];
		update[0] = true;
		bottom = height - 1;
	}

	public Object getBufferLock() {
		return bufferLock;
	}

	/**
	 * The characters of every line in use, the scroll-back followed by the screen.
	 */
	public char[][] getCharacterBuffer() {
		return charArray;
	}

	public D getDisplay() {
		return display;
	}

	public void setDisplay(D display) {
		this.display = display;
		if (display != null) {
			display.setSize(width, height);
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public int getColumns() {
		return width;
	}

	@Override
	public int getRows() {
		return height;
	}

	/**
	 * The cursor's column on the screen.
	 */
	public int getCursorX() {
		return cursorX;
	}

	/**
	 * The cursor's row on the screen.
	 */
	public int getCursorY() {
		return cursorY;
	}

	public boolean isShowCursor() {
		return showCursor;
	}

	public String getWindowTitle() {
		return windowTitle;
	}

	public int getWindowBase() {
		return windowBase;
	}

	/**
	 * Shows the buffer from the given line, clamped to the lines in use.
	 */
	public void setWindowBase(int windowBase) {
		synchronized (bufferLock) {
			windowBase = Math.max(0, Math.min(windowBase, screenBase));
			if (windowBase != this.windowBase) {
				this.windowBase = windowBase;
				update[0] = true;
				windowBaseChanged = true;
			}
		}
		fireWindowBaseChanged();
	}

	/**
	 * The most lines kept, the scroll-back and the screen together.
	 */
	public void setBufferSize(int bufferSize) {
		synchronized (bufferLock) {
			this.bufferSize = bufferSize;
			// Only shrinking removes lines, oldest first, and never lines of the screen; e.g. 100
			// lines, height 24 and a new size of 50 drop 50. Growing only lets later scrolling
			// keep more lines.
			int drop = charArray.length - Math.max(bufferSize, height);
			if (drop > 0) {
				resizeBuffer(drop, charArray.length - drop, width);
			}
		}
		fireWindowBaseChanged();
	}

	/**
	 * Marks n screen rows from row for redrawing.
	 */
	public void markLine(int row, int n) {
		synchronized (bufferLock) {
			// markRow skips rows that are outside the visible window.
			for (int i = row; i < row + n; i++) {
				markRow(i);
			}
		}
	}

	public void redisplay() {
		update[0] = true;
		if (display != null) {
			display.redraw();
		}
	}

	/**
	 * Clears the screen, attributes and modes and homes the cursor.
	 */
	public void reset() {
		synchronized (bufferLock) {
			resetState();
		}
		redisplay();
	}

	private void resetState() {
		eraseRows(0, height - 1);
		attributes = 0;
		cursorX = cursorY = 0;
		top = 0;
		bottom = height - 1;
		wrapPending = false;
		autoWrap = true;
		showCursor = true;
		applicationCursorKeys = false;
		saved = new int[3];
		state = NORMAL;
	}

	/**
	 * Also clears the scroll-back, the window title and the character sets.
	 */
	public void hardReset() {
		synchronized (bufferLock) {
			// Drops the whole scroll-back, keeping only the screen lines.
			if (screenBase > 0) {
				resizeBuffer(screenBase, height, width);
			}
			windowTitle = null;
			graphics = new boolean[2];
			shift = 0;
			savedGraphics = false;
			resetState();
		}
		// A full redraw is asked for only when no window base change was reported.
		if (!fireWindowBaseChanged()) {
			redisplay();
		}
	}

	@Override
	public void clearScreen() {
		synchronized (bufferLock) {
			eraseRows(0, height - 1);
		}
		redisplay();
	}

	@Override
	public void setScreenSize(int columns, int rows, boolean remote) {
		// Sizes below 1 become 1, and an unchanged size returns without telling anyone.
		columns = Math.max(1, columns);
		rows = Math.max(1, rows);
		synchronized (bufferLock) {
			if (columns == width && rows == height) {
				return;
			}
			// Rows that no longer fit above the cursor go to the scroll-back, the rest are kept
			// where they are.
			int up = Math.max(0, cursorY - rows + 1);
			cursorY -= up;
			// E.g. 24 rows down to 10 with the cursor on row 15 and no scroll-back: up is 6, the
			// cursor moves to row 9, and the buffer keeps 16 lines, the first 6 now scroll-back.
			// Growing instead adds blank rows at the bottom.
			int lines = screenBase + up + rows;
			int drop = Math.max(0, lines - Math.max(bufferSize, rows));
			// height is set before resizeBuffer, which works out screenBase from it, while width
			// is changed after, because resizeBuffer copies lines using the old width.
			height = rows;
			resizeBuffer(drop, lines - drop, columns);
			width = columns;
			cursorX = Math.min(cursorX, width - 1);
			top = 0;
			bottom = height - 1;
			wrapPending = false;
			// update is rebuilt for the new row count, with slot 0 set.
			update = new boolean[height + 1];
			update[0] = true;
		}
		// The display and then the three listener lists are told after the lock is released.
		if (display != null) {
			display.setSize(columns, rows);
		}
		fireWindowBaseChanged();
		for (TerminalEmulationListener l : emulationListeners) {
			l.screenResize(columns, rows, remote);
		}
		for (TerminalListener l : listeners) {
			l.screenResize(this, columns, rows, remote);
		}
		for (TerminalBufferListener l : bufferListeners) {
			l.screenResize(columns, rows, remote);
		}
	}

	/**
	 * Shows data received from the remote side, then redraws.
	 */
	@Override
	public void write(byte[] data) throws IOException {
		write(data, 0, data.length);
	}

	@Override
	public synchronized void write(byte[] data, int off, int len) throws IOException {
		if (recordingStream != null) {
			recordingStream.write(data, off, len);
		}
		// Decoding happens before the buffer lock is taken.
		CharBuffer chars = decode(data, off, len);
		synchronized (bufferLock) {
			while (chars.hasRemaining()) {
				process(chars.get());
			}
		}
		String title = newWindowTitle;
		if (title != null) {
			newWindowTitle = null;
			windowTitle = title;
			for (TerminalEmulationListener l : emulationListeners) {
				l.windowTitleChanged(title);
			}
			for (TerminalListener l : listeners) {
				l.windowTitleChanged(this, title);
			}
		}
		// When the window base changed, the display hears of it through windowBaseChanged and gets
		// no separate redraw call.
		if (!fireWindowBaseChanged() && display != null) {
			display.redraw();
		}
		for (TerminalBufferListener l : bufferListeners) {
			l.characterBufferChanged();
		}
	}

	@Override
	public void writeString(String string) throws IOException {
		// Encodes with the terminal's own charset, so decode turns the bytes back into the same
		// text.
		write(string.getBytes(charsetName));
	}

	/**
	 * Each write is drawn at once, so there is nothing to flush.
	 */
	@Override
	public void flush() throws IOException {
	}

	/**
	 * Where the remote side's output is written to be shown.
	 */
	public OutputStream getTerminalOutputStream() {
		return terminalOutputStream;
	}

	/**
	 * Sends bytes to the remote side as if typed, such as pasted text.
	 */
	public OutputStream getKeyboardOutputStream() {
		return keyboardOutputStream;
	}

	@Override
	public InputStream getTerminalInputStream() {
		return input.getInputStream();
	}

	/**
	 * Sends what a key gives. Key codes are those of java.awt.event.KeyEvent and modifiers the
	 * MOD_ bits; a key without a code of its own sends its character.
	 */
	public void keyPressed(int keyCode, char keyChar, int modifiers) {
		String seq;
		// In application cursor mode, set by CSI ? 1 h, the arrows, Home and End send ESC O
		// instead of ESC [; e.g. up sends ESC O A rather than ESC [ A.
		char c = applicationCursorKeys ? 'O' : '[';
		switch (keyCode) {
		case 10:
			// Enter sends the line end chosen by inputEOL.
			seq = inputEOL == EOL_CR_LF ? "\r\n" : inputEOL == EOL_LF ? "\n" : "\r";
			break;
		case 8:
			// Backspace sends DEL.
			seq = "\u007f";
			break;
		case 9:
			// Shift-Tab sends the back-tab sequence ESC [ Z.
			seq = (modifiers & MOD_SHIFT) != 0 ? "\u001b[Z" : "\t";
			break;
		case 27:
			seq = "\u001b";
			break;
		case 38:
			seq = "\u001b" + c + "A";
			break;
		case 40:
			seq = "\u001b" + c + "B";
			break;
		case 39:
			seq = "\u001b" + c + "C";
			break;
		case 37:
			seq = "\u001b" + c + "D";
			break;
		case 36:
			seq = "\u001b" + c + "H";
			break;
		case 35:
			seq = "\u001b" + c + "F";
			break;
		case 155:
			seq = "\u001b[2~";
			break;
		case 127:
			seq = "\u001b[3~";
			break;
		case 33:
			seq = "\u001b[5~";
			break;
		case 34:
			seq = "\u001b[6~";
			break;
		// Shift, Control, Alt, Caps Lock, Meta and Alt Graph pressed alone send nothing.
		case 16:
		case 17:
		case 18:
		case 20:
		case 157:
		case 65406:
			return;
		default:
			// F1 to F4 (codes 112 to 115) send ESC O P to ESC O S, and F5 to F12 the ESC [ n ~
			// forms; e.g. F5, code 116, sends ESC [ 15 ~.
			if (keyCode >= 112 && keyCode <= 123) {
				seq = "\u001b" + new String[] { "OP", "OQ", "OR", "OS", "[15~", "[17~", "[18~", "[19~", "[20~",
						"[21~", "[23~", "[24~" }[keyCode - 112];
			} else {
				char ch = keyChar;
				if ((modifiers & MOD_CONTROL) != 0) {
					// A Control key that gives no character takes the letter of its key code.
					if (ch == 0 && keyCode >= 'A' && keyCode <= 'Z') {
						ch = (char) keyCode;
					}
					if (ch >= '@' && ch <= '\u007f' || ch == ' ') {
						// Control keeps the low five bits: Ctrl-C, 'c' = 0x63, becomes 0x03, and
						// Ctrl-space becomes NUL.
						ch = (char) (ch & 0x1f);
					}
				}
				// A key with no character is dropped unless Control is held or the key code is the
				// space key's.
				if (ch == 0 && keyCode != ' ' && (modifiers & MOD_CONTROL) == 0) {
					return;
				}
				seq = String.valueOf(ch);
			}
		}
		try {
			byte[] b = seq.getBytes(charsetName);
			// Alt puts ESC in front of the sequence, sent as a separate write.
			if ((modifiers & MOD_ALT) != 0) {
				send(new byte[] { 27 }, 0, 1);
			}
			send(b, 0, b.length);
		} catch (IOException e) {
			// Failures here surface as IllegalStateException, because keyPressed throws no checked
			// exceptions.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * With local echo on, what is sent is also shown as if it had been received.
	 */
	private void send(byte[] b, int off, int len) throws IOException {
		input.getOutputStream().write(b, off, len);
		if (localEcho) {
			write(b, off, len);
		}
	}

	/**
	 * Tells each TerminalListener that the terminal closed.
	 */
	@Override
	public void close() throws IOException {
		for (TerminalListener l : listeners) {
			l.closed(this);
		}
	}

	public void addListener(TerminalListener l) {
		listeners.add(l);
	}

	public void removeListener(TerminalListener l) {
		listeners.remove(l);
	}

	public void addTerminalBufferListener(TerminalBufferListener l) {
		bufferListeners.add(l);
	}

	public void removeTerminalBufferListener(TerminalBufferListener l) {
		bufferListeners.remove(l);
	}

	public void addTerminalEmulationListener(TerminalEmulationListener l) {
		emulationListeners.add(l);
	}

	public void removeTerminalEmulationListener(TerminalEmulationListener l) {
		emulationListeners.remove(l);
	}

	@Override
	public String getTerminalType() {
		return terminalType;
	}

	@Override
	public void setTerminalType(String terminalType) {
		this.terminalType = terminalType;
	}

	@Override
	public String getAnswerBack() {
		return answerBack;
	}

	@Override
	public void setAnswerBack(String answerBack) {
		this.answerBack = answerBack;
	}

	@Override
	public String getCharsetName() {
		return charsetName;
	}

	@Override
	public synchronized void setCharsetName(String charsetName) {
		this.charsetName = charsetName;
		decoder = null;
	}

	@Override
	public int getInputEOL() {
		return inputEOL;
	}

	@Override
	public void setInputEOL(int inputEOL) {
		this.inputEOL = inputEOL;
	}

	@Override
	public int getOutputEOL() {
		return outputEOL;
	}

	@Override
	public void setOutputEOL(int outputEOL) {
		this.outputEOL = outputEOL;
	}

	@Override
	public boolean isLocalEcho() {
		return localEcho;
	}

	@Override
	public void setLocalEcho(boolean localEcho) {
		this.localEcho = localEcho;
	}

	@Override
	public boolean isUseIBMCharset() {
		return ibmCharset;
	}

	@Override
	public void setIBMCharset(boolean ibmCharset) {
		this.ibmCharset = ibmCharset;
	}

	@Override
	public boolean isVMS() {
		return vms;
	}

	@Override
	public void setVMS(boolean vms) {
		this.vms = vms;
	}

	@Override
	public void setKeyCodes(Properties keyCodes) {
		this.keyCodes = keyCodes;
	}

	@Override
	public OutputStream getRecordingStream() {
		return recordingStream;
	}

	/**
	 * Copies all data received to the stream until recording stops.
	 */
	@Override
	public void startRecording(OutputStream out) throws IOException {
		// Takes effect from the next write; stopRecording closes the stream.
		recordingStream = out;
	}

	@Override
	public void stopRecording() throws IOException {
		if (recordingStream != null) {
			recordingStream.close();
			recordingStream = null;
		}
	}

	@Override
	public void setRecordPrintableOnly(boolean recordPrintableOnly) {
		this.recordPrintableOnly = recordPrintableOnly;
	}

	@Override
	public boolean isANSISupported() {
		return true;
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	/**
	 * Decodes with the charset, keeping an incomplete sequence at the end for the next call.
	 */
	private CharBuffer decode(byte[] data, int off, int len) {
		// REPLACE turns bad input into replacement characters instead of failing.
		if (decoder == null) {
			decoder = Charset.forName(charsetName).newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
					.onUnmappableCharacter(CodingErrorAction.REPLACE);
		}
		ByteBuffer in = ByteBuffer.allocate(undecoded.length + len);
		in.put(undecoded).put(data, off, len).flip();
		CharBuffer out = CharBuffer.allocate(in.remaining() + 1);
		// With endOfInput false an incomplete trailing sequence stays in the input; e.g. the first
		// two bytes of a three-byte UTF-8 character wait in undecoded for the rest.
		decoder.decode(in, out, false);
		undecoded = new byte[in.remaining()];
		in.get(undecoded);
		out.flip();
		return out;
	}

	/**
	 * Tells the display and the buffer listeners when the window base or the lines in use
	 * changed, and returns whether it did.
	 */
	private boolean fireWindowBaseChanged() {
		// The values are copied under the lock, so the calls made after it see one consistent
		// pair.
		int base;
		int lines;
		synchronized (bufferLock) {
			if (!windowBaseChanged) {
				return false;
			}
			windowBaseChanged = false;
			base = windowBase;
			lines = charArray.length;
		}
		if (display != null) {
			display.windowBaseChanged(base, lines);
		}
		for (TerminalBufferListener l : bufferListeners) {
			l.windowBaseChanged(base);
		}
		return true;
	}

	private void process(char c) {
		switch (state) {
		case ESCAPE:
			escape(c);
			break;
		case CSI:
			// Digits and separators are collected; ':' is stored as ';', so colon-separated
			// sub-parameters are read as ordinary arguments.
			if (c >= '0' && c <= '9' || c == ';' || c == ':') {
				sequence.append(c == ':' ? ';' : c);
			} else if (c >= '<' && c <= '?') {
				prefix = c;
			} else if (c >= '@' && c <= '~') {
				state = NORMAL;
				csi(c);
			} else if (c == 27) {
				state = ESCAPE;
			} else if (c < ' ') {
				control(c);
			}
			break;
		case OSC:
			// OSC text ends at BEL, or at ESC followed by any one character; text beyond 1024
			// characters is dropped.
			if (c == 7) {
				osc();
			} else if (c == 27) {
				state = OSC_ESCAPE;
			} else if (sequence.length() < 1024) {
				sequence.append(c);
			}
			break;
		case OSC_ESCAPE:
			osc();
			break;
		case CHARSET:
			// Only G0 and G1 are tracked; '0' selects graphics and any other designator selects
			// text.
			if (charsetSlot < 2) {
				graphics[charsetSlot] = c == '0';
			}
			state = NORMAL;
			break;
		case SKIP:
			state = NORMAL;
			break;
		case STRING:
			// String content is ignored until BEL or ESC \; an ESC followed by anything else
			// returns to the string.
			state = c == 27 ? STRING_ESCAPE : c == 7 ? NORMAL : STRING;
			break;
		case STRING_ESCAPE:
			state = c == '\\' ? NORMAL : STRING;
			break;
		default:
			if (c == 27) {
				state = ESCAPE;
			} else if (c < ' ' || c == 127) {
				control(c);
			} else {
				print(c);
			}
		}
	}

	private void control(char c) {
		switch (c) {
		// ENQ replies with the answer-back text when one is set.
		case 5:
			if (answerBack != null) {
				reply(answerBack);
			}
			break;
		case 7:
			if (display != null) {
				display.beep();
			}
			break;
		case 8:
			// Backspace stops at column 0 and cancels a pending wrap.
			cursorX = Math.max(0, cursorX - 1);
			wrapPending = false;
			break;
		case 9:
			tab(1);
			break;
		case 10:
		// VT and FF act as a line feed.
		case 11:
		case 12:
			lineFeed();
			break;
		case 13:
			cursorX = 0;
			wrapPending = false;
			break;
		case 14:
			// SO selects G1 and SI selects G0 for print's graphics lookup.
			shift = 1;
			break;
		case 15:
			shift = 0;
			break;
		}
	}

	private void escape(char c) {
		// The state falls back to NORMAL, so an unknown escape is dropped after one character.
		state = NORMAL;
		switch (c) {
		case '[':
			state = CSI;
			sequence.setLength(0);
			prefix = 0;
			break;
		case ']':
			state = OSC;
			sequence.setLength(0);
			break;
		case '(':
		case ')':
		case '*':
		case '+':
			state = CHARSET;
			// E.g. ')' gives slot 1.
			charsetSlot = c - '(';
			break;
		case '#':
		case '%':
		case ' ':
			// These start two-character sequences whose next character is skipped.
			state = SKIP;
			break;
		case 'P':
		case 'X':
		case '^':
		case '_':
			state = STRING;
			break;
		case '7':
			saveCursor();
			// ESC 7 saves the cursor and attributes along with G0's graphics flag, and ESC 8
			// restores them.
			savedGraphics = graphics[0];
			break;
		case '8':
			restoreCursor();
			graphics[0] = savedGraphics;
			break;
		case 'D':
			lineFeed();
			break;
		case 'E':
			cursorX = 0;
			lineFeed();
			break;
		case 'M':
			wrapPending = false;
			// Reverse index: at the region's top the region scrolls down; elsewhere the cursor
			// just moves up, stopping at row 0.
			if (cursorY == top) {
				scroll(top, bottom, -1);
			} else if (cursorY > 0) {
				cursorY--;
			}
			break;
		case 'c':
			// Resets modes and character sets but keeps the scroll-back and window title, unlike
			// hardReset.
			resetState();
			graphics = new boolean[2];
			shift = 0;
			break;
		}
	}

	private void csi(char c) {
		// The -1 limit keeps empty fields, so "5;" gives [5, 0] and an empty sequence gives [0].
		String[] p = sequence.toString().split(";", -1);
		int[] args = new int[p.length];
		for (int i = 0; i < p.length; i++) {
			try {
				args[i] = p[i].isEmpty() ? 0 : Integer.parseInt(p[i]);
			} catch (NumberFormatException nfe) {
				args[i] = Integer.MAX_VALUE;
			}
		}
		// A first argument of 0 or missing is read as 1, the default count for movement.
		int n = Math.max(1, args[0]);
		// With '?', h sets and l resets each listed mode; other '?' sequences, and those with any
		// other marker, are ignored.
		if (prefix == '?') {
			if (c == 'h' || c == 'l') {
				for (int mode : args) {
					setPrivateMode(mode, c == 'h');
				}
			}
			return;
		} else if (prefix != 0) {
			return;
		}
		switch (c) {
		case 'A':
			// Cursor up stops at the top margin, or at row 0 when the cursor starts above the
			// margin.
			cursorY = Math.max(cursorY < top ? 0 : top, cursorY - n);
			break;
		case 'B':
			// Cursor down stops at the bottom margin, or at the last row when the cursor starts
			// below the margin.
			cursorY = Math.min(cursorY > bottom ? height - 1 : bottom, cursorY + n);
			break;
		case 'C':
			cursorX = Math.min(width - 1, cursorX + n);
			break;
		case 'D':
			cursorX = Math.max(0, Math.min(cursorX, width - 1) - n);
			break;
		case 'E':
			cursorX = 0;
			cursorY = Math.min(height - 1, cursorY + n);
			break;
		case 'F':
			cursorX = 0;
			cursorY = Math.max(0, cursorY - n);
			break;
		case 'G':
		case '`':
			// The column is 1-based and clamped to the width; e.g. CSI 200 G on 80 columns lands
			// on column 79.
			cursorX = Math.min(width, n) - 1;
			break;
		case 'H':
		case 'f':
			// Absolute and 1-based, with 0 or missing read as 1, whatever the scroll region; e.g.
			// CSI 5;10 H puts the cursor on row 4, column 9.
			cursorY = Math.min(height, n) - 1;
			cursorX = Math.min(width, Math.max(1, arg(args, 1))) - 1;
			break;
		case 'd':
			cursorY = Math.min(height, n) - 1;
			break;
		case 'I':
			tab(n);
			break;
		case 'Z':
			for (int i = 0; i < n && cursorX > 0; i++) {
				// Back-tab goes to the previous multiple of 8: from column 10 to 8, and from 8 to
				// 0.
				cursorX = (cursorX - 1) / 8 * 8;
			}
			break;
		case 'J':
			// Mode 3 clears only the scroll-back; 0 erases from the cursor to the end, 1 from the
			// start through the cursor, and 2 the whole screen.
			if (args[0] == 3) {
				if (screenBase > 0) {
					resizeBuffer(screenBase, height, width);
				}
			} else {
				if (args[0] != 1) {
					eraseRows(cursorY + 1, height - 1);
				}
				if (args[0] != 0) {
					eraseRows(0, cursorY - 1);
				}
				eraseLine(args[0]);
			}
			break;
		case 'K':
			eraseLine(args[0]);
			break;
		case 'X':
			// Blanks n cells from the cursor without moving it.
			erase(cursorY, cursorX, Math.min(width, cursorX + n));
			break;
		case '@':
			insertChars(n);
			break;
		case 'P':
			insertChars(-n);
			break;
		case 'L':
			// Lines are inserted or deleted only inside the scroll region, shifting the rows from
			// the cursor to the bottom margin and returning to column 0.
			if (cursorY >= top && cursorY <= bottom) {
				scroll(cursorY, bottom, -n);
				cursorX = 0;
			}
			break;
		case 'M':
			if (cursorY >= top && cursorY <= bottom) {
				scroll(cursorY, bottom, n);
				cursorX = 0;
			}
			break;
		case 'S':
			scroll(top, bottom, n);
			break;
		case 'T':
			scroll(top, bottom, -n);
			break;
		case 'b':
			// Repeats the last printed character n times, at most one screen's worth of cells.
			for (int i = 0; i < Math.min(n, width * height); i++) {
				print(lastChar);
			}
			break;
		case 'r':
			// Top and bottom are 1-based, with a bottom of 0 or missing meaning the last row; e.g.
			// CSI 2;20 r sets rows 1 to 19 and homes the cursor. A region of fewer than two rows
			// is ignored.
			int t = Math.max(1, args[0]) - 1;
			int b = Math.min(height, arg(args, 1) == 0 ? height : arg(args, 1)) - 1;
			if (t < b) {
				top = t;
				bottom = b;
				cursorX = cursorY = 0;
			}
			break;
		case 's':
			saveCursor();
			break;
		case 'u':
			restoreCursor();
			break;
		case 'm':
			sgr(args);
			break;
		case 'n':
			if (args[0] == 6) {
				// The position is reported 1-based; e.g. a cursor at row 0, column 0 replies ESC [
				// 1;1 R.
				reply("\u001b[" + (cursorY + 1) + ";" + (Math.min(cursorX, width - 1) + 1) + "R");
			} else if (args[0] == 5) {
				reply("\u001b[0n");
			}
			break;
		case 'c':
			if (args[0] == 0) {
				// CSI c or CSI 0 c gets a fixed device attributes reply.
				reply("\u001b[?1;2c");
			}
			break;
		}
		// Every CSI handled here cancels a pending wrap; the private-mode branch returns before
		// this line.
		wrapPending = false;
	}

	/**
	 * A missing argument reads as 0.
	 */
	private static int arg(int[] args, int i) {
		return i < args.length ? args[i] : 0;
	}

	/**
	 * Mode 1 sets cursor keys, 7 auto-wrap and 25 cursor visibility; other modes are ignored.
	 */
	private void setPrivateMode(int mode, boolean on) {
		switch (mode) {
		case 1:
			applicationCursorKeys = on;
			break;
		case 7:
			autoWrap = on;
			break;
		case 25:
			showCursor = on;
			// The cursor's row is redrawn so the cursor appears or vanishes.
			markRow(cursorY);
			break;
		}
	}

	/**
	 * E.g. CSI 1;31 m sets bold and stores palette index 1 plus one in bits 4 to 7, giving
	 * attributes 0x21.
	 */
	private void sgr(int[] args) {
		for (int i = 0; i < args.length; i++) {
			int a = args[i];
			if (a == 0) {
				attributes = 0;
			} else if (a == 1) {
				attributes |= BOLD;
			} else if (a == 2) {
				attributes |= LOW;
			} else if (a == 4) {
				attributes |= UNDERLINE;
			} else if (a == 7) {
				attributes |= INVERT;
			} else if (a == 22) {
				attributes &= ~(BOLD | LOW);
			} else if (a == 24) {
				attributes &= ~UNDERLINE;
			} else if (a == 27) {
				attributes &= ~INVERT;
			} else if (a >= 30 && a <= 37 || a >= 90 && a <= 97) {
				// The bright colours 90 to 97 give the same indices as 30 to 37, since a % 10
				// drops the tens.
				attributes = (attributes & ~COLOR_FG) | ((a % 10 + 1) << 4);
			} else if (a == 39) {
				attributes &= ~COLOR_FG;
			} else if (a >= 40 && a <= 47 || a >= 100 && a <= 107) {
				attributes = (attributes & ~COLOR_BG) | ((a % 10 + 1) << 8);
			} else if (a == 49) {
				attributes &= ~COLOR_BG;
			} else if ((a == 38 || a == 48) && i + 1 < args.length) {
				// An indexed colour of the basic palette is kept, any other extended colour
				// skipped.
				int shift = a == 38 ? 4 : 8;
				// 38;5;n with n under 16 keeps n mod 8, so indices 8 to 15 fold onto 0 to 7; e.g.
				// 38;5;9 gives index 1.
				if (args[i + 1] == 5 && i + 2 < args.length && args[i + 2] < 16) {
					attributes = (attributes & ~(0xf << shift)) | ((args[i + 2] % 8 + 1) << shift);
				}
				// Skips the extended colour's own arguments: 2 after ;5;n, 4 after ;2;r;g;b,
				// otherwise just the next one.
				i += args[i + 1] == 5 ? 2 : args[i + 1] == 2 ? 4 : 1;
			}
		}
	}

	private void osc() {
		state = NORMAL;
		String s = sequence.toString();
		// Only OSC 0 and 2 set the title, which write applies once parsing ends.
		if (s.startsWith("0;") || s.startsWith("2;")) {
			newWindowTitle = s.substring(2);
		}
	}

	/**
	 * Replies go into the same input buffer as keys and are never echoed.
	 */
	private void reply(String s) {
		try {
			byte[] b = s.getBytes(charsetName);
			input.getOutputStream().write(b, 0, b.length);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private void saveCursor() {
		saved = new int[] { cursorX, cursorY, attributes };
	}

	private void restoreCursor() {
		// Clamped in case the screen has shrunk since the save.
		cursorX = Math.min(saved[0], width - 1);
		cursorY = Math.min(saved[1], height - 1);
		attributes = saved[2];
		wrapPending = false;
	}

	private void tab(int n) {
		for (int i = 0; i < n; i++) {
			// Moves to the next multiple of 8, stopping at the last column; e.g. from 5 to 8, and
			// from 78 on 80 columns to 79.
			cursorX = Math.min(width - 1, (cursorX / 8 + 1) * 8);
		}
		wrapPending = false;
	}

	private void print(char c) {
		// Under graphics, '_' to '~' index DEC_GRAPHICS; e.g. 'q' is index 18, the horizontal
		// line.
		if (graphics[shift] && c >= '_' && c <= '~') {
			c = DEC_GRAPHICS.charAt(c - '_');
		}
		// The wrap deferred by the previous character happens now, before drawing.
		if (wrapPending) {
			cursorX = 0;
			lineFeed();
		}
		int row = screenBase + cursorY;
		charArray[row][cursorX] = c;
		charAttributes[row][cursorX] = attributes;
		markRow(cursorY);
		lastChar = c;
		if (cursorX < width - 1) {
			cursorX++;
		} else {
			// In the last column the cursor stays put; with autoWrap off, later characters
			// overwrite that cell.
			wrapPending = autoWrap;
		}
	}

	private void lineFeed() {
		wrapPending = false;
		// At the bottom margin the region scrolls; below the margin the cursor moves down until
		// the last row and stops.
		if (cursorY == bottom) {
			scroll(top, bottom, 1);
		} else if (cursorY < height - 1) {
			cursorY++;
		}
	}

	/**
	 * Scrolls the screen rows from first to last up by n rows, or down when n is negative. Rows
	 * scrolled off the top of the whole screen go to the scroll-back.
	 */
	private void scroll(int first, int last, int n) {
		int rows = last - first + 1;
		// A full-screen scroll up appends blank lines, so the rows leaving the top become
		// scroll-back, dropping the oldest past bufferSize; e.g. 100 lines with bufferSize 100 and
		// n 1 give 101, and 1 is dropped.
		if (n > 0 && first == 0 && last == height - 1) {
			n = Math.min(n, height);
			int lines = charArray.length + n;
			int drop = Math.max(0, lines - Math.max(bufferSize, height));
			resizeBuffer(drop, lines - drop, width);
			return;
		}
		// Region scrolls rotate the row arrays one step per pass, at most rows passes, blanking
		// the row brought in; rows leaving a partial region are lost.
		int count = Math.min(Math.abs(n), rows);
		for (int i = 0; i < count; i++) {
			int from = screenBase + (n > 0 ? first : last);
			int to = screenBase + (n > 0 ? last : first);
			int step = n > 0 ? 1 : -1;
			char[] c = charArray[from];
			int[] a = charAttributes[from];
			for (int r = from; r != to; r += step) {
				charArray[r] = charArray[r + step];
				charAttributes[r] = charAttributes[r + step];
			}
			charArray[to] = c;
			charAttributes[to] = a;
			erase(to - screenBase, 0, width);
		}
		for (int r = first; r <= last; r++) {
			markRow(r);
		}
	}

	/**
	 * Keeps the lines from first on, count in all, each made width columns wide; new lines at the
	 * end are blank. The screen is the last height of them, and a window that showed the screen
	 * keeps showing it.
	 */
	private void resizeBuffer(int first, int count, int columns) {
		// A window showing the screen keeps following it as lines are added or dropped.
		boolean following = windowBase == screenBase;
		char[][] chars = new char[count][];
		int[][] attrs = new int[count][];
		for (int i = 0; i < count; i++) {
			int from = first + i;
			if (from < charArray.length) {
				chars[i] = charArray[from];
				attrs[i] = charAttributes[from];
				// Lines are padded with blanks or cut to the new width, and attributes are padded
				// with zeros.
				if (columns != width) {
					char[] c = blankLine(columns);
					System.arraycopy(chars[i], 0, c, 0, Math.min(columns, width));
					chars[i] = c;
					attrs[i] = Arrays.copyOf(attrs[i], columns);
				}
			} else {
				chars[i] = blankLine(columns);
				attrs[i] = new int[columns];
			}
		}
		charArray = chars;
		charAttributes = attrs;
		lineAttributes = new byte[count];
		screenBase = count - height;
		// Any other window keeps showing the same lines, shifted by those dropped and clamped;
		// e.g. windowBase 30 with first 5 becomes 25.
		windowBase = following ? screenBase : Math.max(0, Math.min(windowBase - first, screenBase));
		update[0] = true;
		windowBaseChanged = true;
	}

	private static char[] blankLine(int columns) {
		char[] c = new char[columns];
		Arrays.fill(c, ' ');
		return c;
	}

	private void eraseLine(int mode) {
		// Mode 0 erases from the cursor to the end, 1 from the start through the cursor, and 2 the
		// whole line.
		erase(cursorY, mode == 0 ? Math.min(cursorX, width - 1) : 0, mode == 1 ? cursorX + 1 : width);
	}

	private void eraseRows(int first, int last) {
		for (int r = first; r <= last; r++) {
			erase(r, 0, width);
		}
	}

	/**
	 * Blanks the columns from start up to end of a screen row in the current background.
	 */
	private void erase(int row, int start, int end) {
		int line = screenBase + row;
		end = Math.min(end, width);
		for (int x = start; x < end; x++) {
			charArray[line][x] = ' ';
			// Erased cells keep only the current background colour, with no bold or other bits.
			charAttributes[line][x] = attributes & COLOR_BG;
		}
		markRow(row);
	}

	/**
	 * Inserts n blanks at the cursor, or deletes -n characters when n is negative.
	 */
	private void insertChars(int n) {
		int line = screenBase + cursorY;
		int x = Math.min(cursorX, width - 1);
		// n is clamped to the cells from the cursor to the line end; e.g. at column 75 of 80,
		// inserting 10 moves nothing and blanks 75 to 79.
		n = Math.max(-(width - x), Math.min(n, width - x));
		if (n > 0) {
			System.arraycopy(charArray[line], x, charArray[line], x + n, width - x - n);
			System.arraycopy(charAttributes[line], x, charAttributes[line], x + n, width - x - n);
			erase(cursorY, x, x + n);
		} else {
			// Deleting shifts the tail left and blanks the freed cells at the end.
			System.arraycopy(charArray[line], x - n, charArray[line], x, width - x + n);
			System.arraycopy(charAttributes[line], x - n, charAttributes[line], x, width - x + n);
			erase(cursorY, width + n, width);
		}
	}

	private void markRow(int row) {
		// Turns a screen row into a display row using windowBase, so rows out of view are not
		// marked.
		int w = screenBase + row - windowBase;
		if (w >= 0 && w < height) {
			update[w + 1] = true;
		}
	}
}
