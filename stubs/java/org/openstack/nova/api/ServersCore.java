/* Stand-in for the early OpenStack Java SDK (served by no registry): only what AWSAndroidDemo.main uses. */
package org.openstack.nova.api;

public class ServersCore {
	public static ListServers listServers() {
		return new ListServers();
	}

	public static class ListServers {
	}
}
