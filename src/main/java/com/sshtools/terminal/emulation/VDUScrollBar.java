package com.sshtools.terminal.emulation;

/**
 * The scroll bar of a display. T is the toolkit's own component, if it has one.
 */
public interface VDUScrollBar<T> {

	void addScrollListener(ScrollListener listener);

	void removeScrollListener(ScrollListener listener);

	int getExtent();

	int getMaximum();

	int getUnitIncrement();

	int getValue();

	void setValue(int value);

	void setValues(int value, int extent, int min, int max);

	/**
	 * The toolkit's component, or null when there is none.
	 */
	default T getNativeComponent() {
		return null;
	}
}
