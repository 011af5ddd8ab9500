package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the maker's servers (contact.example, report-host.example, app-site.example),
 * which are not here: one HTTP server on port 80 of this machine, reached through the hosts
 * file stubs/hosts. It keeps every form posted to it by path and answers "1"; the activation
 * script, a licence server, always refuses with "0".
 */
public class MakerServer {

	private static HttpServer server;
	private static final Map<String, List<Map<String, String>>> forms = new ConcurrentHashMap<>();

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> form = new LinkedHashMap<>();
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				if (!pair.isEmpty())
					form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
							kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			received(path).add(form);
			byte[] reply = (path.endsWith("android_activate.cgi") ? "0" : "1").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	/** Every form posted to that path so far, oldest first. */
	public static List<Map<String, String>> received(String path) {
		return forms.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>());
	}
}
