/*
 * Declares one-byte command codes for the server-side terminal type; several reuse letters of the
 * client-side codes, such as 'N', 'E', 'R', 'T' and 'B', under different names.
 */
package com.sshtools.terminal.websocket;

public interface ServerSideWebSocketTerminal extends WebSocketTerminal {
	public final static byte SET_RETURN_NEW_LINE = (byte) 'N';
	public final static byte RESIZE_STRATEGY = (byte) 'Z';
	public final static byte FONT_SIZE = (byte) 'F';
	public final static byte SCROLL = (byte) 'R';
	public final static byte SCREEN_UPDATE = (byte) 'U';
	public final static byte BACKOFF = (byte) 'B';
	public final static byte REFRESH = (byte) 'E';
	public final static byte WIDTH = (byte) 'W';
	public final static byte HEIGHT = (byte) 'H';
	public static final byte WINDOW_TITLE = (byte) 'T';
}
