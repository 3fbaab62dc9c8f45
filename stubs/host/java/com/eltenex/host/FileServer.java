package com.eltenex.host;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the app's update server: serves the files of a folder over HTTP on 127.0.0.1 (the
 * app's update_url is http://127.0.0.1:8089/finder500.apk); a missing file answers 404. Tests start
 * it themselves; by hand: `java -cp target/test-classes com.eltenex.host.FileServer <folder> [port]`.
 */
public class FileServer implements AutoCloseable {
    public static final int PORT = 8089;
    private final HttpServer server;

    public FileServer(File folder, int port) throws IOException {
        Path root = folder.toPath().toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new FileServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : PORT);
    }
}
