/*
 * Stand-in for the conversion server that the app sends its books to, which can't be had: a small
 * working replacement on the JDK's HttpServer that hands each book to calibre's ebook-convert
 * (Debian package calibre).
 *
 * Start:    java stubs/conversion-server/ConversionServer.java [port]    (port 8080 by default)
 * Protocol: POST /?name=<the book's file name> with the book as the body. The answer is 200 with
 *           the MOBI, named in Content-Disposition ("attachment; filename*=UTF-8''book.mobi"), or
 *           422 with ebook-convert's output when the conversion fails.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class ConversionServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ConversionServer::convert);
        server.start();
        System.out.println("Conversion server on http://localhost:" + port + "/");
    }

    private static void convert(HttpExchange exchange) throws IOException {
        Path dir = Files.createTempDirectory("conversion");
        try {
            String query = String.valueOf(exchange.getRequestURI().getRawQuery());
            String name = new File(URLDecoder.decode(query.replaceFirst("^(.*&)?name=([^&]*).*$", "$2"),
                    StandardCharsets.UTF_8)).getName();
            Path book = dir.resolve(name);
            Files.copy(exchange.getRequestBody(), book);
            Path mobi = Files.createDirectory(dir.resolve("out"))
                    .resolve(name.replaceFirst("\\.[^.]*$", "") + ".mobi");

            Process process = new ProcessBuilder("ebook-convert", book.toString(), mobi.toString())
                    .redirectErrorStream(true).start();
            byte[] log = process.getInputStream().readAllBytes();
            boolean converted = process.waitFor() == 0 && Files.exists(mobi);

            byte[] body = converted ? Files.readAllBytes(mobi) : log;
            if (converted) {
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename*=UTF-8''"
                        + URLEncoder.encode(mobi.getFileName().toString(), StandardCharsets.UTF_8));
            }
            System.out.println(name + (converted ? " converted" : " failed"));
            exchange.sendResponseHeaders(converted ? 200 : 422, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        } catch (InterruptedException ex) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
