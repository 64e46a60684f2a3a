/*
 * Runs a loopback HTTP server for tests. It accepts gzip-compressed request bodies at /log, queues
 * each decompressed body and answers every request with {"errorCode":0}. Tests give the code under
 * test url(), wait for bodies in arrival order with next, and stop the server with close.
 */
package com.zalvovan.pushnotification;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/** A log server on 127.0.0.1 that un-gzips each POSTed body and keeps it. */
final class LogServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * This thread-safe queue hands bodies from the server's handler thread to the waiting test
     * thread.
     */
    private final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();

    LogServer() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads back the actual one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/log", exchange -> {
            // The request body must be gzip-compressed, whatever the HTTP method.
            try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                bodies.add(out.toString(StandardCharsets.UTF_8));
            }
            byte[] answer = "{\"errorCode\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/log";
    }

    /** The next body's JSON after "body=", or null when none comes within the time. */
    JSONObject next(long millis) throws Exception {
        // Waits up to millis and returns null on timeout.
        String body = bodies.poll(millis, TimeUnit.MILLISECONDS);
        if (body == null) {
            return null;
        }
        if (!body.startsWith("body=")) {
            throw new AssertionError("not a log body: " + body);
        }
        // Takes the text after "body=" as JSON without URL-decoding, so "body={\"a\":1}" yields
        // {"a":1}.
        return new JSONObject(body.substring("body=".length()));
    }

    @Override
    public void close() {
        // A delay of 0 means the server does not wait for exchanges still in progress.
        server.stop(0);
    }
}
