/* Stand-in for the early OpenStack Java SDK (served by no registry): only what AWSAndroidDemo.main uses. */
package org.openstack.nova.model;

public class Server {
	private String id;
	private String name;

	@Override
	public String toString() {
		return "Server [id=" + id + ", name=" + name + "]";
	}
}
