/*
 * Implements every VirtualSessionListener callback as an empty method, so a subclass overrides
 * only the session events it needs and silently ignores the rest.
 */
package com.sshtools.virtualsession;

/**
 * Empty {@link VirtualSessionListener}, to override what is needed.
 */
public class VirtualSessionAdapter implements VirtualSessionListener {

	public void titleChanged(VirtualSession<?> session, String title) {
	}

	public void connected(VirtualSession<?> session) {
	}

	public void disconnected(VirtualSession<?> session, Throwable exception) {
	}

	public void dataSent(VirtualSession<?> session, byte[] data, int len) {
	}

	public void dataReceived(VirtualSession<?> session, byte[] data, int len) {
	}
}
