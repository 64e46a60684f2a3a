/*
 * Checks that executeString with POST sends the given string as the request body: a JDK HttpServer
 * on a loopback port records each body and answers 200, and the listener's outcome is captured in
 * a CompletableFuture.
 */
package com.zalvovan.pushnotification.network;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkExecutorTest {
    @Test
    public void stringBodyIsPosted() throws Exception {
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        // Port 0 lets the system choose a free port, which is read back through getAddress when
        // the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            bodies.add(body.toString(StandardCharsets.UTF_8));
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            CompletableFuture<String> answer = new CompletableFuture<>();
            new NetworkExecutor().executeString("http://127.0.0.1:" + server.getAddress().getPort() + "/",
                    null, "a=1&b=2", NetworkExecutor.Method.POST, new NetworkExecutor.NetworkListener() {
                        @Override
                        public void onSuccess(Object response, NetworkExecutor.ResponseType responseType) {
                            answer.complete("success");
                        }

                        @Override
                        public void onError(String response, NetworkError networkError) {
                            // Completing with the error's name makes a failed assertion show which
                            // NetworkError occurred.
                            answer.complete(networkError.name());
                        }
                    });
            assertEquals("success", answer.get(10, TimeUnit.SECONDS));
            assertEquals("a=1&b=2", bodies.poll(5, TimeUnit.SECONDS));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }
}
