// Stand-in for the error-tracking server: an HTTP server on this machine that hands on each report
// POSTed to it; run alone, with the port as argument, it prints each one.
package com.pelvotix.sbs.error.tracking.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Scanner;
import java.util.function.Consumer;

public class ErrorTrackingServer {
    /** Port 0 takes a free one. */
    public static HttpServer start(int port, Consumer<String> reports) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            reports.accept(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), System.out::println);
    }
}
