/* Stand-in for the early OpenStack Java SDK (served by no registry): only what AWSAndroidDemo.main uses. */
package org.openstack.keystone.model;

import org.codehaus.jackson.JsonNode;

/** The "access" member of the answer to POST tokens. */
public class Access {
	private Token token;
	private JsonNode serviceCatalog;

	public Token getToken() {
		return token;
	}

	/** The catalog as JSON: [{"type", "name", "endpoints": [{"region", "publicURL", ...}]}]. */
	public JsonNode getServiceCatalog() {
		return serviceCatalog;
	}

	public static class Token {
		private String id;

		public String getId() {
			return id;
		}
	}
}
