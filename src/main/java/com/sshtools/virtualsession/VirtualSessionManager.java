package com.sshtools.virtualsession;

/**
 * Holds the sessions of one user and knows which one is shown.
 */
public interface VirtualSessionManager {

	VirtualSession getSelectedVirtualSession();

	void addVirtualSessionManagerListener(VirtualSessionManagerListener listener);
}
