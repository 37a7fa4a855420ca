package com.sshtools.profile;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes a resource to connect to, with free form application properties.
 */
public class ResourceProfile {

	private String name;
	private Map<String, String> applicationProperties = new HashMap<String, String>();

	/**
	 * The name shown as the session title, or null when the profile has none.
	 */
	public String getName() {
		return name;
	}

	public void setApplicationProperty(String key, String value) {
		applicationProperties.put(key, value);
	}

	/**
	 * Returns null when the property is not set.
	 */
	public String getApplicationProperty(String key) {
		return applicationProperties.get(key);
	}
}
