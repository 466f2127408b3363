/*
 * STAND-IN for the app's update server (appserver.example) and crash report server
 * (crashreports.example), which can't be had. The app's JVM maps both names to this machine
 * through stubs/hosts (-Djdk.net.hosts.file). JDK only.
 *
 * Run: java stubs/WebServer.java <newest versionCode> <oldest versionCode that updates in place> <reports file> [port, 80]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class WebServer {

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: java stubs/WebServer.java <newest> <oldest in place> <reports file> [port]");
			System.exit(2);
		}
		final int newest = Integer.parseInt(args[0]);
		final int oldestInPlace = Integer.parseInt(args[1]);
		final Path reports = Paths.get(args[2]);
		int port = args.length > 3 ? Integer.parseInt(args[3]) : 80;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/x10/androidapp", exchange -> {
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			String answer;
			try {
				if (!"checkforupdate".equals(query.get("action"))) throw new NumberFormatException();
				int version = Integer.parseInt(query.get("updatepoint"));
				answer = version >= newest ? "uptodate" : version >= oldestInPlace ? "updateavailable" : "majorupdateavailable";
			} catch (NumberFormatException e) {
				answer = "error: no version to compare";
			}
			System.out.println("update check " + exchange.getRequestURI().getRawQuery() + ": " + answer);
			reply(exchange, answer);
		});
		server.createContext("/report.php", exchange -> {
			Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String data = fields.get("exceptiondata");
			if (!"POST".equals(exchange.getRequestMethod()) || !"exception".equals(fields.get("action")) || data == null) {
				reply(exchange, "error");
				return;
			}
			String report = "---- crash report\n" + data + "\n";
			Files.write(reports, report.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			System.out.print(report);
			reply(exchange, "ok");
		});
		server.start();
		System.out.println("update and crash report stand-in on port " + port);
	}

	static Map<String, String> form(String text) {
		Map<String, String> map = new HashMap<String, String>();
		if (text == null) return map;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	static void reply(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
