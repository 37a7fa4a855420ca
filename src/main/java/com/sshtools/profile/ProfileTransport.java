package com.sshtools.profile;

/**
 * A connection to a resource, for a session that shows it through a T.
 */
public interface ProfileTransport<T> {

	boolean isConnected();
}
