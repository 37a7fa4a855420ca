package com.sshtools.profile;

/**
 * The remote side refused the credentials given.
 */
public class AuthenticationException extends Exception {
	private static final long serialVersionUID = 1L;
}
