/*
 * Declares three distinct one-byte constants, each taken from an ASCII letter character.
 */
package com.sshtools.terminal.websocket;

public interface WebSocketTerminal {

	public final static byte INIT = 'I';
	public final static byte DATA = 'D';
	public final static byte SCREEN_SIZE = 'S';

}
