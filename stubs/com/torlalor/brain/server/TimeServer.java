// Stand-in for the time server (http://time-service.example/time.php, not reachable here): a small HTTP server on
// 127.0.0.1 that answers every GET of /time.php with {"utc":"<System.currentTimeMillis()>"}, the JSON that
// TimeService.fetchNetworkTime reads.
// How a test uses it: System.setProperty("com.torlalor.brain.timeserver", TimeServer.start());
package com.torlalor.brain.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class TimeServer {

    private static HttpServer server;
    private static String url;

    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/time.php", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    byte[] answer = ("{\"utc\":\"" + System.currentTimeMillis() + "\"}").getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    exchange.sendResponseHeaders(200, answer.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(answer);
                    out.close();
                }
            });
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/time.php";
        }
        return url;
    }

    public static synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
        url = null;
    }
}
