package com.sshtools.virtualsession;

/**
 * Empty {@link VirtualSessionManagerListener}, to override what is needed.
 */
public class VirtualSessionManagerAdapter implements VirtualSessionManagerListener {

	public void virtualSessionSelected(VirtualSession vs) {
	}

	public void virtualSessionChanged(VirtualSession vs) {
	}
}
