/* Stand-in for the early OpenStack Java SDK (served by no registry): only what AWSAndroidDemo.main uses. */
package org.openstack.nova.model;

import java.util.Iterator;
import java.util.List;

/** The answer to GET servers: {"servers": [...]}. */
public class Servers implements Iterable<Server> {
	private List<Server> servers;

	public Iterator<Server> iterator() {
		return servers.iterator();
	}
}
