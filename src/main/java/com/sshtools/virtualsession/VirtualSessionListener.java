package com.sshtools.virtualsession;

/**
 * Told of the life and traffic of a {@link VirtualSession}.
 */
public interface VirtualSessionListener {

	void titleChanged(VirtualSession<?> session, String title);

	void connected(VirtualSession<?> session);

	void disconnected(VirtualSession<?> session, Throwable exception);

	void dataSent(VirtualSession<?> session, byte[] data, int len);

	void dataReceived(VirtualSession<?> session, byte[] data, int len);
}
