/* Stand-in for the early OpenStack Java SDK (served by no registry): only what AWSAndroidDemo.main uses. */
package org.openstack.keystone.api;

import org.openstack.keystone.model.Authentication;

/** Serializes to the body of POST tokens: {"auth": {...}}. */
public class Authenticate {
	private final Authentication auth;

	public Authenticate(Authentication authentication) {
		this.auth = authentication;
	}
}
