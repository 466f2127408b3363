package com.belrofen.androidapp;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The update and crash report servers, played on loopback port 80 (stubs/hosts maps their names here). */
class FakeWeb implements AutoCloseable {
	final HttpServer server;
	final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	volatile String answer = "";

	FakeWeb() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
			byte[] b = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, b.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(b);
			}
		});
		server.start();
	}

	public void close() {
		server.stop(0);
	}
}
