package com.sshtools.terminal.emulation;

/**
 * Draws the line drawing characters of the DEC special graphics set with filled rectangles, so
 * they join up whatever the font.
 */
public class SoftFont {

	/**
	 * The characters drawn, each with its shape: bits 1 up, 2 down, 4 left and 8 right for the
	 * box lines, 16 to 19 for the scan lines 1, 3, 7 and 9, 32 the diamond and 64 the checker
	 * board.
	 */
	private final static String CHARS = "\u2500\u2502\u250c\u2510\u2514\u2518\u251c\u2524\u252c\u2534\u253c"
			+ "\u23ba\u23bb\u23bc\u23bd\u25c6\u2592";
	private final static int[] SHAPES = { 12, 3, 10, 6, 9, 5, 11, 7, 14, 13, 15, 16, 17, 18, 19, 32, 64 };

	public boolean inSoftFont(char ch) {
		return CHARS.indexOf(ch) != -1;
	}

	/**
	 * Draws the character into the w by h cell at x, y.
	 */
	public void drawChar(VDUCharacterCanvas canvas, char ch, int x, int y, int w, int h) {
		int shape = SHAPES[CHARS.indexOf(ch)];
		int t = Math.max(1, w / 8);
		int cx = (w - t) / 2;
		int cy = (h - t) / 2;
		if (shape < 16) {
			if ((shape & 1) != 0) {
				canvas.fillRect(x + cx, y, t, cy + t);
			}
			if ((shape & 2) != 0) {
				canvas.fillRect(x + cx, y + cy, t, h - cy);
			}
			if ((shape & 4) != 0) {
				canvas.fillRect(x, y + cy, cx + t, t);
			}
			if ((shape & 8) != 0) {
				canvas.fillRect(x + cx, y + cy, w - cx, t);
			}
		} else if (shape < 32) {
			canvas.fillRect(x, y + (h - t) * new int[] { 0, 2, 6, 8 }[shape - 16] / 8, w, t);
		} else if (shape == 32) {
			for (int r = 0; r < h; r++) {
				int d = Math.min(r, h - 1 - r) * w / h;
				canvas.fillRect(x + w / 2 - d, y + r, 2 * d, 1);
			}
		} else {
			for (int r = 0; r < h; r++) {
				for (int c = r % 2; c < w; c += 2) {
					canvas.fillRect(x + c, y + r, 1, 1);
				}
			}
		}
	}
}
