/*
 * Starts the example server once on a free port with /bin/sh as its command. It then drives each
 * front end as a client would: the polling page over HTTP with gzip and a session cookie, the form
 * terminal by POST, the glyph image, the server-side and client-side websocket protocols, and the
 * idle watchdog. Browser keeps one cookie per simulated user, and the until helpers poll or take
 * frames until the expected text appears. Shell commands are built so the expected text shows only
 * in their output and never in the echoed command line. Process ends are checked through /proc, so
 * the tests need a /proc file system.
 */
package com.sshtools.terminal.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sshtools.profile.ProfileException;
import com.sshtools.profile.AuthenticationException;
import com.sshtools.terminal.web.AbstractWebTerminalSession;
import com.sshtools.terminal.web.WebVirtualTerminal;
import com.sshtools.terminal.websocket.AbstractAnnotatedClientSideTerminalEndpoint2;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpoint;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.log.Logger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each job of the example, through Jetty over real HTTP and websockets, against /bin/sh.
 */
class ExampleServerTest {

	private static Server server;
	private static String base;
	private static List<String> logged = Collections.synchronizedList(new ArrayList<String>());

	@BeforeAll
	static void start() throws Exception {
		// Set before the server starts; the refresh interval of 150 comes back in the ?c script
		// checked below, and maxPollAge bounds the watchdog wait in the last test.
		System.setProperty("maxPollAge", "2000");
		System.setProperty("refreshInterval", "150");
		// Port 0 lets the operating system choose a free port, which is read back from the first
		// connector.
		server = ExampleServer.start(0, "/bin/sh");
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		ServletContextHandler context = (ServletContextHandler) server.getHandler();
		// A proxy Logger that records info messages whose first argument is a String, so the
		// watchdog test can look for its message. Methods returning boolean answer false, and all
		// others return null.
		context.setLogger((Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] { Logger.class },
				(proxy, method, args) -> {
					if (method.getName().equals("info") && args[0] instanceof String) {
						logged.add((String) args[0]);
					}
					return method.getReturnType() == boolean.class ? false : null;
				}));
		context.addServlet(ManualController.class, "/manual/*");
		((ServerContainer) context.getServletContext().getAttribute(ServerContainer.class.getName()))
				.addEndpoint(Endpoint2.class);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/**
	 * A browser of its own, with its own HTTP session.
	 */
	static class Browser {
		/**
		 * Only the name=value part of the last Set-Cookie seen, sent back on every later request
		 * so one Browser stays in one HTTP session.
		 */
		String cookie;
		HttpURLConnection connection;

		String request(String path, String form) throws IOException {
			connection = (HttpURLConnection) new URL(base + path).openConnection();
			// Asks for gzip so the compressed path is exercised; the body is unwrapped below when
			// the server actually used it.
			connection.setRequestProperty("Accept-Encoding", "gzip");
			if (cookie != null) {
				connection.setRequestProperty("Cookie", cookie);
			}
			if (form != null) {
				// Writing a body makes HttpURLConnection send a POST.
				connection.setDoOutput(true);
				connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
			}
			// Reading a header sends the request, so this comes after any form body has been
			// written.
			String setCookie = connection.getHeaderField("Set-Cookie");
			if (setCookie != null) {
				cookie = setCookie.split(";")[0];
			}
			InputStream in = connection.getInputStream();
			if ("gzip".equals(connection.getHeaderField("Content-Encoding"))) {
				in = new GZIPInputStream(in);
			}
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}

		String get(String path) throws IOException {
			return request(path, null);
		}

		/**
		 * Polls the whole screen until its text holds what is expected, and returns the text.
		 */
		String until(String path, String expected) throws Exception {
			String text = "";
			for (int i = 0; i < 100; i++) {
				// Strips tags and turns &gt; back into >, so expected text can be matched across
				// styled spans. 100 tries at 100 ms give the shell about 10 s.
				text = get(path).replaceAll("<[^>]*>", "").replace("&gt;", ">");
				if (text.contains(expected)) {
					return text;
				}
				Thread.sleep(100);
			}
			fail("No " + expected + " in " + text);
			return null;
		}

		/**
		 * Posts the form terminal's form, then refreshes until the page holds what is expected,
		 * and returns the page.
		 */
		String post(String form, String expected) throws IOException {
			String page = request("/basic/", form);
			// At most five extra refreshes, each posting vk_0=Refresh, because the form page may
			// be rendered before the shell's output has arrived.
			for (int i = 0; i < 5 && !page.contains(expected); i++) {
				page = request("/basic/", "vk_0=Refresh");
			}
			return page;
		}

