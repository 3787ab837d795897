package org.talleto.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.springframework.util.FileSystemUtils;

/**
 * Stand-in for the object storage that multipart-upload parts go to (see README): an HTTP server on this machine's
 * loopback keeping each object as a file under a directory. {@code PUT /<key>} stores the body, {@code GET /<key>}
 * answers it (a missing key answers 404), {@code GET /<prefix>/} the next names under the prefix one a line (none
 * for an empty prefix); {@code DELETE /<key>} removes the object or all objects under the prefix.
 */
public class ObjectStorageServer {

    private final Path dir;
    private final HttpServer server;

    public ObjectStorageServer(Path dir) throws IOException {
        this.dir = dir.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.start();
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(dir)) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            switch (exchange.getRequestMethod()) {
                case "PUT" -> {
                    Files.createDirectories(file.getParent());
                    Files.copy(exchange.getRequestBody(), file, StandardCopyOption.REPLACE_EXISTING);
                    exchange.sendResponseHeaders(200, -1);
                }
                case "GET" -> {
                    if (exchange.getRequestURI().getPath().endsWith("/")) {
                        String names = "";
                        if (Files.isDirectory(file)) {
                            try (Stream<Path> children = Files.list(file)) {
                                names = children.map(child -> child.getFileName() + "\n").sorted().collect(Collectors.joining());
                            }
                        }
                        byte[] body = names.getBytes(StandardCharsets.UTF_8);
                        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                        exchange.getResponseBody().write(body);
                    } else if (Files.isRegularFile(file)) {
                        exchange.sendResponseHeaders(200, Files.size(file));
                        try (OutputStream out = exchange.getResponseBody()) {
                            Files.copy(file, out);
                        }
                    } else {
                        exchange.sendResponseHeaders(404, -1);
                    }
                }
                case "DELETE" -> {
                    FileSystemUtils.deleteRecursively(file);
                    exchange.sendResponseHeaders(204, -1);
                }
                default -> exchange.sendResponseHeaders(405, -1);
            }
        }
    }
}
