/*
 * Serves a terminal as plain HTML pages that reload themselves. A GET waits one second, then
 * writes a page showing the sticky modifier state, the terminal screen in a coloured container,
 * and a form. A POST turns the form's text field and key buttons into key presses on the session's
 * WebDisplay, then falls through to the same GET rendering. Modifier state lives in a session
 * attribute that keyPress toggles and renderTop reads. The protected render steps run in the fixed
 * order head, top, screen, bottom, and each can be overridden.
 */
package com.sshtools.terminal.web;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractBasicWebTerminalServlet extends AbstractWebTerminalServlet<WebDisplay> {

	/**
	 * Label and virtual key code for one submit button. renderKeys names the button vk_ plus the
	 * code, which doPost turns back into a keyPress; a code of 0 makes keyPress return at once, so
	 * such a button only resubmits the form and re-renders.
	 */
	public class Key { 
		private String text;
		private int code;
		
		public Key(String text, int code) {
			this.text = text;
			this.code = code;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public int getCode() {
			return code;
		}

		public void setCode(int code) {
			this.code = code;
		}
	}
	
	private static final long serialVersionUID = 7325484580904564065L;

	/**
	 * Session attribute names built from the class name. The refresh value is read as an Integer
	 * of seconds for the meta refresh, and the modifier value as an Integer holding the MOD_ bits.
	 */
	private static final String REFRESH_INTERVAL = AbstractBasicWebTerminalServlet.class.getName() + ".refreshInterval";
	private static final String KEY_MODS = AbstractBasicWebTerminalServlet.class.getName() + ".keyMods";

	private static final int DEFAULT_REFRESH_INTERVAL = 30;
	/**
	 * Milliseconds renderWait sleeps before each page render; a POST pays this too, through its
	 * closing doGet call.
	 */
	private static final int DEFAULT_RENDER_DELAY = 1000;

	// Modifier bits kept in the session
	private static final int MOD_CONTROL = 1;
	private static final int MOD_SHIFT = 2;
	private static final int MOD_ALT = 4;
	
	/**
	 * Buttons are rendered in insertion order under the text field. The list belongs to the
	 * servlet instance, so every session sees the same buttons; doInit adds Return then Refresh.
	 */
	protected List<Key> keys = new ArrayList<Key>();

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		WebDisplay display = getWebSession(req);
		resp.setContentType("text/html");
		renderWait();
		renderPage(display, resp.getWriter(), req, resp);
		
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		WebDisplay display = getWebSession(req);
		// Parameters are handled in the order the enumeration yields them, and every value of a
		// parameter is processed, so a repeated vk_ name sends its key once per value.
		Enumeration<String> en = req.getParameterNames();
		while(en.hasMoreElements()) {

			String p = en.nextElement();
			String[] v = req.getParameterValues(p);
			// Each parameter name is printed to standard output, with each of its values printed
			// indented below it.
			System.out.println(p);
			for(String s : v) {
				if(p.equals("input")) {
					/* Backslash sequences in the input send special keys, \f followed by
					 * 1-9, 0, a or b sends F1 to F12 */
					boolean escaped = false;
					// function is set by \f and makes the next character choose a function key.
					// Both flags are local to one value, so a trailing backslash or \f at the end
					// of the text is dropped without sending anything; the text ab\e sends a, b,
					// then Escape.
					boolean function = false;
					for(char c : s.toCharArray()) {
						if(function) {
							function = false;
							switch(c) {
							case '0':
								keyPress(req, display, KeyEvent.VK_F10);
								break;
							case 'a':
								keyPress(req, display, KeyEvent.VK_F11);
								break;
							case 'b':
								keyPress(req, display, KeyEvent.VK_F12);
								break;
							default:
								// Digits map to F1 to F9 by offset from VK_F1. For example, '3'
								// gives VK_F1 + 2, which is VK_F3. Any other character sends nothing.
								if(c >= '1' && c <= '9')
									keyPress(req, display, KeyEvent.VK_F1 + Integer.parseInt(String.valueOf(c)) - 1);
							}
						} else {
							// A second backslash, or a letter not listed below, ends the escape
							// without sending a special key, and is typed as it is.
							if(c == '\\' && !escaped) {
								escaped = true;
							} else {
								if(escaped) {
									switch(c) {
									case 'a':
										keyPress(req, display, KeyEvent.VK_ALT);
										break;
									case 'b':
										keyPress(req, display, KeyEvent.VK_BACK_SPACE);
										break;
									case 'c':
										keyPress(req, display, KeyEvent.VK_CONTROL);
										break;
									case 'd':
										keyPress(req, display, KeyEvent.VK_DOWN);
										break;
									case 'e':
										keyPress(req, display, KeyEvent.VK_ESCAPE);
										break;
									case 'f':
										function = true;
										break;
									case 'g':
										keyPress(req, display, KeyEvent.VK_PAGE_UP);
										break;
									case 'h':
										keyPress(req, display, KeyEvent.VK_HOME);
										break;
									case 'i':
										keyPress(req, display, KeyEvent.VK_INSERT);
										break;
									case 'l':
										keyPress(req, display, KeyEvent.VK_LEFT);
										break;
									case 'o':
										keyPress(req, display, KeyEvent.VK_PAGE_DOWN);
										break;
									case 'r':
										keyPress(req, display, KeyEvent.VK_RIGHT);
										break;
									case 's':
										keyPress(req, display, KeyEvent.VK_SHIFT);
										break;
									case 't':
										keyPress(req, display, KeyEvent.VK_TAB);
										break;
									case 'u':
										keyPress(req, display, KeyEvent.VK_UP);
										break;
									case 'x':
										keyPress(req, display, KeyEvent.VK_DELETE);
										break;
									case 'y':
										keyPress(req, display, KeyEvent.VK_END);
										break;
									default:
										display.getVDUBuffer().keyPressed(0, c, 0);
									}
									// The escape ends after one letter, including after \f, whose
									// effect carries on through the function flag.
									escaped = false;
								} else {
									// Other characters are sent as plain characters with code 0 and no
									// modifiers.
									display.getVDUBuffer().keyPressed(0, c, 0);
								}
							}
						}
					}	
				}
				else if(p.startsWith("vk_")) {
					// The key code comes from the parameter name, not its value, which is the
					// button label. A name such as vk_10 sends code 10 (VK_ENTER), and a
					// non-numeric suffix makes parseInt throw NumberFormatException out of doPost.
					keyPress(req, display, Integer.parseInt(p.substring(3)));
				}
				System.out.println("  " + s);
			}
		}
		// Renders the updated screen as the POST response, including the one-second wait.
		doGet(req, resp);
	}

	protected void renderWait() throws IOException {
		try {
			Thread.sleep(DEFAULT_RENDER_DELAY);
		} catch (InterruptedException e) {
			// Interruption is rethrown as an IOException, so the request fails before renderPage
			// runs.
			throw new IOException(e);
		}
	}

	/**
	 * Sends one virtual key code to the VDU buffer with the session's modifier bits, always with
	 * character 0. Modifier keys flip their own bit first, so the buffer sees the new state: from
	 * mods 0, \c stores and sends 1, and a second \c returns to 0. Bits stay set across later keys
	 * and requests until toggled again; plain characters from doPost bypass this method and go
	 * with no modifiers.
	 */
	protected void keyPress(HttpServletRequest request, WebDisplay display, int kc) {

		// Code 0, used by the Refresh button, sends nothing and leaves the modifiers unchanged.
		if(kc == 0) {
			return;
		}
		
		char ch = 0;
		int mods = getKeyMods(request);
		boolean control = (mods & MOD_CONTROL) != 0;
		boolean shift = (mods & MOD_SHIFT) != 0;
		boolean alt = (mods & MOD_ALT) != 0;

		// Modifier keys toggle their state
		if(kc == KeyEvent.VK_CONTROL) {
			if(control) {
				mods = mods & ~MOD_CONTROL;
			} else {
				mods = mods | MOD_CONTROL;
			}
		}
		if(kc == KeyEvent.VK_ALT) {
			if(alt) {
				mods = mods & ~MOD_ALT;
			} else {
				mods = mods | MOD_ALT;
			}
		}
		if(kc == KeyEvent.VK_SHIFT) {
			if(shift) {
				mods = mods & ~MOD_SHIFT;
			} else {
				mods = mods | MOD_SHIFT;
			}
		}
		
		// Saved before sending, so renderTop later in this same request shows the toggled state.
		request.getSession().setAttribute(KEY_MODS, mods);
		display.getVDUBuffer().keyPressed(kc, ch, mods);
	}

	protected void addKey(Key key) {
		keys.add(key);
	}
	
	protected void renderPage(WebDisplay display, PrintWriter writer, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		writer.println("<html>");	
		writer.println("<head>");
		renderHead(display, writer, request, response);
		writer.println("</head>");
		writer.println("<body>");		
		renderBody(display, writer, request, response);
		writer.println("</body>");
		writer.println("</html>");
	}

	/**
	 * Returns the seconds for the meta refresh: 30 unless the session holds an Integer under
	 * REFRESH_INTERVAL.
	 */
	protected int getRefreshInterval(HttpServletRequest request) {
		Integer val = (Integer)request.getSession().getAttribute(REFRESH_INTERVAL);
		return val == null ? DEFAULT_REFRESH_INTERVAL : val;
	}
	
	protected int getKeyMods(HttpServletRequest request) {
		Integer val = (Integer)request.getSession().getAttribute(KEY_MODS);
		return val == null ? 0 : val;
	}

	protected void renderHead(WebDisplay display, PrintWriter writer, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The browser reloads by GET after that many seconds, so screen changes appear even
		// without key input.
		writer.println("<meta http-equiv='refresh' content='" + getRefreshInterval(request)  + " '>");
	}

	protected void renderBody(WebDisplay display, PrintWriter writer, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			
		renderTop(display, writer, request, response);
		
		StringBuffer buf = new StringBuffer();
		// The container's colours come from the display's default background and foreground.
		buf.append("<div class='terminal-container' style='background-color: " + display.getDefaultBackground().toHTMLColor() + "; color: " + display.getDefaultForeground().toHTMLColor() + ";'>");
		// The buffer is redisplayed before render appends the screen markup into buf, and the
		// whole screen is then written in one print.
		display.getVDUBuffer().redisplay();
		display.render(buf);
		buf.append("</div>");
		writer.print(buf.toString());		
		
		renderBottom(display, writer, request, response);
	}
	
	protected void renderTop(WebDisplay display, PrintWriter writer, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		writer.println("<div class='terminal-key-modifiers' style='font-size: small; font-weight: bold;'>");
		int mods = getKeyMods(request);
		boolean control = (mods & MOD_CONTROL) != 0;
		boolean shift = (mods & MOD_SHIFT) != 0;
		boolean alt = (mods & MOD_ALT) != 0;
		
		if(control) {
			writer.println("<span class='terminal-mod-ctrl'>Ctrl</span>");
		}
		if(shift) {
			writer.println("<span class='terminal-mod-shift'>Shift</span>");
		}
		if(alt) {
			writer.println("<span class='terminal-mod-alt'>Alt</span>");
		}

		writer.println("</div>");
	}

	protected void renderBottom(WebDisplay display, PrintWriter writer, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		writer.println("<form method='post' class='terminal-form' >");		
		// Every entry of the display's request parameters is carried as a hidden field, so each
		// POST sends them back along with the input; keys and values are attribute-escaped.
		for(Map.Entry<String, String> en : display.getRequestParameters().entrySet()) {			
			writer.println("<input type='hidden' name='"+ escapeHtml(en.getKey()) + "' value='" + escapeHtml(en.getValue()) + "'/>");
		}
		renderInput(display, writer, request, response);
		renderKeys(display, writer, request, response);
		writer.println("</form>");
	}
	
	protected void renderInput(WebDisplay display, PrintWriter writer, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Named input, so doPost parses its text for backslash escapes.
		writer.println("<input class='terminal-input' type='text' name='input'/>");
	}
	
	protected void renderKeys(WebDisplay display, PrintWriter writer, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		for(Key key : keys) {			
			// The browser sends only the clicked submit button, so one vk_ parameter arrives per
			// click. Its code also picks a per-key CSS class.
			writer.println("<input class='terminal-key-" + key.getCode() + "' type='submit' name='vk_"+ key.getCode() + "' value='" + escapeHtml(key.getText()) + "'/>");
		}
	}

	@Override
	protected void doInit() throws ServletException {
		addKey(new Key("Return", KeyEvent.VK_ENTER));
		// Code 0 makes this button only resubmit and re-render.
		addKey(new Key("Refresh", 0));
	}

	// Escapes text for use inside an HTML attribute
	private static String escapeHtml(String text) {
		if(text == null) {
			return null;
		}
		// Replaces the five characters that could end a quoted attribute or start markup; for
		// example a'b becomes a&#39;b. Null is returned as null.
		StringBuilder b = new StringBuilder(text.length());
		for(char c : text.toCharArray()) {
			switch(c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '\'': b.append("&#39;"); break;
			case '"': b.append("&quot;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}
}