		/**
		 * Types the text as keys, then Enter.
		 */
		void type(String path, String text) throws IOException {
			StringBuilder keys = new StringBuilder();
			for (char c : text.toCharArray()) {
				// Each character becomes k=0,0,code, and k=10,0,13 adds Enter at the end; typing
				// "ab" sends ?u&k=0,0,97&k=0,0,98&k=10,0,13.
				keys.append("&k=0,0,").append((int) c);
			}
			get(path + "?u" + keys + "&k=10,0,13");
		}
	}

	@Test
	void pollingPageConfigurationAndScripts() throws Exception {
		Browser b = new Browser();
		String page = b.get("/term/");
		assertTrue(page.contains("t_params['command'] = '/bin/sh';"), page);
		assertTrue(page.contains("src=\"?c\"></script>\n<script type=\"text/javascript\" src=\"?p\"></script>\n"
				+ "<script type=\"text/javascript\" src=\"?s\">"), page);
		assertTrue(page.contains("value=\"Disconnect\"") && page.contains("value=\"Paste\"")
				&& page.contains("value=\"Reset\""), page);
		assertTrue(page.contains("<div id=\"term\""), page);
		// The client configuration script holds only these three variables, with the refresh
		// interval taken from the property set in start.
		assertEquals("var slowRefreshInterval = 5000;\nvar refreshInterval = 150;\nvar keyDelay = 350;\n", b.get("/term/?c"));
		assertTrue(b.get("/term/?p").contains("function p_poll()"));
		assertEquals("text/javascript", b.connection.getContentType());
		assertTrue(b.get("/term/?s").contains("function t_apply(xhr)"));
		assertTrue(b.get("/term/t.css").contains(".terminal"));
	}

	@Test
	void pollingUpdateKeysPasteResetScrollAndResize() throws Exception {
		Browser b = new Browser();
		b.get("/term/");
		// The first update, with e asking for the whole screen, must be an HTML pre block. Its
		// headers carry the content kind, gzip, background colour and scroll bar as three numbers.
		assertTrue(b.get("/term/?u&e").startsWith("<pre"));
		assertEquals("some", b.connection.getHeaderField("X-WebTerm-Content"));
		assertEquals("gzip", b.connection.getHeaderField("Content-Encoding"));
		assertEquals("#000000", b.connection.getHeaderField("X-WebTerm-Background"));
		assertTrue(b.connection.getHeaderField("X-WebTerm-ScrollBar").matches("\\d+,\\d+,\\d+"));
		// $((6*7)) means typed42 appears only once the shell has run the command, not in the
		// echoed input.
		b.type("/term/", "echo typed$((6*7))");
		b.until("/term/?u&e", "typed42");
		// v takes the pasted text as comma-separated character codes, here 101,99,104,... ending
		// in 13 for the carriage return.
		b.get("/term/?u&v=" + "echo pasted$((2*3))\r".chars().collect(StringBuilder::new,
				(s, c) -> s.append(s.length() == 0 ? "" : ",").append(c), StringBuilder::append));
		b.until("/term/?u&e", "pasted6");
		// r resets the terminal, after which the earlier pasted output must be gone from the
		// screen.
		b.get("/term/?u&r");
		assertFalse(b.get("/term/?u&e").contains("pasted"));
		// Sixty lines overflow the 24-row screen, so the scroll bar value, its first number, ends
		// above 30 and its third number is the 24 visible rows.
		b.type("/term/", "seq 1 60");
		b.until("/term/?u&e", "\n60");
		String[] bar = b.connection.getHeaderField("X-WebTerm-ScrollBar").split(",");
		int bottom = Integer.parseInt(bar[0]);
		assertTrue(bottom > 30 && bar[2].equals("24"), String.join(",", bar));
		// A signed l moves the window by that many lines, and %2B is an encoded plus. From a
		// bottom of 37, +10 gives 27, then -4 gives 31. An unsigned 0 goes to the top.
		b.get("/term/?u&l=%2B10");
		assertEquals(bottom - 10 + "," + bar[1] + ",24", b.connection.getHeaderField("X-WebTerm-ScrollBar"));
		b.get("/term/?u&l=-4");
		assertEquals(bottom - 6 + "," + bar[1] + ",24", b.connection.getHeaderField("X-WebTerm-ScrollBar"));
		b.get("/term/?u&l=0");
		assertEquals("0," + bar[1] + ",24", b.connection.getHeaderField("X-WebTerm-ScrollBar"));
		// b gives a size with fractions; 100.6 gives 100 columns, so the fraction is dropped.
		assertTrue(b.get("/term/?u&b=100.6,30.2").contains("width=\"100\""));
		assertTrue(b.get("/term/?u&rs=2&fs=14").contains("font-size:14pt"));
		// With rs=1, w and h set the columns and rows directly, and the scroll bar's last number
		// follows the new row count of 20.
		assertTrue(b.get("/term/?u&rs=1&w=90&h=20").contains("width=\"90\""));
		assertTrue(b.connection.getHeaderField("X-WebTerm-ScrollBar").endsWith(",20"));
	}

