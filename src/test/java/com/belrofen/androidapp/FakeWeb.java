package com.belrofen.androidapp;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The update and crash report servers, played on loopback port 80 (stubs/hosts maps their names here). */
class FakeWeb implements AutoCloseable {
	final HttpServer server;
	final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	volatile String answer = "";
	/** While set, answers wait for it (3 s at most); answered tells whether one went out. */
	volatile CountDownLatch hold;
	volatile boolean answered;

	FakeWeb() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
			try {
				if (hold != null) hold.await(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) { }
			answered = true;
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
