package com.sshtools.terminal.emulation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A terminal: data written to it is shown, and what the user types comes out of
 * {@link #getTerminalInputStream()}.
 */
public interface Terminal {

	void addListener(TerminalListener l);

	void removeListener(TerminalListener l);

	void setOutputEOL(int eol);

	int getOutputEOL();

	void setInputEOL(int eol);

	int getInputEOL();

	void setLocalEcho(boolean localEcho);

	boolean isLocalEcho();

	String getTerminalType();

	void setTerminalType(String term);

	/**
	 * Shows data received from the remote side.
	 */
	void write(byte[] data) throws IOException;

	void write(byte[] data, int off, int len) throws IOException;

	void writeString(String string) throws IOException;

	void flush() throws IOException;

	int getRows();

	int getColumns();

	void setAnswerBack(String answerBack);

	String getAnswerBack();

	void setCharsetName(String charset);

	String getCharsetName();

	void setIBMCharset(boolean ibmcharset);

	boolean isUseIBMCharset();

	/**
	 * Sets the screen size. Remote is true when the remote side asked for it.
	 */
	void setScreenSize(int columns, int rows, boolean remote);

	void setVMS(boolean vms);

	boolean isVMS();

	void setKeyCodes(Properties properties);

	OutputStream getRecordingStream();

	void startRecording(OutputStream out) throws IOException;

	void stopRecording() throws IOException;

	void setRecordPrintableOnly(boolean recordPrintableOnly);

	void clearScreen();

	boolean isANSISupported();

	boolean isSupported();

	/**
	 * The bytes that the user types, to send to the remote side.
	 */
	InputStream getTerminalInputStream();

	void close() throws IOException;
}