	/**
	 * A session that waits for ?o to name the command it runs.
	 */
	public static class ManualController extends ExampleController {
		/**
		 * Runs no command until a request names one, so typing before that must produce no output.
		 */
		private static final long serialVersionUID = 1L;

		@Override
		protected AbstractWebTerminalSession getWebSession(HttpServletRequest request) throws IOException {
			// Locked on the class so two requests arriving together cannot each create and store a
			// session under "manual".
			synchronized (ManualController.class) {
				AbstractWebTerminalSession session = (AbstractWebTerminalSession) request.getSession()
						.getAttribute("manual");
				try {
					if (session == null) {
						session = new AbstractWebTerminalSession(false) {
							@Override
							protected void connect(WebVirtualTerminal terminal) throws IOException {
								// The command comes from the profile's "open" application
								// property; in the test below it is set by a request with
								// o=/bin/sh.
								ExampleSession.connect(terminal, terminal.getProfile().getApplicationProperty("open"));
							}
						};
						session.start();
						request.getSession().setAttribute("manual", session);
					}
				} catch (ProfileException | AuthenticationException e) {
					// Profile and authentication failures are wrapped so the method keeps its
					// IOException signature.
					throw new IOException(e);
				}
				return session;
			}
		}
	}

	/**
	 * Returns the process id that the shell prints after "pid".
	 */
	private static String pid(String output) {
		// With (?s) the dot also matches newlines, and the greedy prefix picks the last "pid"
		// followed by digits. Text without such a match comes back unchanged.
		return output.replaceAll("(?s).*pid(\\d+)\\b.*", "$1");
	}

	private static void assertEnds(String pid) throws InterruptedException {
		// The process must first exist under /proc; then the loop waits up to 5 s for it to go.
		assertTrue(new File("/proc/" + pid).exists(), pid);
		for (int i = 0; i < 50 && new File("/proc/" + pid).exists(); i++) {
			Thread.sleep(100);
		}
		assertFalse(new File("/proc/" + pid).exists(), pid);
	}

	@Test
	void disconnectEndsTheShellAndConnectStartsOne() throws Exception {
		Browser b = new Browser();
		b.get("/term/");
		// pi''d prints as pid in the output but not in the echoed command, so only the shell's
		// reply holds pid and then its process id.
		b.type("/term/", "echo pi''d$$");
		String pid = pid(b.until("/term/?u&e", "pid"));
		// d disconnects the session; the shell must end, and later updates report the status
		// disconnected.
		b.get("/term/?u&d");
		assertEnds(pid);
		b.get("/term/?u");
		assertEquals("disconnected", b.connection.getHeaderField("X-WebTerm-Status"));

		Browser m = new Browser();
		// Keys sent before a command is chosen are held. Nothing is shown and no status header is
		// sent until o names the command, and then the early echo runs.
		m.type("/manual/", "echo early");
		Thread.sleep(500);
		assertFalse(m.get("/manual/?u&e").contains("early"));
		assertNull(m.connection.getHeaderField("X-WebTerm-Status"));
		assertEquals("", m.get("/manual/?o=/bin/sh"));
		m.until("/manual/?u&e", "early");
		m.type("/manual/", "echo now$((1+1)) pi''d$$");
		pid = pid(m.until("/manual/?u&e", "now2"));
		// Connecting again ends the first shell and goes on with the new one.
		m.get("/manual/?o=/bin/sh");
		m.type("/manual/", "echo two $((2+2))");
		m.until("/manual/?u&e", "two 4");
		assertNull(m.connection.getHeaderField("X-WebTerm-Status"));
		assertEnds(pid);
	}

