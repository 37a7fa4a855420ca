/*
 * Runs a terminal emulation whose display renders on the server, turning browser packets into key
 * presses, resizes, font, resize-strategy and scroll changes, and answering with rendered screen
 * text. onOpen obtains the emulation from the subclass's getWebTerminal, registers this object as
 * terminal, buffer and display listener, then calls onOpenTerminal; onClose removes those
 * registrations. Commands and display redraws end in sendFrame, which sends the rendered text or,
 * when nothing was rendered, a REFRESH or BACKOFF packet. All text sent to the client is encoded
 * in the terminal's charset, falling back to UTF-8.
 */
package com.sshtools.terminal.websocket;

import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ProfileException;
import com.sshtools.terminal.emulation.Terminal;
import com.sshtools.terminal.emulation.TerminalBufferListener;
import com.sshtools.terminal.emulation.TerminalEmulation;
import com.sshtools.terminal.emulation.TerminalListener;
import com.sshtools.terminal.web.WebDisplay;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.Session;

/**
 * Endpoint that runs the terminal emulation on the server and sends rendered
 * frames to the browser.
 */
public abstract class AbstractAnnotatedServerSideTerminalEndpoint extends
		AbstractAnnotatedTerminalEndpoint<TerminalEmulation<WebDisplay>> implements
		WebDisplay.Listener, TerminalBufferListener, TerminalListener {
	
	public static enum UpdateType {
		first, refresh, none
	}

	static Logger log = Logger.getLogger(AbstractAnnotatedServerSideTerminalEndpoint.class
			.getName());
	
	/**
	 * Taken from the terminal in onOpen and null before it, so getUserRequestParameters, sendFrame
	 * and onCommand depend on onOpen having run.
	 */
	protected WebDisplay display;

	/**
	 * The terminal and display are fully wired before onOpenTerminal runs, so a subclass can
	 * already rely on both fields and on the listeners being active.
	 */
	@Override
	protected final void onOpen() throws Exception {
		terminal = getWebTerminal(session);
		terminal.addListener(this);
		terminal.addTerminalBufferListener(this);
		display = terminal.getDisplay();
		display.addListener(this);
		onOpenTerminal();
	}

	@Override
	protected Map<String, String> getUserRequestParameters() {
		return display.getRequestParameters();
	}

	/**
	 * The changed lines map is not used; the whole display is rendered again, and a send failure
	 * is rethrown unchecked.
	 */
	@Override
	public void redrawn(Map<Integer, String> lines) {
		try {
			sendFrame(false);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The base class runs first, so the terminal is closed (when so configured) before the
	 * listeners are removed.
	 */
	@Override
	public void onClose() throws IOException {
		super.onClose();
		terminal.removeListener(this);
		terminal.removeTerminalBufferListener(this);
		display.removeListener(this);
	}

	/**
	 * Each packet is one code byte followed by a decimal number; values the packet does not carry
	 * keep the terminal's current width, height and font size, so later steps always see a full
	 * set, e.g. WIDTH "100" on an 80x24 terminal gives setScreenSize(100, 24).
	 */
	@Override
	protected void onCommand(ByteBuffer msg) throws IOException {
		boolean refresh = false;
		byte[] array = msg.array();
		int resizeStrategy = -1;
		if (array[0] == ServerSideWebSocketTerminal.RESIZE_STRATEGY) {
			refresh = true;
			resizeStrategy = Integer.parseInt(new String(array, 1, msg.limit() - 1));
		}
		int width = terminal.getWidth();
		if (array[0] == ServerSideWebSocketTerminal.WIDTH) {
			refresh = true;
			width = Integer.parseInt(new String(array, 1, msg.limit() - 1));
		}
		int height = terminal.getHeight();
		if (array[0] == ServerSideWebSocketTerminal.HEIGHT) {
			refresh = true;
			height = Integer.parseInt(new String(array, 1, msg
					.limit() - 1));
		}
		// A new width or height resizes the terminal, as S does
		if (array[0] == ServerSideWebSocketTerminal.WIDTH
				|| array[0] == ServerSideWebSocketTerminal.HEIGHT) {
			terminal.setScreenSize(width, height, false);
			changeTerminalDimensions(width, height);
		}
		
		/* Resize strategy changes, reflect any changes to font size and correctly
		 * recalculate things
		 */
		int fontSize = display.getTerminalFont().getSize();
		if (array[0] == ServerSideWebSocketTerminal.FONT_SIZE) {
			refresh = true;
			fontSize = Integer.parseInt(new String(array, 1, msg.limit() - 1));
			display.getTerminalFont().setSize(fontSize);
			display.recalculateFontAndDisplaySize();
			terminal.redisplay();
		}
		// -1 means no strategy was sent; a strategy equal to the current one does nothing.
		if(resizeStrategy != -1 && resizeStrategy!=display.getResizeStrategy()) {
			display.setResizeStrategy(resizeStrategy);
			if(resizeStrategy == 2) {
				/* Terminal width/height held statically, font size only changes */
				display.getTerminalFont().setSize(fontSize);
				display.recalculateFontAndDisplaySize();
			}
			else if(resizeStrategy == 1) {
				/* Terminal size held statically, font size only calculated */
				display.getTerminalFont().setSize(fontSize);
				changeTerminalDimensions(width, height);
			}
			else {
				/* Neither is fixed, recalculate both */
				display.getTerminalFont().setSize(fontSize);
				display.recalculateFontAndDisplaySize();
			}
			terminal.redisplay();
		}

		// The value is parsed as a float and truncated; a signed value is subtracted from the
		// base, so with base 10, "+3" gives 7 and "-3" gives 13, while "5.5" sets the base to 5.
		if (array[0] == ServerSideWebSocketTerminal.SCROLL) {
			refresh = true;
			String l = new String(array, 1, msg.limit() - 1);
			if (l.startsWith("+") || l.startsWith("-")) {
				terminal.setWindowBase(terminal.getWindowBase()
						- (int) Float.parseFloat(l));
			} else {
				terminal.setWindowBase((int) Float.parseFloat(l));
			}
		}

		// refresh is set for every recognised command, so an empty render then yields REFRESH
		// rather than BACKOFF.
		sendFrame(refresh);
	}

	@Override
	protected void onDataIn(byte[] array, int off, int len) throws IOException {
		String text = new String(array, off, len,
				terminal.getCharsetName() == null ? "UTF-8" : terminal
						.getCharsetName());
		StringTokenizer t = new StringTokenizer(text, ",", true);
		int kc = Integer.parseInt(t.nextToken());
		t.nextToken();
		int mods = Integer.parseInt(t.nextToken());
		char keyChar = 0;
		if (t.hasMoreTokens()) {
			t.nextToken();
			keyChar = (char) Integer.parseInt(t.nextToken());
		}

		terminal.keyPressed(kc, keyChar, mods);
	}

	/**
	 * The new base itself is not sent; the reply is the scroll bar's "value,maximum,extent," with
	 * a trailing comma, and a send failure is only logged.
	 */
	public void windowBaseChanged(int windowBase) {
		StringBuilder reply = new StringBuilder();
		reply.append(display.getScrollBar().getValue());
		reply.append(",");
		reply.append(display.getScrollBar().getMaximum());
		reply.append(",");
		reply.append(display.getScrollBar().getExtent());
		reply.append(",");
		try {
			send(ServerSideWebSocketTerminal.SCROLL, reply.toString()
					.getBytes(terminal.getCharsetName() == null ? "UTF-8" : terminal.getCharsetName()));
		} catch (Exception e) {
			log.log(Level.SEVERE, "Failed to send packet.", e);
		}
	}

	@Override
	public void closed(Terminal terminal) {
	}

	@Override
	public void screenResize(Terminal terminal, int columns, int rows,
			boolean fromApp) {
	}

	/**
	 * A send failure is rethrown unchecked.
	 */
	public void windowTitleChanged(Terminal terminal, String title) {
		try {
			send(ServerSideWebSocketTerminal.WINDOW_TITLE, title.getBytes(terminal.getCharsetName() == null ? "UTF-8" : terminal
					.getCharsetName()));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void characterBufferChanged() {
	}

	public void screenResize(int width, int height, boolean fromApp) {
	}

	/**
	 * Rendered text goes out as SCREEN_UPDATE; with nothing rendered, REFRESH is sent if the
	 * caller asked for one, otherwise BACKOFF.
	 */
	protected void sendFrame(boolean refresh) throws IOException,
			UnsupportedEncodingException {
		StringBuffer buf = new StringBuffer();
		display.render(buf);
		if (buf.length() != 0)
			send(ServerSideWebSocketTerminal.SCREEN_UPDATE, buf.toString()
					.getBytes(terminal.getCharsetName() == null ? "UTF-8" : terminal.getCharsetName()));
		else if (refresh)
			send(ServerSideWebSocketTerminal.REFRESH, new byte[0]);
		else
			send(ServerSideWebSocketTerminal.BACKOFF, new byte[0]);
	}
	
	/**
	 * Redisplays first so the frame sent reflects the new dimensions.
	 */
	@Override
	protected void changeTerminalDimensions(int width, int height) throws IOException {
		terminal.redisplay();
		sendFrame(false);
	}
	
	protected abstract void onOpenTerminal() throws Exception;

	protected abstract TerminalEmulation<WebDisplay> getWebTerminal(Session session) throws IOException, ProfileException,
			AuthenticationException;

	/**
	 * Called after the base class has already replied with the JSON request parameters; the
	 * payload is "width,height", e.g. "80,24".
	 */
	@Override
	protected void onInit(ByteBuffer msg, byte[] array) throws IOException {
		String spec = new String(array, 1, msg.limit() - 1);
		String[] arr = spec.split(",");
		int width = Integer.parseInt(arr[0]);
		int height = Integer.parseInt(arr[1]);
		// When a stored error exists, its stack trace is written into the terminal through a CRLF
		// stream so each line starts at column 0, and the requested size is not applied.
		if (error != null) {
			error.printStackTrace(new PrintStream(new CRLFOutputStream(terminal
					.getTerminalOutputStream()), true));
		}
		else {
			terminal.setScreenSize(width, height, false);
			onInitTerminal(width, height);
			terminal.redisplay();
		}
	}

	protected abstract void onInitTerminal(int width, int height) throws IOException;
}
