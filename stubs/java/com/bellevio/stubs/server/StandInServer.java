package com.bellevio.stubs.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the stand-in for the app's server (HapiServer) in its own JVM on a free loopback port and
 * points the JDK's proxy settings at it, so the app's own URLs (http://api.../hapi/...) reach it
 * unchanged. Paths are those of the Maven project: run from its folder after test-compile.
 */
public class StandInServer {

	private static Process process;
	private static int port;
	private static boolean hooked;

	/**
	 * Starts the server unless it runs already and returns its port. Data files are looked up in
	 * mDataDirs first, then in stubs/data (a test may bring its own app_version.txt, say).
	 */
	public static synchronized int start(File... mDataDirs) throws IOException {
		if (process != null && process.isAlive()) return port;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-cp");
		command.add("target/test-classes" + File.pathSeparator + "target/classes");
		command.add("-Djava.library.path=target/native");
		command.add(HapiServer.class.getName());
		command.add("" + port);
		for (File dir : mDataDirs) command.add(dir.getPath());
		command.add("stubs/data");
		File log = new File("target/stand-in-server.log");
		process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
		if (!hooked) {
			hooked = true;
			Runtime.getRuntime().addShutdownHook(new Thread(StandInServer::stop));
		}
		for (long end = System.currentTimeMillis() + 30000; ; ) {
			try {
				post("/hapi/ping_server.xml", "");
				break;
			} catch (IOException e) {
				if (!process.isAlive() || System.currentTimeMillis() > end) {
					stop();
					throw new IOException("stand-in server did not start, see " + log + ":\n" + new String(Files.readAllBytes(log.toPath())), e);
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					throw new IOException(ie);
				}
			}
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		return port;
	}

	public static synchronized void stop() {
		if (process != null) {
			process.destroy();
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			process = null;
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Posts a form straight to the server (no proxy) and returns the body, for the stand-ins that
	 * talk to it: the push service takes its messages from /push/take.
	 */
	public static String post(String mPath, String mForm) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + mPath).openConnection(Proxy.NO_PROXY);
		conn.setConnectTimeout(2000);
		conn.setReadTimeout(20000);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(mForm.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The server's registered devices, one a line: device id|user email|device type|push guid.
	 */
	public static String devices() throws IOException {
		return post("/stand-in/devices", "");
	}

	/**
	 * The activities the server was sent (new_activity), one a line: name=value of each field the
	 * app chose, then bursts= the bursts of sound in the recording (none without one).
	 */
	public static String activities() throws IOException {
		return post("/stand-in/activities", "");
	}
}
