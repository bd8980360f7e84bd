/* Stand-in for the early OpenStack Java SDK (served by no registry): only what AWSAndroidDemo.main uses. */
package org.openstack.keystone.api;

public class ListTenants {
}
