/* Stand-in for the early OpenStack Java SDK (served by no registry): only what AWSAndroidDemo.main uses. */
package org.openstack.keystone.model;

import java.util.List;

/** The answer to GET tenants: {"tenants": [...]}. */
public class Tenants {
	private List<Tenant> tenants;

	public List<Tenant> getList() {
		return tenants;
	}
}
