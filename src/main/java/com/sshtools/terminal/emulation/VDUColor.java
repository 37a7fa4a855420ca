/*
 * Holds an immutable RGB colour, built from three component values or parsed from a hex string,
 * with constants for common colours; equality and hashing compare only the three components.
 */
package com.sshtools.terminal.emulation;

/**
 * An RGB colour, free of any toolkit.
 */
public class VDUColor {

	public final static VDUColor BLACK = new VDUColor(0, 0, 0);
	public final static VDUColor WHITE = new VDUColor(255, 255, 255);
	public final static VDUColor RED = new VDUColor(255, 0, 0);
	public final static VDUColor GREEN = new VDUColor(0, 255, 0);
	public final static VDUColor YELLOW = new VDUColor(255, 255, 0);
	public final static VDUColor BLUE = new VDUColor(0, 0, 255);
	public final static VDUColor MAGENTA = new VDUColor(255, 0, 255);
	public final static VDUColor CYAN = new VDUColor(0, 255, 255);
	public final static VDUColor LIGHT_GRAY = new VDUColor(192, 192, 192);

	private final int red;
	private final int green;
	private final int blue;

	public VDUColor(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	/**
	 * Parses "#rrggbb", or "rrggbb" without the '#'.
	 */
	public VDUColor(String color) {
		// Hex digits after an optional '#' become one int whose bytes are split by shifting and
		// masking, e.g. "#ff8000" gives 0xff8000, so red 255, green 128, blue 0; non-hex text
		// throws NumberFormatException.
		int rgb = Integer.parseInt(color.startsWith("#") ? color.substring(1) : color, 16);
		red = (rgb >> 16) & 0xff;
		green = (rgb >> 8) & 0xff;
		blue = rgb & 0xff;
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}

	/**
	 * The colour as "#rrggbb".
	 */
	public String toHTMLColor() {
		// A component from 0 to 255 prints as two lowercase hex digits, so (255, 128, 0) gives
		// "#ff8000".
		return String.format("#%02x%02x%02x", red, green, blue);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof VDUColor))
			return false;
		VDUColor o = (VDUColor) obj;
		return o.red == red && o.green == green && o.blue == blue;
	}

	@Override
	public int hashCode() {
		// Packs the components the same way the string constructor unpacks them, so equal colours
		// always hash alike.
		return (red << 16) | (green << 8) | blue;
	}
}
