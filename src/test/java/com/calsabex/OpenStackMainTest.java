/*
 * Runs AWSAndroidDemo.main as plain Java, without Robolectric, against a Python Keystone and Nova
 * stub that each test starts on a free local port. The test seeds servers through the stub's own
 * HTTP API using per-tenant tokens. It then captures whatever main prints and checks it. The stub
 * process is destroyed after each test.
 */
package com.calsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/** AWSAndroidDemo.main (plain Java) against the Keystone and Nova stand-in, stubs/keystone_nova_stub.py. */
public class OpenStackMainTest {
	/**
	 * The stub process and its base URL are set by startStub, then used by request and runMain.
	 */
	private Process stub;
	private String base;

	@After
	public void stopStub() throws InterruptedException {
		// The field stays null when a test fails before the process is started.
		if (stub != null) {
			stub.destroy();
			// Waiting for the process to exit frees its port before the next test begins.
			stub.waitFor();
		}
	}

	@Test
	public void mainPrintsTheServersOfTheFirstTenant() throws Exception {
		// The first tenant passed is "demo", the one main is expected to list.
		startStub("--tenant", "demo", "--tenant", "other");
		createServer("demo", "web-1");
		createServer("demo", "db-1");
		createServer("other", "elsewhere");
		String out = runMain();
		// The trailing ']' anchors the end of the printed name, so a longer name beginning with
		// "web-1" would not satisfy the check.
		assertTrue(out, out.contains("name=web-1]"));
		assertTrue(out, out.contains("name=db-1]"));
		assertFalse(out, out.contains("elsewhere"));
	}

	@Test
	public void mainWithoutTenantsSaysSo() throws Exception {
		startStub("--no-tenants");
		// trim() removes the line break that comes after the printed message.
		assertEquals("No tenants found!", runMain().trim());
	}

	private void startStub(String... options) throws Exception {
		int port;
		// Binding to port 0 lets the OS choose a free port; the socket is closed again so the stub
		// can bind to it.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		base = "http://127.0.0.1:" + port;
		List<String> cmd = new ArrayList<>(Arrays.asList("python3", "stubs/keystone_nova_stub.py", "" + port));
		cmd.addAll(Arrays.asList(options));
		// Output is discarded so the child process cannot block on a full pipe.
		stub = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				// request() reads the error body instead of throwing on a 4xx status, so only
				// connection failures reach the catch block.
				request("GET", "/v2.0/tenants", null, null); // 401 without a token, but it answers
				return;
			} catch (IOException e) {
				// The loop polls every 100 ms, failing fast if the process has exited and
				// otherwise giving up after 60 seconds.
				assertTrue("stand-in exited", stub.isAlive());
				assertTrue("stand-in did not answer", System.currentTimeMillis() < deadline);
				Thread.sleep(100);
			}
		}
	}

	/** Nova's own create call, with a token for the tenant. */
	private void createServer(String tenant, String name) throws IOException {
		// tenantName selects which tenant the issued token is scoped to.
		String access = request("POST", "/v2.0/tokens", null, "{\"auth\": {\"passwordCredentials\": "
				+ "{\"username\": \"example-user\", \"password\": \"YOUR_PASSWORD\"}, \"tenantName\": \"" + tenant + "\"}}");
		// The token id is pulled out with a regex that depends on the exact JSON spacing `"token":
		// {"id": "` followed by word characters.
		Matcher m = Pattern.compile("\"token\": \\{\"id\": \"(\\w+)\"").matcher(access);
		assertTrue(access, m.find());
		String created = request("POST", "/v2/" + tenant + "/servers", m.group(1), "{\"server\": {\"name\": \"" + name + "\"}}");
		assertTrue(created, created.contains("\"name\": \"" + name + "\""));
	}

	private String request(String method, String path, String token, String body) throws IOException {
		// NO_PROXY keeps these requests direct to the stub, bypassing any http.proxyHost setting.
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection(Proxy.NO_PROXY);
		c.setRequestMethod(method);
		if (token != null)
			c.setRequestProperty("X-Auth-Token", token);
		// A body switches the request to output mode and marks it as JSON.
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream o = c.getOutputStream()) {
				o.write(body.getBytes("UTF-8"));
			}
		}
		int status = c.getResponseCode();
		// A status of 300 or above is read from the error stream, so the caller gets the body
		// rather than an exception.
		InputStream in = status < 300 ? c.getInputStream() : c.getErrorStream();
		// The \A delimiter makes the whole stream a single token; an empty body yields "".
		try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}

	private String runMain() {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The PrintStream auto-flushes, and the finally block restores the real System.out even
		// when main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			// main receives the Keystone v2.0 base URL as its only argument.
			AWSAndroidDemo.main(new String[] { base + "/v2.0/" });
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}
}
