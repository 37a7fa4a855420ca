package com.sshtools.virtualsession;

/**
 * One session that a {@link VirtualSessionManager} shows, connected through a T.
 */
public interface VirtualSession<T> {

	void init(VirtualSessionManager vsManager);

	String getSessionTitle();

	void addVirtualSessionListener(VirtualSessionListener listener);

	void removeVirtualSessionListener(VirtualSessionListener listener);
}
