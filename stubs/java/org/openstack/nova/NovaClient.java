/* Stand-in for the early OpenStack Java SDK (served by no registry): only what AWSAndroidDemo.main uses. */
package org.openstack.nova;

import org.openstack.HttpJson;
import org.openstack.nova.api.ServersCore;
import org.openstack.nova.model.Servers;

/** A Nova v2 compute service at endpoint (e.g. http://host:8774/v2/<tenant_id>) with a token. */
public class NovaClient {
	private final String endpoint;
	private final String token;

	public NovaClient(String endpoint, String token) {
		this.endpoint = endpoint.endsWith("/") ? endpoint : endpoint + "/";
		this.token = token;
	}

	/** GET servers. */
	public Servers execute(ServersCore.ListServers command) {
		return HttpJson.call("GET", endpoint + "servers", token, null, null, Servers.class);
	}
}
