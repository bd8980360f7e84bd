/* Stand-in for the early OpenStack Java SDK (served by no registry): only what AWSAndroidDemo.main uses. */
package org.openstack.keystone.utils;

import org.codehaus.jackson.JsonNode;

public class KeystoneUtils {
	/**
	 * The URL of the given facing ("public", "internal", "admin") of the first endpoint of a
	 * service of the given type in the catalog, in the given region (any region if null).
	 */
	public static String findEndpointURL(JsonNode serviceCatalog, String type, String region, String facing) {
		if (serviceCatalog != null) {
			for (JsonNode service : serviceCatalog) {
				if (!type.equals(service.path("type").getTextValue()))
					continue;
				for (JsonNode endpoint : service.path("endpoints")) {
					if (region == null || region.equals(endpoint.path("region").getTextValue())) {
						String url = endpoint.path(facing + "URL").getTextValue();
						if (url != null)
							return url;
					}
				}
			}
		}
		throw new RuntimeException("No " + facing + " endpoint of type " + type + " in the service catalog");
	}
}
