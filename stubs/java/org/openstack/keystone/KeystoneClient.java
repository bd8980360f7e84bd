/* Stand-in for the early OpenStack Java SDK (served by no registry): only what AWSAndroidDemo.main uses. */
package org.openstack.keystone;

import org.openstack.HttpJson;
import org.openstack.keystone.api.Authenticate;
import org.openstack.keystone.api.ListTenants;
import org.openstack.keystone.model.Access;
import org.openstack.keystone.model.Tenants;

/** A Keystone v2.0 identity service at endpoint (e.g. http://host:5000/v2.0/). */
public class KeystoneClient {
	private final String endpoint;
	private String token;

	public KeystoneClient(String endpoint) {
		this.endpoint = endpoint.endsWith("/") ? endpoint : endpoint + "/";
	}

	public void setToken(String token) {
		this.token = token;
	}

	/** POST tokens; the Authenticate command is the request body. */
	public Access execute(Authenticate command) {
		return HttpJson.call("POST", endpoint + "tokens", null, command, "access", Access.class);
	}

	/** GET tenants, with the token set by setToken. */
	public Tenants execute(ListTenants command) {
		return HttpJson.call("GET", endpoint + "tenants", token, null, null, Tenants.class);
	}
}
