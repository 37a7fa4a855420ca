package com.sshtools.profile;

/**
 * A profile could not be used to open a resource.
 */
public class ProfileException extends Exception {
	private static final long serialVersionUID = 1L;
}
