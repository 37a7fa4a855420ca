package com.sshtools.terminal.emulation;

/**
 * A font by name, style and point size.
 */
public class VDUFont {

	private String name;
	private int style;
	private int size;

	public VDUFont(String name, int style, int size) {
		this.name = name;
		this.style = style;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
