// A stand-in for the app's cloud API, for runs and tests on this machine: java stubs/CloudApi.java PORT FOLDER VERSION
// POST /openapi {"action":"config"} gives {homeUrl, version, fileUrl}; /h5/... serves FOLDER's files, /h5.zip
// FOLDER zipped; any other path answers with what it got: "METHOD path", a line break, then the body.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CloudApi {
    public static HttpServer start(int port, Path folder, String version) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Path file = folder.resolve(path.replaceFirst("^/h5/", ""));
            byte[] bytes;
            if (path.equals("/openapi") && body.replace(" ", "").contains("\"action\":\"config\"")) {
                bytes = ("{\"homeUrl\":\"" + base + "/h5/index.html\",\"version\":\"" + version
                        + "\",\"fileUrl\":\"" + base + "/h5.zip\"}").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/h5.zip")) {
                bytes = zip(folder);
            } else if (path.startsWith("/h5/") && Files.isRegularFile(file)) {
                bytes = Files.readAllBytes(file);
            } else {
                bytes = (exchange.getRequestMethod() + " " + path + "\n" + body).getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(folder)) {
            List<Path> files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(file));
            }
        }
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2]);
        System.out.println("Cloud API stand-in at http://127.0.0.1:" + server.getAddress().getPort());
    }
}
