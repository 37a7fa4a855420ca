package com.sshtools.terminal.vt;

import com.sshtools.profile.ResourceProfile;
import com.sshtools.terminal.emulation.Terminal;
import com.sshtools.terminal.emulation.VDUDisplay;

/**
 * Helpers shared by terminal displays and sessions.
 */
public class TerminalUtil {

	/**
	 * How many cells from (line, column) a display may print as one run: cells of the same
	 * attribute up to the line's end, never the cursor cell with others, and never characters below
	 * firstPrintable (printed as spaces) with printable ones. At least 1. The canvas, display,
	 * offsets and flags do not change the run here.
	 */
	public static int getRunWidth(Object canvas, VDUDisplay<?> display, int width, int[][] attributes, char[][] chars,
			int line, int column, int attribute, int xoffset, int yoffset, boolean selected, boolean blink,
			int cursorX, int cursorY, int firstPrintable) {
		if (line == cursorY && column == cursorX) {
			return 1;
		}
		boolean control = chars[line][column] < firstPrintable;
		int c = column + 1;
		while (c < width && attributes[line][c] == attribute && (chars[line][c] < firstPrintable) == control
				&& !(line == cursorY && c == cursorX)) {
			c++;
		}
		return c - column;
	}

	/**
	 * Applies the profile's "terminal.type", "terminal.answerback", "terminal.charset",
	 * "terminal.columns" and "terminal.rows" to the terminal's emulation, each only when present.
	 */
	public static void setVirtualTerminalProperties(ResourceProfile profile, VirtualTerminal<?> terminal) {
		Terminal emulation = terminal.getEmulation();
		String type = profile.getApplicationProperty("terminal.type");
		if (type != null) {
			emulation.setTerminalType(type);
		}
		String answerBack = profile.getApplicationProperty("terminal.answerback");
		if (answerBack != null) {
			emulation.setAnswerBack(answerBack);
		}
		String charset = profile.getApplicationProperty("terminal.charset");
		if (charset != null) {
			emulation.setCharsetName(charset);
		}
		String columns = profile.getApplicationProperty("terminal.columns");
		String rows = profile.getApplicationProperty("terminal.rows");
		if (columns != null || rows != null) {
			emulation.setScreenSize(columns == null ? emulation.getColumns() : Integer.parseInt(columns),
					rows == null ? emulation.getRows() : Integer.parseInt(rows), false);
		}
	}
}
