/* Stand-in for the early OpenStack Java SDK (served by no registry): only what AWSAndroidDemo.main uses. */
package org.openstack.keystone.model;

/** The "auth" member of POST tokens: password or token credentials, and an optional tenant. */
public class Authentication {
	private PasswordCredentials passwordCredentials;
	private Token token;
	private String tenantId;

	public void setPasswordCredentials(PasswordCredentials passwordCredentials) {
		this.passwordCredentials = passwordCredentials;
	}

	public void setToken(Token token) {
		this.token = token;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public static class PasswordCredentials {
		private String username;
		private String password;

		public void setUsername(String username) {
			this.username = username;
		}

		public void setPassword(String password) {
			this.password = password;
		}
	}

	public static class Token {
		private String id;

		public void setId(String id) {
			this.id = id;
		}
	}
}
