package com.sshtools.terminal.emulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sshtools.terminal.web.WebDisplay;

import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The engine as WebDisplay shows it.
 */
class TerminalEmulationTest {

	private TerminalEmulation<WebDisplay> emulation = new TerminalEmulation<WebDisplay>("ansi");
	private WebDisplay display = new WebDisplay(emulation);

	private String render() {
		emulation.redisplay();
		return display.render(new StringBuffer()).toString();
	}

	private String row(int row) {
		return new String(emulation.getCharacterBuffer()[emulation.getWindowBase() + row]).trim();
	}

	private String keys(int keyCode, char keyChar, int modifiers) throws Exception {
		emulation.keyPressed(keyCode, keyChar, modifiers);
		InputStream in = emulation.getTerminalInputStream();
		byte[] b = new byte[in.available()];
		in.read(b);
		return new String(b, "UTF-8");
	}

	@Test
	void coloursBoldAndUnderlineRenderAsSpansWithTheCursorCellOnItsOwn() throws Exception {
		emulation.writeString("\u001b[31mred\u001b[0m \u001b[1;4mbu\u001b[0m \u001b[42mgreen\u001b[49m ab");
		String html = render();
		// Foreground 0x20 is red and background 0x300 green, both darkened by the display.
		assertTrue(html.contains("<span style=\"color:#cc0000\">red</span> "), html);
		assertTrue(html.contains("<b><u>bu"), html);
		assertTrue(html.contains("<span style=\"background-color:#00cc00\">green</span> ab"), html);
		assertEquals(15, emulation.getCursorX());
		assertTrue(html.contains("ab<span style=\"background-color:#000000\"><span style=\"color:#ffffff\"> </span></span>"),
				html);
	}

	@Test
	void cursorAddressingAndErase() throws Exception {
		emulation.writeString("line one\r\nline two\r\nline three\u001b[2;6Hxx\u001b[K\u001b[1;1H\u001b[2X\u001b[3;5H\u001b[1K");
		assertEquals("ne one", row(0));
		assertEquals("line xx", row(1));
		assertEquals("three", row(2));
		assertEquals(4, emulation.getCursorX());
		assertEquals(2, emulation.getCursorY());
		emulation.writeString("\u001b[J\u001b[1;3H\u001b[@\u001b[2P");
		assertEquals("", row(2));
		assertEquals("e one", row(0));
	}

	@Test
	void scrollRegionsKeepTheRestAndLineDrawingShowsAsSoftFontCharacters() throws Exception {
		emulation.writeString("head\r\n\u001b[2;3r\u001b[2;1Ha\r\nb\r\nc\u001bM\u001bMz\u001b[24;1Hfoot");
		assertEquals("head", row(0));
		assertEquals("z", row(1));
		assertEquals("b", row(2));
		assertEquals("foot", row(23));
		assertEquals(24, emulation.getCharacterBuffer().length);
		emulation.writeString("\u001b[r\u001b[1;1H\u001b(0lqk\u001b(Bq");
		assertEquals("\u250c\u2500\u2510q", row(0));
		assertTrue(new SoftFont().inSoftFont(row(0).charAt(0)));
	}

	@Test
	void outputScrollsIntoTheScrollBackAndTheWindowMovesBackAndForth() throws Exception {
		emulation.setBufferSize(50);
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= 40; i++) {
			sb.append("line ").append(i).append("\r\n");
		}
		emulation.writeString(sb.toString());
		assertEquals(17, emulation.getWindowBase());
		assertEquals("line 18", row(0));
		assertEquals(17, display.getScrollBar().getValue());
		assertEquals(41, display.getScrollBar().getMaximum());
		emulation.setWindowBase(5);
		assertEquals("line 6", row(0));
		assertTrue(render().startsWith("<pre") && render().contains("line 6"));
		emulation.writeString("more\r\n");
		assertEquals(5, emulation.getWindowBase());
		emulation.setWindowBase(1000);
		assertEquals(18, emulation.getWindowBase());
		assertEquals("more", row(22));
		// Past the buffer size the oldest lines go.
		emulation.writeString(sb.toString());
		assertEquals(50, emulation.getCharacterBuffer().length);
		assertEquals("line 33", new String(emulation.getCharacterBuffer()[0]).trim());
		assertEquals("line 18", row(0));
	}

	@Test
	void titleSequencesReachTheTerminalListener() throws Exception {
		final List<String> titles = new ArrayList<String>();
		emulation.addListener(new TerminalListener() {
			public void windowTitleChanged(Terminal terminal, String title) {
				titles.add(title);
			}

			public void screenResize(Terminal terminal, int columns, int rows, boolean remote) {
			}

			public void closed(Terminal terminal) {
			}
		});
		emulation.writeString("\u001b]0;first\u0007a\u001b]2;sec");
		emulation.writeString("ond\u001b\\b");
		assertEquals("[first, second]", titles.toString());
		assertEquals("ab", row(0));
	}

	@Test
	void keysGiveTheBytesTheRemoteExpects() throws Exception {
		assertEquals("\r", keys(KeyEvent.VK_ENTER, '\r', 0));
		assertEquals("\u001b[A", keys(KeyEvent.VK_UP, (char) 0, 0));
		emulation.writeString("\u001b[?1h");
		assertEquals("\u001bOA", keys(KeyEvent.VK_UP, (char) 0, 0));
		assertEquals("\u0003", keys(KeyEvent.VK_C, 'c', TerminalEmulation.MOD_CONTROL));
		assertEquals("\u0003", keys(KeyEvent.VK_C, (char) 0, TerminalEmulation.MOD_CONTROL));
		assertEquals("\u00e9", keys(0, '\u00e9', 0));
		assertEquals("", keys(KeyEvent.VK_SHIFT, (char) 0, TerminalEmulation.MOD_SHIFT));
		emulation.writeString("\u001b[6n\u0005");
		assertEquals("\u001b[1;1R", keys(KeyEvent.VK_SHIFT, (char) 0, 0));
	}

	@Test
	void resizeKeepsTheContent() throws Exception {
		emulation.writeString("top\r\n\r\n\u001b[31mred\u001b[24;1Hbottom");
		emulation.setScreenSize(100, 30, false);
		assertEquals("top", row(0));
		assertEquals("red", row(2));
		assertEquals(0x20, emulation.charAttributes[emulation.getWindowBase() + 2][0]);
		assertEquals(100, emulation.getCharacterBuffer()[emulation.getWindowBase()].length);
		assertTrue(render().contains("width=\"100\""));
		emulation.setScreenSize(10, 5, false);
		assertEquals("bottom", row(4));
		assertEquals(4, emulation.getCursorY());
		assertEquals(6, emulation.getCursorX());
		assertEquals("red", new String(emulation.getCharacterBuffer()[2]).trim());
	}
}
