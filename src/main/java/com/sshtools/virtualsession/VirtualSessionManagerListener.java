package com.sshtools.virtualsession;

/**
 * Told when a {@link VirtualSessionManager} selects or changes a session.
 */
public interface VirtualSessionManagerListener {

	void virtualSessionSelected(VirtualSession vs);

	void virtualSessionChanged(VirtualSession vs);
}
