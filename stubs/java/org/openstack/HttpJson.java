/* Stand-in for the early OpenStack Java SDK (served by no registry): only what AWSAndroidDemo.main uses. */
package org.openstack;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

/** One JSON request over HTTP; the model classes are bound through their fields. */
public final class HttpJson {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	static {
		MAPPER.setVisibilityChecker(MAPPER.getVisibilityChecker().withFieldVisibility(Visibility.ANY));
		MAPPER.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		MAPPER.getSerializationConfig().setSerializationInclusion(Inclusion.NON_NULL);
	}

	private HttpJson() {
	}

	/** Sends body (if any) as JSON and binds the answer, or its member root (if given), to type. */
	public static <T> T call(String method, String url, String token, Object body, String root, Class<T> type) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			conn.setRequestProperty("Accept", "application/json");
			if (token != null)
				conn.setRequestProperty("X-Auth-Token", token);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json");
				OutputStream out = conn.getOutputStream();
				out.write(MAPPER.writeValueAsString(body).getBytes("UTF-8"));
				out.close();
			}
			int status = conn.getResponseCode();
			if (status >= 300) {
				String text = "";
				if (conn.getErrorStream() != null) {
					Scanner err = new Scanner(conn.getErrorStream(), "UTF-8").useDelimiter("\\A");
					text = err.hasNext() ? err.next() : "";
				}
				throw new RuntimeException(method + " " + url + ": HTTP " + status + " " + text);
			}
			InputStream in = conn.getInputStream();
			JsonNode node = MAPPER.readTree(in);
			in.close();
			return MAPPER.readValue(root == null ? node : node.get(root), type);
		} catch (IOException e) {
			throw new RuntimeException(method + " " + url + ": " + e.getMessage(), e);
		}
	}
}
