/*
 * Carries a scroll bar's new value and an int type, with the source object kept by EventObject.
 */
package com.sshtools.terminal.emulation;

import java.util.EventObject;

/**
 * A scroll bar's new value.
 */
public class ScrollEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private int type;
	private int value;

	public ScrollEvent(Object source, int type, int value) {
		super(source);
		this.type = type;
		this.value = value;
	}
}
