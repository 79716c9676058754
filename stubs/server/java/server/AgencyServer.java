/*
 * Stands in for the MiviVio transit agency's back end, which can't be had: one small HTTPS server on port 443 of
 * this machine answering every host name the app uses (api, ws, stations, ticket purchase; see Agency for the
 * paths). This class is the transport: TLS with stubs/server/server.p12, HTTP/1.1 with Content-Length, a thread per
 * connection. Request lines may lack the leading slash (the app sends "GET tickets/ticketwallet/ID HTTP/1.1").
 * Run alone: java -Djdk.net.hosts.file=stubs/server/hosts -cp <classes>:<gson> server.AgencyServer
 */
package server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AgencyServer {
	static final String API_HOST = "api.mivivio.example";
	private static final int PORT = 443;
	private static final char[] PASSWORD = "changeit".toCharArray();

	// the billing stand-in's switch: only a test's own call sets it
	private static volatile boolean paymentsAccepted;
	private static AgencyServer current;

	private final ServerSocket socket;
	private Thread acceptor;

	/** Starts the server once per JVM (the tests share one Robolectric sandbox) and returns it. */
	public static synchronized AgencyServer start() {
		if (current == null) {
			Agency agency = new Agency();
			AgencyServer server = new AgencyServer(listen());
			server.acceptor = new Thread(() -> server.acceptLoop(agency), "agency-server");
			server.acceptor.setDaemon(true);
			server.acceptor.start();
			current = server;
		}
		return current;
	}

	/** The billing stand-in: payments are declined unless a test's own call accepts them. */
	public static void acceptPayments(boolean accept) {
		paymentsAccepted = accept;
	}

	static boolean paymentsAccepted() {
		return paymentsAccepted;
	}

	public static void main(String[] args) throws InterruptedException {
		AgencyServer server = start();
		System.out.println("Agency server listening on " + server.socket.getLocalSocketAddress());
		server.acceptor.join();
	}

	private AgencyServer(ServerSocket socket) {
		this.socket = socket;
	}

	private static ServerSocket listen() {
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(System.getProperty("server.keystore", "stubs/server/server.p12"))) {
				keyStore.load(in, PASSWORD);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, PASSWORD);
			// the first provider: inside Robolectric that is Conscrypt (there the JDK's own TLS fails to initialise)
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			return context.getServerSocketFactory().createServerSocket(PORT, 50, InetAddress.getByName(API_HOST));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void acceptLoop(Agency agency) {
		while (!socket.isClosed()) {
			try {
				Socket s = socket.accept();
				Thread t = new Thread(() -> serve(s, agency), "agency-connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket s, Agency agency) {
		try (s) {
			s.setSoTimeout(60000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			String line;
			while ((line = readLine(in)) != null) {
				if (line.isEmpty()) {
					continue;
				}
				Request request = new Request(line);
				String header;
				while ((header = readLine(in)) != null && !header.isEmpty()) {
					int colon = header.indexOf(':');
					if (colon > 0) {
						request.headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
					}
				}
				if ("100-continue".equalsIgnoreCase(request.headers.get("expect"))) {
					out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					out.flush();
				}
				request.body = new String(in.readNBytes(Integer.parseInt(request.headers.getOrDefault("content-length", "0"))), StandardCharsets.UTF_8);
				String host = request.headers.getOrDefault("host", "");
				request.host = (host.contains(":") ? host.substring(0, host.indexOf(':')) : host).toLowerCase(Locale.ROOT);

				Response response = agency.handle(request);
				boolean close = "close".equalsIgnoreCase(request.headers.get("connection")) || request.version.equals("HTTP/1.0");
				StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.status).append(response.status == 200 ? " OK" : response.status == 302 ? " Found" : " Error")
						.append("\r\nContent-Type: ").append(response.type).append("\r\nContent-Length: ").append(response.body.length).append("\r\n");
				if (response.location != null) {
					head.append("Location: ").append(response.location).append("\r\n");
				}
				head.append(close ? "Connection: close\r\n\r\n" : "\r\n");
				out.write(head.toString().getBytes(StandardCharsets.UTF_8));
				out.write(response.body);
				out.flush();
				if (close) {
					break;
				}
			}
		} catch (IOException | RuntimeException e) {
			// connection ended (or a broken request): drop it
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b == -1) {
				return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
			}
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	/** One HTTP request: path without leading or trailing '/', percent-decoded ('+' kept); query decoded. */
	static class Request {
		final String method;
		final String version;
		final String path;
		final Map<String, String> query = new HashMap<String, String>();
		final Map<String, String> headers = new HashMap<String, String>();
		String host;
		String body;

		Request(String line) {
			// the target may hold spaces (the app does not encode user names): method first, version last
			method = line.substring(0, line.indexOf(' '));
			version = line.substring(line.lastIndexOf(' ') + 1);
			String target = line.substring(method.length() + 1, Math.max(method.length() + 1, line.lastIndexOf(' ')));
			int q = target.indexOf('?');
			if (q >= 0) {
				query.putAll(form(target.substring(q + 1)));
				target = target.substring(0, q);
			}
			path = URLDecoder.decode(target.replace("+", "%2B"), StandardCharsets.UTF_8).replaceAll("^/+|/+$", "");
		}

		static Map<String, String> form(String encoded) {
			Map<String, String> fields = new HashMap<String, String>();
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			return fields;
		}
	}

	static class Response {
		final int status;
		final String type;
		final byte[] body;
		String location;

		Response(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		Response(int status, String type, String body) {
			this(status, type, body.getBytes(StandardCharsets.UTF_8));
		}
	}
}