	@Test
	void softFontGlyphIsAGif() throws Exception {
		Browser b = new Browser();
		b.get("/term/");
		// Asks for the glyph of U+253C at 16 pixels, with white on black given as hex colours.
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/term/?g&c=" + (int) '\u253c' + "&s=16&f=ffffff&b=000000")
				.openConnection();
		c.setRequestProperty("Cookie", b.cookie);
		assertEquals("image/gif", c.getContentType());
		BufferedImage img = ImageIO.read(c.getInputStream());
		assertEquals(16, img.getWidth());
		assertEquals(16, img.getHeight());
		Set<Integer> colours = new HashSet<Integer>();
		for (int x = 0; x < 16; x++) {
			for (int y = 0; y < 16; y++) {
				colours.add(img.getRGB(x, y) & 0xffffff);
			}
		}
		// Only the foreground and background colours may appear in the image.
		assertEquals(new HashSet<Integer>(java.util.Arrays.asList(0xffffff, 0)), colours);
	}

	@Test
	void formTerminal() throws Exception {
		Browser b = new Browser();
		String page = b.get("/basic/?user=me");
		assertTrue(page.contains("<pre") && page.contains("terminal-key-modifiers") && page.contains("name='input'")
				&& page.contains("value='Return'") && page.contains("value='Refresh'"), page);
		// Parameters given on the first request, here user, are carried as hidden fields in the
		// form.
		assertTrue(page.contains("<input type='hidden' name='user' value='me'/>"), page);
		page = b.post("input=echo+form%24%28%285*5%29%29&vk_10=Return", "form25");
		assertTrue(page.contains("form25"), page);
		// Only the special key of an escape is sent, not its backslash and letter.
		page = b.post("input=echo+bs%24%28%286*7%29%29x%5Cby&vk_10=Return", "bs42y");
		assertTrue(page.contains("bs42y"), page);
		// \c toggles the control modifier: the first post shows it as set, and the same post again
		// clears it.
		assertTrue(b.request("/basic/", "input=%5Cc").contains("terminal-mod-ctrl"));
		assertFalse(b.request("/basic/", "input=%5Cc").contains("terminal-mod-ctrl"));
		// \f1 sends F1, and the shell echoes its ESC O P as ^[OP.
		page = b.post("input=%5Cf1", "^[OP");
		assertTrue(page.contains("^[OP"), page);
	}

	/**
	 * A websocket client that queues each binary frame it receives as text.
	 */
	static class Socket extends Endpoint {
		/**
		 * Each binary frame decoded as UTF-8; the first character is the frame's type code.
		 */
		BlockingQueue<String> frames = new LinkedBlockingQueue<String>();
		Session session;

		Socket(String path) throws Exception {
			session = ContainerProvider.getWebSocketContainer().connectToServer(this,
					URI.create(base.replace("http", "ws") + path));
		}

		@Override
		public void onOpen(Session session, EndpointConfig config) {
			session.addMessageHandler(new MessageHandler.Whole<ByteBuffer>() {
				public void onMessage(ByteBuffer message) {
					frames.add(StandardCharsets.UTF_8.decode(message).toString());
				}
			});
		}

		void send(String packet) throws IOException {
			session.getBasicRemote().sendBinary(ByteBuffer.wrap(packet.getBytes(StandardCharsets.UTF_8)));
		}

		/**
		 * Takes frames until one starts with one of the codes and holds the text, and returns it.
		 */
		String until(String codes, String expected) throws Exception {
			long end = System.currentTimeMillis() + 10000;
			String f;
			while ((f = frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
				// Matches the expected text against both the raw frame and its tag-stripped text.
				// An empty expected string accepts any frame with one of the codes. The 10 s
				// deadline covers all frames taken, and frames skipped on the way are dropped.
				if (codes.indexOf(f.charAt(0)) != -1 && (f + f.replaceAll("<[^>]*>", "")).contains(expected)) {
					return f;
				}
			}
			fail("No " + codes + " frame with " + expected);
			return null;
		}

		void type(String text) throws IOException {
			for (char c : text.toCharArray()) {
				// A D frame carries key code, modifiers and character; D10,0,13 at the end is
				// Enter.
				send("D0,0," + (int) c);
			}
			send("D10,0,13");
		}
	}

	@Test
	void serverSideWebsocket() throws Exception {
		Socket s = new Socket("/ws?who=test");
		s.send("I80,24");
		assertEquals("I{ \"who\" : \"test\"} ", s.until("I", ""));
		s.until("U", "#");
		s.type("echo ws$((3*3))");
		s.until("U", "ws9");
		s.send("S100,30");
		s.until("U", "width=\"100\"");
		s.type("seq 1 60");
		s.until("U", "\n60");
		// Cleared so the R frame taken next is the reply to this scroll and not an earlier one.
		s.frames.clear();
		s.send("R+10");
		String r = s.until("R", "");
		// The reply holds two numbers, the 30 rows set by S100,30, and a trailing comma.
		assertTrue(r.matches("R\\d+,\\d+,30,"), r);
		s.until("UEB", "");
		s.send("Z2");
		s.until("UEB", "");
		// W and H change columns and rows one at a time, and F sets the font size in points.
		s.send("W90");
		s.until("U", "width=\"90\"");
		s.send("H20");
		s.until("R", ",20,");
		s.send("F14");
		s.until("U", "font-size:14pt");
		s.type("printf '\\033]0;x\\007'");
		// The OSC 0 sequence printed by the shell reaches the client as a T frame holding only the
		// title.
		assertEquals("Tx", s.until("T", "x"));
		s.session.close();
	}

	@Test
	void clientSideWebsocketRunsTheCommandUntilClosed() throws Exception {
		Socket s = new Socket("/wsc");
		s.send("Ixterm,80,24");
		assertEquals("I{ } ", s.until("I", ""));
		s.send("Decho pid$$ $TERM\r");
		StringBuilder out = new StringBuilder();
		String f;
		// Joins D payloads until both the pid and xterm are seen, or until 10 s pass with no
		// frame.
		while (!out.toString().matches("(?s).*pid\\d+ xterm.*") && (f = s.frames.poll(10, TimeUnit.SECONDS)) != null) {
			if (f.charAt(0) == 'D') {
				out.append(f.substring(1));
			}
		}
		String pid = pid(out.toString());
		// Closing the socket must end the shell it started.
		s.session.close();
		assertEnds(pid);
	}

	/**
	 * The other version of the client side endpoint, writing 1300 bytes at once.
	 */
	@ServerEndpoint("/wsc2")
	public static class Endpoint2 extends AbstractAnnotatedClientSideTerminalEndpoint2 {

		@Override
		protected void onOpenTerminal() {
		}

		@Override
		protected void onInitTerminal(String term, int width, int height) throws IOException {
			OutputStream out = getOutputStream();
			for (int i = 0; i < 1300; i++) {
				// 1300 bytes cycling through a to z, written and flushed in one go.
				out.write('a' + i % 26);
			}
			out.flush();
		}

		@Override
		protected void onDataIn(byte[] array, int off, int len) {
		}

		@Override
		protected void changeTerminalDimensions(int width, int height) {
		}
	}

	@Test
	void otherClientSideEndpointSendsBufferSizedFrames() throws Exception {
		// Counts send threads beforehand, so the check at the end only looks for the thread this
		// socket added.
		long before = sendThreads();
		Socket s = new Socket("/wsc2");
		s.send("Ixterm,80,24");
		s.until("I", "");
		List<Integer> sizes = new ArrayList<Integer>();
		StringBuilder data = new StringBuilder();
		while (data.length() < 1300) {
			String f = s.until("D", "");
			sizes.add(f.length() - 1);
			data.append(f.substring(1));
		}
		// The 1300 bytes arrive as frames of at most 512 bytes: 512 + 512 + 276.
		assertEquals("[512, 512, 276]", sizes.toString());
		assertTrue(data.toString().startsWith("abcdefghijklmnopqrstuvwxyzabc"));
		s.session.close();
		// The thread that sent the frames ends with the socket.
		for (int i = 0; i < 50 && sendThreads() > before; i++) {
			Thread.sleep(100);
		}
		assertEquals(before, sendThreads());
	}

	private static long sendThreads() {
		// Non-daemon threads whose names start with pool-, the prefix the standard executors give
		// their threads.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-") && !t.isDaemon())
				.count();
	}

	@Test
	void watchdogLogsASessionLeftAlone() throws Exception {
		Browser b = new Browser();
		b.get("/term/");
		// Strips the cookie name and any suffix from the first dot to leave the session id, then
		// fetches the ExampleSession stored under its class name.
		Object session = ((ServletContextHandler) server.getHandler()).getSessionHandler()
				.getSession(b.cookie.replaceAll(".*=|\\..*", "")).getAttribute(ExampleSession.class.getName());
		// Waits well past the maxPollAge of 2000 set in start without polling, so the watchdog
		// closes the terminal and logs it.
		Thread.sleep(6000);
		assertTrue(logged.contains("Not seen " + session + " for a while, closing the terminal"), logged.toString());
	}
}
